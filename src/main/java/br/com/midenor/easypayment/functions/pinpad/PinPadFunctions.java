/*
 * Wraps the static BCPinPad calls of a pinpad session and parses their string replies into domain
 * objects. Command methods return BCPinPad's raw reply unchanged. Parsing methods drop the reply's
 * first nine characters and cut fields at fixed offsets. The card, terminal, go-on-chip and PIN
 * parsers first ask CardFlowSimulation for a stored object and return it instead of parsing when
 * one is set. convertTerminalResponse and testTerminalResponse together turn a reply's status
 * digits into a ServiceErrorEnum and throw TransactionException for anything but NO_ERROR.
 */
package br.com.midenor.easypayment.functions.pinpad;

import android.util.Log;

import br.com.midenor.easypayment.completer.CardFlowSimulation;
import br.com.midenor.easypayment.data.domain.request.FinishChipInfo;
import br.com.midenor.easypayment.data.domain.request.GetCardInfo;
import br.com.midenor.easypayment.data.domain.request.GetPinInfo;
import br.com.midenor.easypayment.data.domain.request.GoOnChipInfo;
import br.com.midenor.easypayment.data.domain.response.server.Product;
import br.com.midenor.easypayment.data.domain.response.terminal.Card;
import br.com.midenor.easypayment.data.domain.response.terminal.CardChip;
import br.com.midenor.easypayment.data.domain.response.terminal.CardStripe;
import br.com.midenor.easypayment.data.domain.response.terminal.EncryptBufferResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.FinishChipResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.GetPinResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.GetTerminalResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.GoOnChipResponse;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.error.TransactionException;
import br.com.midenor.easypayment.util.CLog;
import br.com.midenor.easypayment.util.CString;

public class PinPadFunctions {

    public String portOpen() throws TransactionException {
        return BCPinPad.PP_Open();
    }

    public String getCard(GetCardInfo getCardInfo) {
        return BCPinPad.PP_GET_CARD(getCardInfo);
    }

    public String encryptBuffer(String modeOfCrypto, String idMasterKey, String workingKey, String data) {
        return BCPinPad.PP_EncryptBuffer(modeOfCrypto, idMasterKey, workingKey, data);
    }

    public String goOnChip(GoOnChipInfo info) {
        return BCPinPad.PP_GoOnChip(info);
    }

    public String getPin(GetPinInfo info) {
        return BCPinPad.getPin(info);
    }

    public String finishChip(FinishChipInfo info, Product product) {
        return BCPinPad.PP_FinishChip(info, product);
    }

    public String getTerminalInfo() {
        return BCPinPad.PP_GetInfo();
    }

    public String closePort(String mensagemDisplay) throws TransactionException {
        // The display message is upper-cased before closing, so a null message throws
        // NullPointerException here.
        return BCPinPad.PP_Close(mensagemDisplay.toUpperCase());
    }

    public String closePort() throws TransactionException {
        // Closes the port with an empty display message.
        return BCPinPad.PP_Close("");
    }

    public String showScreen(String mensagem) throws TransactionException {
        // The text is upper-cased and passed through CString.replaceAcentuation before PP_Display
        // receives it.
        return BCPinPad.PP_Display(CString.replaceAcentuation(mensagem.toUpperCase()));
    }

    public String tableLoadInit(String tableStamp, String acquirerIndex) {
        Log.e("TABLELOAD", "LOAD INIT: " + BCPinPad.PP_tableLoadInit(tableStamp, acquirerIndex));
        return BCPinPad.PP_tableLoadInit(tableStamp, acquirerIndex);
    }

    public String loadTableEmv(String data){
        Log.e("TABLELOAD", "LOAD REC: " + BCPinPad.PP_tableLoadRec(data));
        return BCPinPad.PP_tableLoadRec(data);
    }

