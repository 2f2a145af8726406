/*
 * Two pinpad link types, Bluetooth and USB, as bare constants.
 */
package br.com.midenor.easypayment.enummeration;

public enum TypeOfCommunicationEnum {
    BLUETOOTH_PAX,
    USB_PAX
}
