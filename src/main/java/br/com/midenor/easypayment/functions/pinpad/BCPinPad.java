/*
 * Builds the command frames sent to the pinpad as strings. Each PP_ method packs its request
 * fields into one or more parameters and hands them to formatMessage, which adds the SYN start
 * byte, the command label, three-digit length prefixes, the ETB end byte and a two-byte CRC-16.
 * The methods are static and keep no state, so they can be called in any order. The returned
 * string is written out in ISO-8859-1 by a Communicate implementation, which then waits for a
 * reply containing the same command. PP_Abort alone returns a bare control character with no
 * framing.
 */
package br.com.midenor.easypayment.functions.pinpad;

import br.com.midenor.easypayment.data.domain.request.FinishChipInfo;
import br.com.midenor.easypayment.data.domain.request.GetCardInfo;
import br.com.midenor.easypayment.data.domain.request.GetPinInfo;
import br.com.midenor.easypayment.data.domain.request.GoOnChipInfo;
import br.com.midenor.easypayment.data.domain.response.server.Product;
import br.com.midenor.easypayment.enummeration.BcCommands;
import br.com.midenor.easypayment.util.CString;
import br.com.midenor.easypayment.util.CTLV;

import java.nio.charset.StandardCharsets;

public class BCPinPad {

    /**
     * No parameters, so the frame is only SYN, label, ETB and CRC.
     */
    static String PP_Open() {
        String[] params = null;
        return formatMessage(BcCommands.PP_OPEN.toString(), params);
    }

    static String PP_GET_CARD(GetCardInfo getCardInfo) {
        // All fields are joined into one parameter, so only one length prefix is sent. The
        // type-of-application string is used instead of the other getter whenever it is not null.
        String[] params = new String[]{
                getCardInfo.getIdentifierAcquire()
                        + (getCardInfo.getTypeOfApplicationString() == null ? getCardInfo.getTypeOfApplication() : getCardInfo.getTypeOfApplicationString())
                        + getCardInfo.getInitialValueTransaction()
                        + getCardInfo.getDateOfTransaction()
                        + getCardInfo.getHourOfTransaction()
                        + getCardInfo.getTimeStump()
                        + getCardInfo.getContactLess()
        };
        return formatMessage(BcCommands.PP_GET_CARD.toString(), params);
    }