    /**
     * The two leading payload characters choose the card type: "00" builds a CardStripe, "03"
     * builds a CardChip, and any other value returns null.
     */
    public Card getCardResponse(String response) throws TransactionException {
        // While a simulated card is stored, it is returned and the response string is never read.
        if(CardFlowSimulation.getSimulatedCard() != null) {
            return CardFlowSimulation.getSimulatedCard();
        } else {
            Card card = null;
            String data = response.substring(9);
            if (data.substring(0, 2).equals("00")) {
                try {
                    // Each stripe is a two-digit length followed by its text. Stripe two's length
                    // is at 87-88 and its text starts at 89. Stripe one's length is at 9-10 and
                    // its text starts at 11. For example, a length of "37" takes data[89..126).
                    card = new CardStripe(data.substring(89, Integer.parseInt(data.substring(87, 89)) + 89), data.substring(11, Integer.parseInt(data.substring(9, 11)) + 11));
                    ((CardStripe) card).setStripeThree(data.substring(129, 233));
                }
                catch (Exception e){
                    // A parse failure, such as a short payload or a non-numeric length, yields a
                    // bare Card flagged as a dump instead of throwing.
                    CLog.e("ERRO na leitura da tarja");
                    card = new Card();
                    card.setCardDump(true);
                }
            } else if (data.substring(0, 2).equals("03")) {
                card = new CardChip();
                // Chip fields sit at fixed positions: application at 3-4, PAN 235-253, sequence
                // number 254-255, service code 272-274, holder name 275-300 and expiry 301-306.
                card.setApplicationSelected(data.substring(3, 5));
                int lengthStripeTwo = Integer.parseInt(data.substring(87, 89));
                String secondStripe = data.substring(89, lengthStripeTwo + 89);
                card.setStripeTwo(secondStripe);
                int lengthStripeOne = Integer.parseInt(data.substring(9, 11));
                String stripeOne = data.substring(11, lengthStripeOne + 11);
                card.setStripeOne(stripeOne);
                card.setPan(data.substring(235, 254));
                // The PAN field is fixed-width, so its trimmed length is stored as the real PAN
                // length.
                card.setLengthPan(card.getPan().trim().length());
                ((CardChip)card).setPanSequenceNumber(data.substring(254, 256));
                card.setServiceCode(data.substring(272, 275));
                card.setCardHolderName(data.substring(275, 301));
                card.setAplicationExpirationData(data.substring(301, 307));
                ((CardChip)card).setIssuerCountryCode(data.substring(336, 339));
                // validatePan receives the part of data[89..126) before the first '=', or the
                // whole range if it holds no '='.
                card.validatePan(data.substring(89, 126).split("=")[0]);
            }
            return card;
        }

    }

    public ServiceErrorEnum convertTerminalResponse(String response) {
        // Characters 3 to 5 of the raw reply are read as a number, so "012" becomes 12, and then
        // mapped by parseErrorBc. Non-digits throw NumberFormatException.
        return ServiceErrorEnum.parseErrorBc(Integer.parseInt(response.substring(3, 6)));
    }

    public EncryptBufferResponse encryptBufferResponse(String response){
        EncryptBufferResponse encryptBufferResponse;
        String dados = response.substring(9);
        CLog.e("Message Response " + dados);
        encryptBufferResponse = new EncryptBufferResponse();
        // The cryptogram is the first 16 payload characters; anything after them is ignored.
        encryptBufferResponse.setCryptogram(dados.substring(0, 16));
        CLog.e("Criptogram "+dados.substring(0,16));
        return encryptBufferResponse;
    }


    public GetTerminalResponse getTerminalResponse(String response) {
        // As with the card parser, a stored simulated response is returned without reading the
        // reply.
        if(CardFlowSimulation.getSimulatedTerminalResponse() != null) {
            return CardFlowSimulation.getSimulatedTerminalResponse();
        } else {
            GetTerminalResponse getTerminalResponse;
            String dados = response.substring(9);
            try {
                // Fields by payload offset are 0-19, 20-38, 40-59 with '@' removed, 60-63, and
                // 80-87 as the serial number; all except 60-63 are trimmed.
                getTerminalResponse = new GetTerminalResponse(dados.substring(80, 88).trim(), dados.substring(60, 64), dados.substring(20, 39).trim(), dados.substring(40, 60).replace("@", "").trim(), dados.substring(0, 20).trim());
                getTerminalResponse.setSerialNumber(dados.substring(80, 88).trim());
            }
            catch (Exception e){
                // When the payload is shorter than 88 characters, the serial number takes whatever
                // follows offset 80. A payload shorter than 80 still throws from here.
                getTerminalResponse = new GetTerminalResponse(dados.substring(80).trim(), dados.substring(60, 64), dados.substring(20, 39).trim(), dados.substring(40, 60).replace("@", "").trim(), dados.substring(0, 20).trim());
            }
            Log.e("TAG", getTerminalResponse.toString());
            return getTerminalResponse;
        }

    }

    public String tableLoadEnd() {
        Log.e("TAG", "TABLE END: " + BCPinPad.PP_tableLoadEnd());
        return BCPinPad.PP_tableLoadEnd();
    }

