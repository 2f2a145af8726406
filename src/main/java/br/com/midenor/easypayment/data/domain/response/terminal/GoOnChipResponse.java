/*
 * Records what the chip card decided during processing, along with its TLV data, PIN outcome flags
 * and the inherited PIN and key serial fields. The decision arrives as a one-character code
 * through setDecision and is read back either as that code or as the CardDecision constant. The
 * TLV length is stored on its own and is not computed from tlvData.
 */
package br.com.midenor.easypayment.data.domain.response.terminal;

public class GoOnChipResponse extends GetDataCardResponse {
    private CardDecision decision;

    private int lenghtTlv;

    private String tlvData;

    private boolean pinOfflineVerified;

    private String pinOffline;

    private boolean pinBloqued;

    private boolean pinOnline;

    /**
     * toString returns the code rather than the constant name, so getDecision yields "0", "1" or
     * "2".
     */
    public enum CardDecision {
        TRANSACTION_APROVED("0"), TRASACTION_FAIL("1"), TRANSACTION_NEED_ONLINE("2");

        private final String value;

        private CardDecision(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    public String getDecision() {
        return this.decision.toString();
    }

    public CardDecision getDecisionEnum() {
        return this.decision;
    }

    /**
     * Codes other than "0", "1" and "2" are ignored and keep the previous decision; if none was
     * ever set, decision stays null and getDecision throws NullPointerException.
     */
    public void setDecision(String decisionCode) {
        switch (decisionCode) {
            case "0": {
                this.decision = CardDecision.TRANSACTION_APROVED;
                break;
            }
            case "1": {
                this.decision = CardDecision.TRASACTION_FAIL;
                break;
            }
            case "2": {
                this.decision = CardDecision.TRANSACTION_NEED_ONLINE;
                break;
            }
            default:
                break;
        }
    }

    public boolean isPinOffilineVerified() {
        return pinOfflineVerified;
    }

    public void setPinOffilineVerified(boolean pinOffilineVerified) {
        this.pinOfflineVerified = pinOffilineVerified;
    }


    public String getPinOffline() {
        return pinOffline;
    }

    public void setPinOffline(String pinOffline) {
        this.pinOffline = pinOffline;
    }


    public boolean isPinBloqued() {
        return pinBloqued;
    }

    public void setPinBloqued(boolean pinBloqued) {
        this.pinBloqued = pinBloqued;
    }

    public boolean isPinOnline() {
        return pinOnline;
    }

    public void setPinOnline(boolean pinOnline) {
        this.pinOnline = pinOnline;
    }

    public int getLenghtTlv() {
        return lenghtTlv;
    }

    public void setLenghtTlv(int lenghtTlv) {
        this.lenghtTlv = lenghtTlv;
    }

    public String getTlvData() {
        return tlvData;
    }

    public void setTlvData(String tlvData) {
        this.tlvData = tlvData;
    }

    /**
     * Byte form of the serial setter: decodes with the platform default charset and passes the
     * result to the String setter. A null argument leaves the current value untouched.
     */
    public void setKeySerialNumber(byte[] keySerialNumber) {
        if (keySerialNumber != null) {
            setKeySerialNumber(new String(keySerialNumber));
        }
    }
}
