/*
 * Collects the fields for a card-reading request: acquirer identifier, application type, starting
 * amount, local date and time, a time stamp and a contactless flag. Numeric text fields are
 * zero-padded in their setters. The date and time setters take no value of their own and read the
 * clock in the given time zone.
 */
package br.com.midenor.easypayment.data.domain.request;

import br.com.midenor.easypayment.enummeration.TypeOfTransactionEnum;
import br.com.midenor.easypayment.util.CString;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GetCardInfo {

    private String identifierAcquire;
    private TypeOfTransactionEnum typeOfApplication;
    private String typeOfApplicationString;
    private String initialValueTransaction;
    private String dateOfTransaction;
    private String hourOfTransaction;
    private String timeStump;
    private String contactLess;

    /**
     * identifierAcquire and contactLess start as "00", and the other fields stay null until set.
     */
    public GetCardInfo() {
        this.identifierAcquire = "00";
        this.contactLess = "00";
    }

    public String getIdentifierAcquire() {
        return identifierAcquire;
    }

    public void setIdentifierAcquire(String identifierAcquire) {
        this.identifierAcquire = CString.paddingLeftZero(identifierAcquire, 2);
    }

    public TypeOfTransactionEnum getTypeOfApplication() {
        return typeOfApplication;
    }

    public void setTypeOfApplication(TypeOfTransactionEnum typeOfApplication) {
        this.typeOfApplication = typeOfApplication;
    }

    public String getTypeOfApplicationString() {
        return typeOfApplicationString;
    }

    /**
     * This overload writes typeOfApplicationString, not the enum field, so the two setters never
     * overwrite each other and toString shows only the enum.
     */
    public void setTypeOfApplication(String typeOfApplication) {
        this.typeOfApplicationString = typeOfApplication;
    }

    public String getInitialValueTransaction() {
        return initialValueTransaction;
    }

    public void setInitialValueTransaction(String initialValueTransaction) {
        // The amount goes through CString.paddingLeftZero to width 12, the same helper the
        // acquirer identifier uses at width 2.
        this.initialValueTransaction = CString.paddingLeftZero(initialValueTransaction, 12);
    }

    public String getDateOfTransaction() {
        return dateOfTransaction;
    }

    /**
     * Formats the current moment as a two-digit year, month and day, six characters in all. The
     * date and hour setters each read the clock separately, so they record two nearby instants.
     */
    public void setDateOfTransaction(TimeZone timeZone) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        sdf.setTimeZone(timeZone);
        this.dateOfTransaction = sdf.format(new Date());
    }

    public String getHourOfTransaction() {
        return hourOfTransaction;
    }

    /**
     * Uses a 24-hour clock, so 14:07:09 in the given zone becomes "140709".
     */
    public void setHourOfTransaction(TimeZone timeZone) {

        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        sdf.setTimeZone(timeZone);
        this.hourOfTransaction = sdf.format(new Date());
    }

    public String getTimeStump() {
        return timeStump;
    }

    public void setTimeStump(String timeStump) {
        this.timeStump = timeStump;
    }

    public String getContactLess() {
        return contactLess;
    }

    public void setContactLess(String contactLess) {
        this.contactLess = contactLess;
    }

    @Override
    public String toString() {
        return "GetCardInfo{" +
                "identifierAcquire='" + identifierAcquire + '\'' +
                ", typeOfApplication='" + typeOfApplication + '\'' +
                ", initialValueTransaction='" + initialValueTransaction + '\'' +
                ", dateOfTransaction='" + dateOfTransaction + '\'' +
                ", hourOfTransaction='" + hourOfTransaction + '\'' +
                ", timeStump='" + timeStump + '\'' +
                ", contactLess='" + contactLess + '\'' +
                '}';
    }

}
