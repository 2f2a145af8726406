/*
 * Holds the outcome of a payment transaction as serializable fields and converts between incoming
 * codes and the enums the rest of the code uses. Status arrives as an int through setStatusInt and
 * becomes a TransactionStatus. The transaction type arrives as a two-character code through
 * setTypeOfTransaction. Instalments are kept as a String and parsed back to int on read, and the
 * encryption mode string is mapped to a GetDataCardInfo.ModeOfCriptografy name on demand. Several
 * string fields start as "" rather than null, so their getters return an empty string until set.
 */
package br.com.midenor.easypayment.data.domain.response.server;

import br.com.midenor.easypayment.data.domain.request.GetDataCardInfo;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.enummeration.TypeOfTransactionEnum;
import br.com.midenor.easypayment.error.TransactionException;
import br.com.midenor.easypayment.util.MonetaryConversionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransactionResponse implements Serializable {
    private String acquirer, ec, cryptogram;
    private String applicationName, authCode;
    private String indexOfCipher;
    private String workingKey = "";
    private boolean needEncryptPan;
    private String aid, modeOfEncryptPan;
    /**
     * modeOfEncrypt starts empty, so getEncryptModePanConverted throws until one of its four
     * accepted names is stored here.
     */
    private String cardType = "", modeOfEncrypt = "";
    private String externalId;
    private List<String> msgDisplay;

    public String getModeOfEncryptPan() {
        return modeOfEncryptPan;
    }

    public void setModeOfEncryptPan(String modeOfEncryptPan) {
        this.modeOfEncryptPan = modeOfEncryptPan;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getCryptogram() {
        return cryptogram;
    }

    public void setCryptogram(String cryptogram) {
        this.cryptogram = cryptogram;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getAcquirer() {
        return acquirer;
    }

    public void setAcquirer(String acquirer) {
        this.acquirer = acquirer;
    }

    public String getEc() {
        return ec;
    }

    public void setEc(String ec) {
        this.ec = ec;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getModeOfEncrypt() {
        return modeOfEncrypt;
    }

    public void setModeOfEncrypt(String modeOfEncrypt) {
        this.modeOfEncrypt = modeOfEncrypt;
    }

    public String getIndexOfCipher() {
        return indexOfCipher;
    }

    public void setIndexOfCipher(String indexOfCipher) {
        this.indexOfCipher = indexOfCipher;
    }

    public String getWorkingKey() {
        return workingKey;
    }

    public void setWorkingKey(String workingKey) {
        this.workingKey = workingKey;
    }

    public boolean isNeedEncryptPan() {
        return needEncryptPan;
    }
    /**
     * Integer form of the flag: true gives 1 and false gives 0, which is the form
     * setNeedEncryptPan(int) reads back.
     */
    public int isNeedEncryptPanInt() {
        return needEncryptPan ? 1 : 0;
    }

    public void setNeedEncryptPan(boolean needEncryptPan) {
        this.needEncryptPan = needEncryptPan;
    }

    /**
     * Only exactly 1 means true; 0, 2 or -1 all clear the flag, so a round trip through
     * isNeedEncryptPanInt keeps the value.
     */
    public void setNeedEncryptPan(int needEncryptPan) {
        this.needEncryptPan = needEncryptPan == 1;
    }

    public String getPanMasked() {
        return panMasked;
    }

    public void setPanMasked(String panMasked) {
        this.panMasked = panMasked;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }


    public void setMsgDisplay(List<String> msgDisplay) {
        this.msgDisplay = msgDisplay;
    }

    public String getCardBrandResponse() {
        return cardBrandResponse;
    }

    /**
     * Status codes used by setStatusInt. NOT_FINISHED and NO_STATUS share -1, so getInt cannot
     * tell them apart, and feeding that -1 back into setStatusInt always yields NOT_FINISHED.
     */
    public enum TransactionStatus {
        NOT_FINISHED(-1), FINISHED(0), CANCELLED(1), NO_STATUS(-1);

        private final int value;

        private TransactionStatus(int value) {
            this.value = value;
        }

        public int getInt() {
            return this.value;
        }
    }

    private TransactionStatus status;

    public TransactionStatus getStatus() {
        return status;
    }

    /**
     * Returns the constant's name, for example "CANCELLED"; status starts null, so it must be set
     * before this is called.
     */
    public String getFormatedStatus() {
        return this.status.toString();
    }

    /**
     * Maps -1, 0 and 1 to NOT_FINISHED, FINISHED and CANCELLED; any other value, say 5, becomes
     * NO_STATUS, whose getInt() then reports -1 rather than 5.
     */
    public void setStatusInt(int value) {
        switch (value) {
            case -1: {
                this.status = TransactionStatus.NOT_FINISHED;
                break;
            }
            case 0: {
                this.status = TransactionStatus.FINISHED;
                break;
            }
            case 1: {
                this.status = TransactionStatus.CANCELLED;
                break;
            }
            default: {
                this.status = TransactionStatus.NO_STATUS;
            }
        }
    }

    public List<String> getMsgDisplay() {
        return msgDisplay;
    }

    /**
     * Reads modeOfEncrypt, not modeOfEncryptPan, and returns the toString() of the
     * ModeOfCriptografy constant with the same name. Any other value, including the default empty
     * string, throws TransactionException with INVALID_KEY.
     */
    public String getEncryptModePanConverted() throws TransactionException {
        switch (modeOfEncrypt) {
            case "MASTER_KEY_WORKING_DES":{
                return GetDataCardInfo.ModeOfCriptografy.MASTER_KEY_WORKING_DES.toString();
            }
            case "MASTER_KEY_WORKING_3DES": {
                return GetDataCardInfo.ModeOfCriptografy.MASTER_KEY_WORKING_3DES.toString();
            }
            case "DUKPT_DES": {
                return GetDataCardInfo.ModeOfCriptografy.DUKPT_DES.toString();
            }
            case "DUKPT_3DES": {
                return GetDataCardInfo.ModeOfCriptografy.DUKPT_3DES.toString();
            }
            default:{
                throw new TransactionException(ServiceErrorEnum.INVALID_KEY);
            }
        }
    }

    public TransactionResponse() {

    }

    private String transactionId;

    private String ammount;

    /**
     * Kept as text; getInstalments parses it, so a non-numeric value stored through
     * setInstalmentsEnum makes that getter throw NumberFormatException.
     */
    private String instalmentsEnum = "0";

    private String date;

    private TypeOfTransactionEnum typeOfTransactionEnum;

    private String companyTradingName = "";

    private String cardBrand = "";

    private String tlvData = "";

    private String cardBrandResponse = "";

    private String panMasked = "";

    /**
     * Starts as an empty mutable list; setListError replaces the reference rather than adding to
     * it.
     */
    private List<ServiceErrorEnum> listError = new ArrayList<>();

    /**
     * Removes every '.' and ',' so only digits reach MonetaryConversionUtil; for example
     * "1.234,56" becomes "123456" and "12,50" becomes "1250". ammount must be set first.
     */
    public String getFormatedValue() {
        String amountDigits = ammount.replace(".", "").replace(",", "");
        return MonetaryConversionUtil.convertToFormatedAmmount(amountDigits);
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }


    public String getExternalId() {
        return externalId;
    }

    public void setStatus(TransactionStatus status) {
        this.status = status;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getAmmount() {
        return ammount;
    }

    public void setAmmount(String ammount) {
        this.ammount = ammount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Returns 0 when nothing was set, from the "0" default.
     */
    public int getInstalments() {
        return Integer.parseInt(instalmentsEnum);
    }

    public void setInstalments(int instalments) {
        this.instalmentsEnum = String.valueOf(instalments);
    }

    /**
     * Requires a type to have been set, since typeOfTransactionEnum starts null.
     */
    public String getTypeOfTransaction() {
        return this.typeOfTransactionEnum.toString();
    }

    public TypeOfTransactionEnum getTypeOfTransactionEnum() {
        return this.typeOfTransactionEnum;
    }

    /**
     * Maps "01" to CREDIT and "02" to DEBIT; any other code, such as "1" or "03", becomes NONE, so
     * a code without its leading zero is not recognised.
     */
    public void setTypeOfTransaction(String tag56) {
        switch (tag56) {
            case "01": {
                this.typeOfTransactionEnum = TypeOfTransactionEnum.CREDIT;
                break;
            }
            case "02": {
                this.typeOfTransactionEnum = TypeOfTransactionEnum.DEBIT;
                break;
            }
            default: {
                this.typeOfTransactionEnum = TypeOfTransactionEnum.NONE;
            }
        }
    }


    public String getCompanyTradingName() {
        return companyTradingName;
    }

    public void setCompanyTradingName(String companyTradingName) {
        this.companyTradingName = companyTradingName;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public String getTlvData() {
        return tlvData;
    }

    public void setTlvData(String tlvData) {
        this.tlvData = tlvData;
    }

    public List<ServiceErrorEnum> getListError() {
        return listError;
    }

    public void setListError(List<ServiceErrorEnum> listError) {
        this.listError = listError;
    }

    public void setInstalmentsEnum(String instalmentsEnum) {
        this.instalmentsEnum = instalmentsEnum;
    }

    public void setTypeOfTransactionEnum(TypeOfTransactionEnum typeOfTransactionEnum) {
        this.typeOfTransactionEnum = typeOfTransactionEnum;
    }

    /**
     * Covers only transaction-level fields; card, key, PAN and message fields are left out.
     */
    @Override
    public String toString() {
        return "TransactionResponse{" +
                "transactionId=" + transactionId +
                ", ammount=" + ammount +
                ", instalmentsEnum=" + instalmentsEnum +
                ", date='" + date + '\'' +
                ", typeOfTransactionEnum=" + typeOfTransactionEnum +
                ", companyTradingName='" + companyTradingName + '\'' +
                ", cardBrand='" + cardBrand + '\'' +
                ", tlvData='" + tlvData + '\'' +
                ", status='" + status + '\'' +
                ", listError=" + listError +
                '}';
    }

    public void setCardBrandResponse(String cardBrandResponse) {
        this.cardBrandResponse = cardBrandResponse;
    }
}
