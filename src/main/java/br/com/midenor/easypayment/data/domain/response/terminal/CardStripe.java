/*
 * Builds a Card from track strings. The constructor splits track two on '=' into PAN, expiry and
 * service code, and it reads the holder name from track one. Digits of the service code then set
 * the chip and PIN flags, which callers read through hasChip and needPin. setNeedPin can force PIN
 * entry later, and CVV and fallback are set separately after construction.
 */
package br.com.midenor.easypayment.data.domain.response.terminal;

import android.util.Log;

import br.com.midenor.easypayment.error.TransactionException;

public class CardStripe extends Card {

    private String stripeThree;
    private boolean hasChip;
    private boolean needRequestPin;
    private boolean fallback;
    private String cvv;
    private boolean hasCvv;

    public boolean hasCvv() {
        return hasCvv;
    }

    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    /**
     * Never returns null: an unset or empty CVV comes back as "".
     */
    public String getCvv() {
        if (this.cvv == null || this.cvv.equals(""))
            return "";
        else
            return this.cvv;
    }

    /**
     * hasCvv is raised only for a three-character value; other lengths leave it unchanged, so once
     * true it stays true. A null argument throws NullPointerException.
     */
    public void setCvv(String cvv) {
        this.cvv = cvv;
        if (cvv.length() == 3)
            hasCvv = true;

    }

    public boolean hasChip() {
        return this.hasChip;
    }

    public boolean needPin() {
        return this.needRequestPin;
    }


    /**
     * Parses track two as PAN, '=', then four expiry characters and three service-code characters.
     * For "1234567890123456=2612101..." the PAN is "1234567890123456", the expiry "2612" and the
     * service code "101", which gives no chip (first digit 1) and no PIN (third digit 1). The
     * flags are reset first because setHasChip only ever sets true. Track two without '=' or with
     * fewer than seven characters after it throws an unchecked exception.
     */
    public CardStripe(String stripeTwo, String stripeOne) throws TransactionException {
        this.hasChip = false;
        this.needRequestPin = false;
        this.fallback = false;
        this.hasCvv = false;
        setStripeTwo(stripeTwo);
        setStripeOne(stripeOne);
        setCardHolder(stripeOne);
        setPan(stripeTwo.split("=")[0]);
        // Must follow setPan, since it measures the stored, trimmed PAN.
        setLengthPan(getPan().trim().length());
        setAplicationExpirationData(stripeTwo.split("=")[1].substring(0, 4));
        setServiceCode(stripeTwo.split("=")[1].substring(4, 7));

        setHasChip(String.valueOf(getServiceCode().charAt(0)));
        Log.e("TAG", "char: " + getServiceCode());
        Log.e("TAG", "char: " + String.valueOf(getServiceCode().charAt(2)));
        setNeedRequestPin(String.valueOf(getServiceCode().charAt(2)));
    }

    /**
     * Takes the field between the first and second '^'. A field starting with a space leaves the
     * name unset (null), and a track with no '^' makes the index fail, so the name becomes "".
     */
    private void setCardHolder(String stripeOne) {
        try {
            String holderField = stripeOne.split("\\^")[1];
            if (!holderField.startsWith(" ")) {
                setCardHolderName(stripeOne.split("\\^")[1].trim());
            }
        } catch (Exception e) {
            setCardHolderName("");
            e.printStackTrace();
        }
    }

    public String getStripeThree() {
        return stripeThree;
    }

    public void setStripeThree(String stripeThree) {
        this.stripeThree = stripeThree;
    }

    /**
     * Only '2' and '6' raise the flag; any other digit leaves the current value, which the
     * constructor sets to false beforehand.
     */
    public void setHasChip(String serviceCodeFirstDigit) {
        switch (serviceCodeFirstDigit) {
            case "2": {
                this.hasChip = true;
                break;
            }
            case "6": {
                this.hasChip = true;
                break;
            }
        }
    }

    /**
     * Third digits 0, 3, 5, 6 and 7 require a PIN; any other value, including 1 or 2, clears the
     * flag.
     */
    public void setNeedRequestPin(String serviceCodeThirdDigit) {

        switch (serviceCodeThirdDigit) {
            case "0": {
                this.needRequestPin = true;
                break;
            }
            case "3": {
                this.needRequestPin = true;
                break;
            }
            case "5": {
                this.needRequestPin = true;
                break;
            }
            case "6": {
                this.needRequestPin = true;
                break;
            }
            case "7": {
                this.needRequestPin = true;
                break;
            }
            default: {
                this.needRequestPin = false;
                break;
            }
        }
    }

    /**
     * Forces the PIN requirement whatever the service code said.
     */
    public void setNeedPin() {
        this.needRequestPin = true;
    }

    @Override
    public String toString() {
        return "CardStripe{" +
                "stripeOne='" + stripeOne + '\'' +
                ", stripeThree='" + stripeThree + '\'' +
                ", hasChip=" + hasChip +
                ", needRequestPin=" + needRequestPin +
                ", fallback=" + fallback +
                ", cvv='" + cvv + '\'' +
                ", hasCvv=" + hasCvv +
                '}';
    }

    /**
     * True only when val has exactly four characters and the trimmed PAN ends with them; for a PAN
     * ending in 3456, "3456" passes but "456" fails.
     */
    public boolean isValidateCard(String val) throws TransactionException {
        if (getPan().trim().endsWith(val) && val.length() == 4) {
            return true;
        } else {
            return false;
        }
    }
}
