/*
 * Adds two chip-only values, issuer country code and PAN sequence number, to the common Card
 * fields as plain strings with no parsing or checks.
 */
package br.com.midenor.easypayment.data.domain.response.terminal;

public class CardChip extends Card {

    private String issuerCountryCode;
    private String panSequenceNumber;

    public String getIssuerCountryCode() {
        return issuerCountryCode;
    }

    public void setIssuerCountryCode(String issuerCountryCode) {
        this.issuerCountryCode = issuerCountryCode;
    }

    public String getPanSequenceNumber() {
        return panSequenceNumber;
    }

    public void setPanSequenceNumber(String panSequenceNumber) {
        this.panSequenceNumber = panSequenceNumber;
    }
}
