/*
 * Carries the data for finishing a chip transaction: authorization response code, communication
 * status, issuer type and a hex TLV string whose byte count is worked out on demand.
 */
package br.com.midenor.easypayment.data.domain.request;

import br.com.midenor.easypayment.util.CString;

public class FinishChipInfo {

    private String authorizationResponseCode;
    private String statusOfCommunication;
    private TypeOfIssuer typeOfIssuer;
    /**
     * Starts empty, not null, so getTlvByteLength gives "000" until TLV data is set.
     */
    private String tlvData = "";

    /**
     * Two hex characters make one byte. "9F2701" has 6 characters, which gives 3 and then "003".
     * An odd length drops the half byte.
     */
    public String getTlvByteLength() {
        if (tlvData != null && !tlvData.equals(""))
            return paddingLeftZero(String.valueOf(tlvData.length() / 2), 3);
        else
            return "000";
    }

    public String getStatusOfCommunication() {
        return statusOfCommunication;
    }

    public void setStatusOfCommunication(String statusOfCommunication) {
        this.statusOfCommunication = statusOfCommunication;
    }

    public TypeOfIssuer getTypeOfIssuer() {
        return typeOfIssuer;
    }

    public void setTypeOfIssuer(TypeOfIssuer typeOfIssuer) {
        this.typeOfIssuer = typeOfIssuer;
    }

    public String getAuthorizationResponseCode() {
        return authorizationResponseCode;
    }

    public void setAuthorizationResponseCode(String authorizationResponseCode) {
        this.authorizationResponseCode = CString.paddingLeftZero(authorizationResponseCode, 2);
    }

    public String getTlvData() {
        return tlvData;
    }

    public void setTlvData(String tlvData) {
        this.tlvData = tlvData;
    }

    /**
     * String.format pads with spaces and each space then becomes '0', so "3" at width 3 is "003".
     * Longer input is kept whole.
     */
    private String paddingLeftZero(String input, int length) {
        return String.format("%" + length + "s", input).replace(' ', '0');
    }

    /**
     * toString gives the digit code "0" or "1", not the constant name.
     */
    public enum TypeOfIssuer {

        EMV_FALL_GRADE("0"),
        EMV_PARTIAL_GRADE("1");

        private final String value;

        TypeOfIssuer(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }
}
