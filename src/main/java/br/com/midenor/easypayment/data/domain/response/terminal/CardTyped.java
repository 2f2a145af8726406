/*
 * Card subclass that adds a CVV, empty by default, and a fallback flag, false by default, with no
 * parsing or checks.
 */
package br.com.midenor.easypayment.data.domain.response.terminal;

public class CardTyped extends Card{
    private String cvv = "";
    private boolean fallback = false;

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }


    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }
}
