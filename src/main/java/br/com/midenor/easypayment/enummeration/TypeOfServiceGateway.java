/*
 * Gateway exchange modes as bare constants; GateWayXml's doInBackground sends every mode down the
 * same path.
 */
package br.com.midenor.easypayment.enummeration;

public enum TypeOfServiceGateway {
    SEND,
    RECEIVE,
    SEND_RECEIVE_CLOSE,
    SEND_RECEIVE;
}
