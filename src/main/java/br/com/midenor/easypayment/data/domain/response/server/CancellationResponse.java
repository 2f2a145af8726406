/*
 * Serializable bean holding the details of one cancellation, each exposed through a plain getter
 * and setter. It stores two dates, an amount and a transaction id as text, plus an integer
 * cancellation id.
 */
package br.com.midenor.easypayment.data.domain.response.server;

import java.io.Serializable;

public class CancellationResponse implements Serializable {

    private String dateOfTransaction;
    private String dateOfCancellation;
    /**
     * Kept as text, so the amount's formatting is whatever the setter received.
     */
    private String ammount;
    private String transactionId;
    /**
     * As an int, it reads 0 until set, while the String fields read null.
     */
    private int    cancellationId;

    public String getDateOfTransaction() {
        return dateOfTransaction;
    }

    public void setDateOfTransaction(String dateOfTransaction) {
        this.dateOfTransaction = dateOfTransaction;
    }

    public String getDateOfCancellation() {
        return dateOfCancellation;
    }

    public void setDateOfCancellation(String dateOfCancellation) {
        this.dateOfCancellation = dateOfCancellation;
    }

    public String getAmmount() {
        return ammount;
    }

    public void setAmmount(String ammount) {
        this.ammount = ammount;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public int getCancellationId() {
        return cancellationId;
    }

    public void setCancellationId(int cancellationId) {
        this.cancellationId = cancellationId;
    }
}
