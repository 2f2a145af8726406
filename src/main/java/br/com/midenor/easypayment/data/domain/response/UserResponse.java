/*
 * Holds terminal, user and table-load details as mutable strings behind getters and setters, most
 * defaulting to empty text. The timestamp getters turn empty values into "0", so they never return
 * empty text. generateTimeStamp instead overwrites timeStamp with the current minute.
 * ReceiptContent.replaceElements reads the trading name from an instance of this class.
 */
package br.com.midenor.easypayment.data.domain.response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserResponse {

    /**
     * This is the only string field with no initializer, so it reads null until setTradingName is
     * called. A receipt's trading-name label would then be set to null.
     */
    private String tradingName;
    private String terminalSerialNumber = "";
    private String terminalLogicalNumber = "";
    private String terminalAdress = "";
    private String dateTableLoad = "";
    private String userRegister = "";
    private String userEnviroment = "";
    private String timeStampCapk = "";
    private String timeStampAID = "";
    private String timeStamp = "";
    private String libraryVersion = "";
    private String modelOfTerminal = "";
    private String firmWare = "";
    private String makerTerminal = "";
    private String timeStampBc = "";
    /**
     * Only stored and returned as text; no code here applies it to dates.
     */
    private String timeZone = "";
    private String codBranch = "";
    /**
     * Starts at -1 rather than 0, so a count that was never set differs from an explicit zero.
     */
    private int count = -1;


    public String getCodBranch() {
        return codBranch;
    }

    public void setCodBranch(String codBranch) {
        this.codBranch = codBranch;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeStampBc() {
        return timeStampBc;
    }

    public void setTimeStampBc(String timeStampBc) {
        this.timeStampBc = timeStampBc;
    }

    /**
     * Returns "0" for both null and empty, so a timestamp that was never generated reads as "0"
     * rather than blank.
     */
    public String getTimeStamp() {
        if (timeStamp == null || timeStamp.equals(""))
            return "0";
        else
            return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getUserEnviroment() {
        return userEnviroment;
    }

    public void setUserEnviroment(String userEnviroment) {
        this.userEnviroment = userEnviroment;
    }

    public String getUserRegister() {
        return userRegister;
    }

    public void setUserRegister(String userRegister) {
        this.userRegister = userRegister;
    }

    public String getTerminalSerialNumber() {
        return terminalSerialNumber;
    }

    public void setTerminalSerialNumber(String terminalSerialNumber) {
        this.terminalSerialNumber = terminalSerialNumber;
    }

    public String getTerminalLogicalNumber() {
        return terminalLogicalNumber;
    }

    public void setTerminalLogicalNumber(String terminalLogicalNumber) {
        this.terminalLogicalNumber = terminalLogicalNumber;
    }

    public String getTerminalAdress() {
        return terminalAdress;
    }

    public void setTerminalAdress(String terminalAdress) {
        this.terminalAdress = terminalAdress;
    }

    public String getDateTableLoad() {
        return dateTableLoad;
    }

    public void setDateTableLoad(String dateTableLoad) {
        this.dateTableLoad = dateTableLoad;
    }

    public void setTimeStampCapk(String timeStampCapk) {
        this.timeStampCapk = timeStampCapk;
    }

    public void setTimeStampAID(String timeStampAID) {
        this.timeStampAID = timeStampAID;
    }

    /**
     * Checks only for empty text, not null, so timeStampCapk must not be set to null. If it is,
     * this call throws NullPointerException.
     */
    public String getTimeStampCapk() {
        if (timeStampCapk.equals(""))
            return "0";
        else
            return timeStampCapk;
    }

    /**
     * Follows the same rule as getTimeStampCapk: empty yields "0", and a null field would throw.
     */
    public String getTimeStampAID() {

        if (timeStampAID.equals(""))
            return "0";
        else
            return timeStampAID;
    }

    /**
     * Formats the current time as ten digits, two each for year, month, day, hour and minute,
     * using the JVM default time zone. It stores the result in timeStamp and returns it. The
     * timeZone field is not consulted, and two calls within the same minute give the same value.
     */
    public String generateTimeStamp() {
        DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm");
        timeStamp = dateFormat.format(new Date());
        return timeStamp;
    }

    public String getLibraryVersion() {
        return libraryVersion;
    }

    public void setLibraryVersion(String libraryVersion) {
        this.libraryVersion = libraryVersion;
    }

    public String getModelOfTerminal() {
        return modelOfTerminal;
    }

    public void setModelOfTerminal(String modelOfTerminal) {
        this.modelOfTerminal = modelOfTerminal;
    }

    public String getFirmWare() {
        return firmWare;
    }

    public void setFirmWare(String firmWare) {
        this.firmWare = firmWare;
    }

    public String getMakerTerminal() {
        return makerTerminal;
    }

    public void setMakerTerminal(String makerTerminal) {
        this.makerTerminal = makerTerminal;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Leaves out tradingName, timeZone and codBranch.
     */
    @Override
    public String toString() {
        return "UserResponse{" +
                "terminalSerialNumber='" + terminalSerialNumber + '\'' +
                ", terminalLogicalNumber='" + terminalLogicalNumber + '\'' +
                ", terminalAdress='" + terminalAdress + '\'' +
                ", dateTableLoad='" + dateTableLoad + '\'' +
                ", userRegister='" + userRegister + '\'' +
                ", userEnviroment='" + userEnviroment + '\'' +
                ", timeStampCapk='" + timeStampCapk + '\'' +
                ", timeStampAID='" + timeStampAID + '\'' +
                ", timeStamp='" + timeStamp + '\'' +
                ", libraryVersion='" + libraryVersion + '\'' +
                ", modelOfTerminal='" + modelOfTerminal + '\'' +
                ", firmWare='" + firmWare + '\'' +
                ", makerTerminal='" + makerTerminal + '\'' +
                ", timeStampBc='" + timeStampBc + '\'' +
                ", count=" + count +
                '}';
    }

    public void setTradingName(String tradingName) {
        this.tradingName = tradingName;
    }

    public String getTradingName() {
        return tradingName;
    }


}
