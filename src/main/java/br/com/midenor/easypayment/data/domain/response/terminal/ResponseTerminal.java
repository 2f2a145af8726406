/*
 * Carries the outcome of a terminal operation as a ServiceErrorEnum code, an optional list of text
 * messages and an optional payload of type T. The fields are public and can also be used through
 * the accessors.
 */
package br.com.midenor.easypayment.data.domain.response.terminal;

import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;

import java.util.List;

public class ResponseTerminal <T>{

    public ServiceErrorEnum responseCode;
    public List<String> messages;
    public T responseObject;

    public List<String> getMessages() {
        return messages;
    }

    /**
     * Leaves messages and responseObject null, so readers of those fields must handle null.
     */
    public ResponseTerminal(ServiceErrorEnum responseCode) {
        this.responseCode = responseCode;
    }

    public ResponseTerminal(ServiceErrorEnum responseCode, List<String> messages) {
        this.responseCode = responseCode;
        this.messages = messages;
    }

    /**
     * Leaves responseCode null, so a payload-only result has no error code unless setResponseCode
     * is called later.
     */
    public ResponseTerminal(T responseObject) {
        this.responseObject = responseObject;
    }

    public T getResponseObject() {
        return responseObject;
    }

    public void setResponseObject(T responseObject) {
        this.responseObject = responseObject;
    }

    public ServiceErrorEnum getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(ServiceErrorEnum responseCode) {
        this.responseCode = responseCode;
    }
}
