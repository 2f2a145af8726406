/*
 * Holds the encrypted PIN value, key serial number and paper-signature flag that GetPinResponse,
 * GoOnChipResponse and TypedResponse inherit.
 */
package br.com.midenor.easypayment.data.domain.response.terminal;

public class GetDataCardResponse {
    private String pinCripted;

    private String keySerialNumber;

    private boolean paperSign = false;

    /**
     * A sixteen-character all-zero value is reported as ""; the field must be set before this is
     * read.
     */
    public String getPinCripted() {
        if (pinCripted.equals("0000000000000000"))
            return "";
        else
            return this.pinCripted;
    }

    public void setPinCripted(String pinCripted) {
        this.pinCripted = pinCripted;
    }

    /**
     * Likewise, a twenty-character all-zero serial is reported as "", and the field must be set
     * first.
     */
    public String getKeySerialNumber() {
        if (keySerialNumber.equals("00000000000000000000"))
            return "";
        else
            return this.keySerialNumber;
    }

    public void setKeySerialNumber(String keySerialNumber) {
        this.keySerialNumber = keySerialNumber;
    }


    public boolean isPaperSign() {
        return paperSign;
    }

    public void setPaperSign(boolean paperSign) {
        this.paperSign = paperSign;
    }
}