    public GoOnChipResponse goOnChipResponse(String response) throws TransactionException {
        // A stored simulated go-on-chip response takes precedence over parsing.
        if(CardFlowSimulation.getSimulatedGoOnChipResponse() != null) {
            return CardFlowSimulation.getSimulatedGoOnChipResponse();
        } else {
            String dados = response.substring(9);
            GoOnChipResponse goOnChipResponse = new GoOnChipResponse();

            // Single-character flags are true only for "1": paper signature, offline PIN verified,
            // PIN blocked and online PIN. The decision and offline PIN are kept as raw characters.
            goOnChipResponse.setDecision(dados.substring(0, 1));

            goOnChipResponse.setPaperSign(dados.substring(1, 2).equals("1") ? true : false);

            goOnChipResponse.setPinOffilineVerified(dados.substring(2, 3).equals("1") ? true : false);

            goOnChipResponse.setPinOffline(dados.substring(3, 4));

            goOnChipResponse.setPinBloqued(dados.substring(4, 5).equals("1") ? true : false);

            goOnChipResponse.setPinOnline(dados.substring(5, 6).equals("1") ? true : false);

            goOnChipResponse.setPinCripted(dados.substring(6, 22));

            goOnChipResponse.setKeySerialNumber(dados.substring(22, 42));

            // The three-digit length counts bytes while the TLV is hex text, so it is doubled. For
            // example, "010" gives 20 characters, read from payload offset 45 up to 65.
            goOnChipResponse.setLenghtTlv(Integer.parseInt(dados.substring(42, 45)) * 2);

            goOnChipResponse.setTlvData(dados.substring(45, goOnChipResponse.getLenghtTlv() + 45));

            return goOnChipResponse;
        }

    }

    public GetPinResponse getPinResponse(String response) {
        // A stored simulated PIN response takes precedence over parsing.
        if(CardFlowSimulation.getSimulatedPinResponse() != null) {
            return CardFlowSimulation.getSimulatedPinResponse();
        } else {
            String dados = response.substring(9);

            GetPinResponse getPinResponse = new GetPinResponse();

            // Payload offsets 0-15 hold the encrypted PIN and 16-35 hold the key serial number.
            getPinResponse.setPinCripted(dados.substring(0, 16));

            getPinResponse.setKeySerialNumber(dados.substring(16, 36));

            return getPinResponse;
        }

    }

    public String removeCard() {
        return BCPinPad.PP_removeCard();
    }

    public String abortFunction() {
        return BCPinPad.PP_Abort();
    }

    public void testTerminalResponse(ServiceErrorEnum error) throws TransactionException {
        // Throws for every value other than NO_ERROR, carrying that value in the exception.
        if (!error.equals(ServiceErrorEnum.NO_ERROR)) {
            throw new TransactionException(error);
        }
    }

    public String getFinishChipResponseCode(String message){
        // The status is the single character at raw offset 9; getFinishChipResponse treats "0" as
        // success.
        return message.substring(9, 10);
    }

    public FinishChipResponse getFinishChipResponse(String message) {
        CLog.e("FINISH CHIP message "+message);
        boolean success = getFinishChipResponseCode(message).equals("0");
        String emvData;
        String tag9F35;

        // The EMV data length sits at raw offsets 10-12, in bytes. With "005", the data is the ten
        // hex characters at 13-22.
        String emvLenghtCommand = message.substring(10, 13);

        if(!emvLenghtCommand.equals("000") && !emvLenghtCommand.equals("")) {

            emvData = message.substring(13, Integer.parseInt(emvLenghtCommand) * 2 + 13);
            CLog.e("Emv data "+emvData);

        } else {

            emvData = null;
            CLog.e("Emv data null");

        }

        // i is the hex length of the EMV block, so the tag 9F35 length follows at i+13. With
        // "005", i is 10 and the length is read from 23-24; with "000" it is read from 13-14.
        int i = Integer.parseInt(emvLenghtCommand) * 2;

        String tag9f35Lenght = message.substring(i + 13, i + 15);

        if(!tag9f35Lenght.equals("000") && !tag9f35Lenght.equals("")) {

            // The tag value length is the two-digit byte count doubled, starting right after the
            // length field. For example, "01" gives the characters at i+15 and i+16.
            tag9F35 = message.substring(i + 15, Integer.parseInt(tag9f35Lenght) * 2 + i + 15);

            CLog.e("tag9F35 "+tag9F35);

        } else {

            tag9F35 = null;

            CLog.e("tag9F35 null");

        }

        return new FinishChipResponse(success, emvData, tag9F35);
    }

    public String getCryptogram(String message) {
        // Returns everything after the first nine characters unchanged.
        return message.substring(9);
    }
}
