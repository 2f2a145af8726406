/*
 * Holds card data that the stripe, chip and typed card subclasses share. The PAN is stored
 * trimmed, its masked form is built from whatever string is passed in, and validatePan checks
 * another PAN against the stored one. The track fields stripeOne and stripeTwo are protected, and
 * CardStripe's toString reads stripeOne directly.
 */
package br.com.midenor.easypayment.data.domain.response.terminal;

import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.error.TransactionException;
import br.com.midenor.easypayment.util.CString;

import java.util.Date;

public class Card {
    private int lengthPan;
    private String panEncrypted;
    /**
     * setPanEncrypted is overloaded: the boolean form sets this flag and the String form stores
     * panEncrypted, and neither updates the other.
     */
    private boolean panIsEncrypted = false;
    private String pan;
    private String serviceCode;
    private String cardHolderName;
    private String aplicationExpirationData;
    protected String stripeOne;
    protected String stripeTwo;
    private boolean cardDump = false;
    private String applicationSelected;
    private String panMasked;

    public int getLengthPan() {
        return lengthPan;
    }

    public void setLengthPan(int lengthPan) {
        this.lengthPan = lengthPan;
    }

    public boolean isPanEncrypted() {
        return panIsEncrypted;
    }

    public void setPanEncrypted(boolean isEncrypted) {
        this.panIsEncrypted = isEncrypted;
    }


    public String getApplicationSelected() {
        return applicationSelected;
    }

    public void setApplicationSelected(String applicationSelected) {
        this.applicationSelected = applicationSelected;
    }


    public String getPanMasked() {
        return panMasked;
    }

    /**
     * Keeps the first six and last four characters of the argument and fills the middle with '*'
     * through CString.paddingRight; a 16-digit PAN gets 16 - (6 + 4) = 6 stars. The argument is
     * not trimmed and need not match the stored pan, and fewer than six characters make substring
     * throw StringIndexOutOfBoundsException.
     */
    public void setPanMasked(String pan) {
        String start = pan.substring(0, 6);
        String end = pan.substring(pan.length() - 4);
        this.panMasked = start + CString.paddingRight("", pan.length() - (start.length() + end.length()), "*") + end;
    }

    public String getPan() {
        return pan;
    }

    /**
     * Stored trimmed; lengthPan is set on its own and is not derived here.
     */
    public void setPan(String pan) {
        this.pan = pan.trim();
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getAplicationExpirationData() {
        return aplicationExpirationData;
    }

    public void setAplicationExpirationData(String aplicationExpirationData) {
        this.aplicationExpirationData = aplicationExpirationData;
    }

    public void setAplicationExpirationData(Date date) {
    }

    public String getStripeOne() {
        return stripeOne;
    }

    public void setStripeOne(String stripeOne) {
        this.stripeOne = stripeOne;
    }

    /**
     * Returns the track trimmed, while toString shows the untrimmed value.
     */
    public String getStripeTwo() {
        return stripeTwo.trim();
    }

    public void setStripeTwo(String stripeTwo) {
        this.stripeTwo = stripeTwo;
    }

    @Override
    public String toString() {
        return "Card{" +
                "stripeTwo='" + stripeTwo + '\'' +
                ", pan='" + pan + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", cardHolderName='" + cardHolderName + '\'' +
                ", aplicationExpirationData='" + aplicationExpirationData + '\'' +
                '}';
    }

    public void setCardDump(boolean cardDump) {
        this.cardDump = cardDump;
    }

    public boolean isCardDump() {
        return cardDump;
    }

    /**
     * Trims both sides before comparing, so surrounding spaces on either PAN do not cause a
     * mismatch; any other difference throws TransactionException with INVALID_PAN. The stored pan
     * must be set first.
     */
    public void validatePan(String pan) throws TransactionException {
        if (!pan.trim().equals(this.pan.trim())) {
            throw new TransactionException(ServiceErrorEnum.INVALID_PAN);
        }
    }


    public String getPanEncrypted() {
        return panEncrypted;
    }

    public void setPanEncrypted(String panEncrypted) {
        this.panEncrypted = panEncrypted;
    }
}
