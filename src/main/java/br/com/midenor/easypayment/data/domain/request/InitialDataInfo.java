/*
 * Holds the session setup chosen by the caller: acquirer, communication type, gateway,
 * environment, company name, timeout, an opaque socket object, user, locale, currency symbol, time
 * zone, and receipt and table-update flags. Most accessors store and return values unchanged. The
 * exceptions are the 32-character limit on the company name and the defaults the currency symbol
 * and language getters fill in when unset.
 */
package br.com.midenor.easypayment.data.domain.request;

import br.com.midenor.easypayment.enummeration.AcquireEnum;
import br.com.midenor.easypayment.enummeration.EnvironmentOfTkpp;
import br.com.midenor.easypayment.enummeration.TypeOfCommunicationEnum;
import br.com.midenor.easypayment.enummeration.WichGateWayEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class InitialDataInfo implements Serializable {

    private AcquireEnum acquire;
    private TypeOfCommunicationEnum typeOfCommunication;
    private WichGateWayEnum wichGateWayEnum;
    private EnvironmentOfTkpp environmentOfTkpp;
    private String urlEnvironment;
    private String companyName;
    /**
     * Starts at 40. setTimeOftimeOut stores any int, zero or negative included.
     */
    private int timeOfTimeOut = 40;
    /**
     * Kept as a plain Object with no check on its type.
     */
    private Object socket;
    private String userRegister;
    private Locale language;
    private String monetarySignal;
    private Date dateInstance;
    private TimeZone timeZone;
    /**
     * Table updates are on and receipts are off by default.
     */
    private boolean updateTable = true;
    private boolean needReceipt = false;

    public InitialDataInfo() {
        // Captures the default zone once at construction, so later changes to the default do not
        // reach this object.
        this.timeZone = TimeZone.getDefault();
    }

    public boolean isNeedReceipt() {
        return needReceipt;
    }

    public void setNeedReceipt(boolean needReceipt) {
        this.needReceipt = needReceipt;
    }

    public boolean isUpdateTable() {
        return updateTable;
    }

    public void setUpdateTable(boolean updateTable) {
        this.updateTable = updateTable;
    }

    public Date getDateInstance() {
        return dateInstance;
    }

    public void setDateInstance(Date dateInstance) {
        this.dateInstance = dateInstance;
    }

    public String getCompanyName() {
        return companyName;
    }

    /**
     * A name of exactly 32 characters passes. A name of 33 throws a RuntimeException wrapping a
     * plain Exception with the message. A null name fails earlier, with a NullPointerException
     * from length().
     */
    public void setCompanyName(String companyName) {
        if (companyName.length() > 32)
            throw new RuntimeException(new Exception("Invalid length to show in termianl, max length 32"));
        this.companyName = companyName;
    }

    public Object getSocket() {
        return socket;
    }

    public void setSocket(Object socket) {
        this.socket = socket;
    }

    public AcquireEnum getAcquire() {
        return acquire;
    }

    public void setAcquire(AcquireEnum acquire) {
        this.acquire = acquire;
    }

    public TypeOfCommunicationEnum getTypeOfCommunication() {
        return typeOfCommunication;
    }

    public void setTypeOfCommunication(TypeOfCommunicationEnum typeOfCommunication) {
        this.typeOfCommunication = typeOfCommunication;
    }

    public WichGateWayEnum getWichGateWayEnum() {
        return wichGateWayEnum;
    }

    public void setWichGateWayEnum(WichGateWayEnum wichGateWayEnum) {
        this.wichGateWayEnum = wichGateWayEnum;
    }

    public EnvironmentOfTkpp getEnvironmentOfTkpp() {
        return environmentOfTkpp;
    }

    @Deprecated
    public void setEnvironmentOfTkpp(EnvironmentOfTkpp environmentOfTkpp) {
        this.environmentOfTkpp = environmentOfTkpp;
    }

    /**
     * This overload is the only place urlEnvironment is set, so getUrlEnvironment stays null
     * unless it is called.
     */
    @Deprecated
    public void setEnvironmentOfTkpp(EnvironmentOfTkpp environmentOfTkpp, String urlEnvironment) {
        this.environmentOfTkpp = environmentOfTkpp;
        this.urlEnvironment = urlEnvironment;
    }

    public int getTimeOftimeOut() {
        return timeOfTimeOut;
    }

    public void setTimeOftimeOut(int timeOfTimeOut) {
        this.timeOfTimeOut = timeOfTimeOut;
    }

    public void setUserRegister(String userRegister) {
        this.userRegister = userRegister;
    }

    public String getUserRegister() {
        return userRegister;
    }

    /**
     * Compares by identity with PROD, so any other environment counts as debug, and so does no
     * environment at all.
     */
    @Deprecated
    public boolean isDebug() {
        return this.getEnvironmentOfTkpp() != EnvironmentOfTkpp.PROD;
    }

    /**
     * Returns "$" while the field is null. toString prints the raw field, so it shows null there
     * instead.
     */
    public String getMonetarySignal() {
        if (monetarySignal == null) {
            return "$";
        }
        return monetarySignal;
    }

    public void setMonetarySignal(String monetarySignal) {
        this.monetarySignal = monetarySignal;
    }

    public void setLanguage(Locale language) {
        this.language = language;
    }

    /**
     * While the field is unset, builds a new pt-BR Locale on each call without storing it.
     */
    public Locale getLanguage() {
        if (language == null) {
            return new Locale("pt", "BR");
        }
        return language;
    }

    public String getUrlEnvironment() {
        return urlEnvironment;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Omits socket, timeZone, updateTable and needReceipt.
     */
    @Override
    public String toString() {
        return "InitialDataInfo{" +
                "acquire=" + acquire +
                ", typeOfCommunication=" + typeOfCommunication +
                ", wichGateWayEnum=" + wichGateWayEnum +
                ", environmentOfTkpp=" + environmentOfTkpp +
                ", urlEnvironment='" + urlEnvironment + '\'' +
                ", companyName='" + companyName + '\'' +
                ", timeOfTimeOut=" + timeOfTimeOut +
                ", userRegister='" + userRegister + '\'' +
                ", language=" + language +
                ", monetarySignal='" + monetarySignal + '\'' +
                ", dateInstance=" + dateInstance +
                '}';
    }
}
