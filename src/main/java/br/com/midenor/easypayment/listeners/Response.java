/*
 * Callback contract for a transaction: success, failure with a TransactionException, or a request
 * for typed user interaction with data.
 */
package br.com.midenor.easypayment.listeners;

import br.com.midenor.easypayment.enummeration.UserInteractionEnum;
import br.com.midenor.easypayment.error.TransactionException;

public interface Response {
    void onSuccess();
    void onFail(TransactionException exception);
    void onInformationRequested(UserInteractionEnum userInteractionType, Object data);
}
