/*
 * Identifies a receipt to send. A transaction or cancellation response supplies the transaction id
 * and the operation type. The object also carries a phone number and whether this is a first send
 * or a resend.
 */
package br.com.midenor.easypayment.data.domain.request;

import br.com.midenor.easypayment.data.domain.response.server.CancellationResponse;
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse;

public class ReceiptInfo {

    private OperationEnum typeOfTransaction;
    private String phoneNumber;
    private String transactionId;
    /**
     * Stays null until setCopy is called.
     */
    private CopyEnum copy;

    /**
     * Each constructor fixes the operation type from the response class, and there is no setter
     * for it. A null response throws NullPointerException on getTransactionId.
     */
    public ReceiptInfo(TransactionResponse response, String phoneNumber) {
        this.typeOfTransaction = OperationEnum.TRANSACTION;
        this.transactionId = response.getTransactionId();
        formatPhoneNumber(phoneNumber);
    }

    public ReceiptInfo(CancellationResponse response, String phoneNumber) {
        this.transactionId = response.getTransactionId();
        this.typeOfTransaction = OperationEnum.CANCELLATION;
        formatPhoneNumber(phoneNumber);
    }

    /**
     * Stores the number exactly as given, null included.
     */
    private void formatPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public OperationEnum getTypeOfTransaction() {
        return typeOfTransaction;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setCopy(CopyEnum copy) {
        this.copy = copy;
    }

    public CopyEnum getCopy() {
        return copy;
    }

    /**
     * toString returns the lowercase word, while getReceiptTypeIdentifier gives the code "1" for a
     * transaction or "2" for a cancellation.
     */
    public enum OperationEnum {
        TRANSACTION("transaction", "1"),
        CANCELLATION("cancellation", "2");

        String text;

        OperationEnum(String desc, String receiptTypeIdentifier) {
            this.text = desc;
            this.receiptTypeIdentifier = receiptTypeIdentifier;
        }

        private final String receiptTypeIdentifier;

        public String getReceiptTypeIdentifier() {
            return receiptTypeIdentifier;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * Follows the same pattern with an int code, 1 for send and 2 for resend, and toString returns
     * the lowercase word.
     */
    public enum CopyEnum {

        SEND("send", 1),
        RESEND("resend", 2);

        private final String text;
        private final int receiptIdentify;

        CopyEnum(String desc, int receiptIdentify) {
            this.text = desc;
            this.receiptIdentify = receiptIdentify;
        }

        public int getReceiptIdentify() {
            return receiptIdentify;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }
}
