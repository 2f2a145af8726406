/*
 * Carries a single cryptogram string with no conversion or checks.
 */
package br.com.midenor.easypayment.data.domain.response.terminal;

public class EncryptBufferResponse {
    private String cryptogram;

    public String getCryptogram() {
        return cryptogram;
    }

    public void setCryptogram(String cryptogram) {
        this.cryptogram = cryptogram;
    }
}
