/*
 * Checked exception carrying one ServiceErrorEnum code plus a list of display strings. The
 * Bluetooth and serial links throw it with TERMINAL_CONNECTION when a send or read fails.
 */
package br.com.midenor.easypayment.error;

import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransactionException extends Exception implements Serializable {

    private ServiceErrorEnum serviceErrorEnum;
    /**
     * Initialised here so the one-argument constructor can add the code's text as the single
     * display entry.
     */
    private List<String> errorDisplay = new ArrayList<>();

    public TransactionException(ServiceErrorEnum see) {
        super(see.toString());
        addError(see);
        errorDisplay.add(see.toString());

    }

    /**
     * A null or empty list falls back to one entry equal to the code's text. A non-empty list is
     * stored by reference, not copied.
     */
    public TransactionException(ServiceErrorEnum see, List<String> errorDisplay) {
        super(see.toString());
        if (errorDisplay == null || !(errorDisplay.size() > 0)) {
            addError(see);
            this.errorDisplay.add(see.toString());
        } else {
            this.errorDisplay = errorDisplay;
            addError(see);
        }
    }


    public boolean hasError(ServiceErrorEnum see) {
        return serviceErrorEnum.equals(see);
    }

    /**
     * Replaces the stored code rather than collecting several, so hasError and getError see only
     * the latest one.
     */
    public void addError(ServiceErrorEnum serviceErrorEnum) {
        this.serviceErrorEnum = serviceErrorEnum;
    }

    public boolean hasErrorMessage(){
        return errorDisplay != null;
    }

    public ServiceErrorEnum getError(){
        return this.serviceErrorEnum;
    }

    public List<String> getErrorDisplay(){
        return this.errorDisplay;
    }

    /**
     * Sends the trace to System.err explicitly.
     */
    @Override
    public void printStackTrace(){
        printStackTrace(System.err);
    }
}