    static String PP_Close(String message) {
        String[] params = new String[1];
        try {
            // If CString.paddingRight throws, the exception is printed and the frame is still
            // built below.
            params[0] = CString.paddingRight(message, 32);
            formatMessage(BcCommands.PP_CLOSE.toString(), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatMessage(BcCommands.PP_CLOSE.toString(), params);
    }

    // SYN + command + length-prefixed params + ETX + CRC of everything after SYN
    public static String formatMessage(String label, String[] params) {
        // A null params array is treated as zero parameters.
        int numberOfParams = params != null ? params.length : 0;
        String result = String.format("%s%s", '\u0016', label);
        for (int i = 0; i < numberOfParams; i++)
            result += String.format("%03d%s", params[i].length(), params[i]);
        result += String.format("%s", '\u0017');
        // substring(1) leaves out the SYN, so the CRC covers the label, the parameters and the
        // ETB.
        result += computeChecksum(result.substring(1));
        return result;
    }

    // CRC-16 with polynomial 0x1021, returned as high and low byte chars
    public static String computeChecksum(String text) {
        // ISO-8859-1, the charset the frame is sent in, so the pinpad checks the same bytes.
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        int len = data.length;
        // Starts from zero with no final XOR, the CRC-16/XMODEM form, whose check value for the
        // text 123456789 is 0x31C3.
        long tempCRC = 0x00;
        int i = 0;
        while (len > 0) {
            // The char cast keeps the byte in bits 8 to 15 without sign extension. For example,
            // byte 0xE9 is -23, shifting gives 0xFFFFE900, and the char is 0xE900.
            tempCRC = tempCRC ^ ((char) (data[i++] << 8));
            for (int j = 0; j < 8; j++) {
                // Only bit 15 is tested and only the low 16 bits are returned, so any bits the
                // long gains above bit 15 never change the result.
                if ((tempCRC & 0x8000) > 0) {
                    tempCRC = (tempCRC << 1) ^ 0x1021;
                } else {
                    tempCRC <<= 1;
                }
            }
            len--;
        }
        // Each char holds 0 to 255, which ISO-8859-1 turns back into one byte on the wire. Empty
        // text gives two zero chars.
        char crchi = (char) ((tempCRC >> 8) & 0xFF);
        char crclo = (char) (tempCRC & 0xFF);
        char[] output = new char[]{crchi, crclo};
        return new String(output);

    }

    static String PP_Display(String message) {
        // If padding throws, params stays empty and the frame goes out with no parameters.
        String[] params = new String[0];
        try {
            params = new String[]{CString.paddingRight(message, 32)};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatMessage(BcCommands.PP_DYSPLAY.toString(), params);
    }

    static String PP_GetInfo() {
        // The single parameter 00 is encoded as 00200.
        String[] params = new String[]{"00"};
        return formatMessage(BcCommands.PP_GET_INFO.toString(), params);
    }

    public static String PP_tableLoadInit(String tableStamp, String acquirerIndex) {
        // The acquirer index comes before the table stamp inside the single parameter.
        String[] params = new String[]{acquirerIndex + tableStamp};
        return formatMessage(BcCommands.PP_TABLE_LOAD_INIT.toString(), params);
    }

    public static String PP_tableLoadRec(String tableLoadRecData) {
        String[] params = new String[]{
                tableLoadRecData
        };
        return formatMessage(BcCommands.PP_TABLE_LOAD_REC.toString(), params);
    }

    public static String PP_tableLoadEnd() {
        // Null params give a frame with no parameters.
        return formatMessage(BcCommands.PP_TABLE_LOAD_END.toString(), null);
    }

    public static String PP_GoOnChip(GoOnChipInfo goOnChipInfo) {

        String tlvData = goOnChipInfo.getTlvData();

        // request these EMV tags when they are not already listed
        if (!new CTLV().hasTag(tlvData, "9F12")) {
            // Tags are appended as bare names with no value, each only when absent. A list holding
            // none of them ends with 9F12504F9F0B.
            tlvData += "9F12";
        }
        if (!new CTLV().hasTag(tlvData, "50")) {
            tlvData += "50";
        }
        if (!new CTLV().hasTag(tlvData, "4F")) {
            tlvData += "4F";
        }
        if (!new CTLV().hasTag(tlvData, "9F0B")) {
            tlvData += "9F0B";
        }


        // Three parameters: the fixed-width fields joined into one, then the tag list with its
        // length, then 000. The tag list length counts bytes, two hex chars each, zero-padded to
        // three digits, so 9F12504F9F0B (12 chars) gives 006. A null list sends an empty
        // parameter, encoded as 000.
        String[] params = new String[]{
                goOnChipInfo.getAmmount()
                        + goOnChipInfo.getCashBack()
                        + convertBoolToString(goOnChipInfo.getIsBlackList())
                        + convertBoolToString(goOnChipInfo.getTransacionOnline())
                        + convertBoolToString(goOnChipInfo.getPinRequired())
                        + goOnChipInfo.getModeOfCriptografy()
                        + goOnChipInfo.getIndexCipher()
                        + goOnChipInfo.getWorkingKey()
                        + convertBoolToString(goOnChipInfo.getTerminalRiskManagement())
                        + goOnChipInfo.getTerminalFloorLimit()
                        + goOnChipInfo.getTerminalPercentage()
                        + goOnChipInfo.getThresholdValue()
                        + goOnChipInfo.getMaximumTargetPercent()
                        + "000",
                tlvData != null ? CString.paddingLeftZero(String.valueOf(tlvData.length() / 2), 3) + tlvData : "",
                "000"
        };
        return formatMessage(BcCommands.PP_GO_ON_CHIP.toString(), params);
    }

    static String getPin(GetPinInfo getPinInfo) {

        // The literal 10412 sits between the PAN and the display message inside the one parameter.
        String[] params = new String[]{
                getPinInfo.getModeOfCriptografy() +
                        getPinInfo.getIndexCipher() +
                        getPinInfo.getWorkingKey() +
                        getPinInfo.getLengthPan() +
                        getPinInfo.getPan() +
                        "10412" +
                        getPinInfo.getMessageToDisplay()
        };
        return formatMessage(BcCommands.PP_GET_PIN.toString(), params);
    }

    public static String PP_FinishChip(FinishChipInfo finishChipInfo, Product product) {

        // The second parameter is product.tagsEmvFNC preceded by its byte count: hex length
        // divided by two, padded to three digits.
        String[] params = new String[]{
                finishChipInfo.getStatusOfCommunication()
                        + finishChipInfo.getTypeOfIssuer()
                        + finishChipInfo.getAuthorizationResponseCode()
                        + finishChipInfo.getTlvByteLength()
                        + finishChipInfo.getTlvData()
                        + "000",
                CString.paddingLeftZero(String.valueOf(product.tagsEmvFNC.length() / 2), 3) + product.tagsEmvFNC
        };
        return formatMessage(BcCommands.PP_FINISH_CHIP.toString(), params);
    }

    public static String PP_removeCard() {

        // Fixed display text, sent as one parameter with its length prefix.
        String[] params = new String[]{
                " RETIRE O CARTAO                   "
        };
        return formatMessage(BcCommands.PP_REMOVE_CARD.toString(), params);
    }

    public static String PP_Abort() {
        // Both link readers strip this CAN character from replies.
        return String.valueOf('\u0018');
    }

    public static String PP_EncryptBuffer(String modeOfCrypto, String idMasterKey, String workingKey, String data) {
        // The four fields are joined into one parameter in this order.
        String[] params = new String[]{modeOfCrypto + idMasterKey + workingKey + data};
        return formatMessage(BcCommands.PP_ENCRYPT_BUFFER.toString(), params);
    }

    /**
     * Booleans become the digits 1 or 0 inside the joined parameters.
     */
    private static String convertBoolToString(boolean b) {
        return b ? "1" : "0";
    }
}
