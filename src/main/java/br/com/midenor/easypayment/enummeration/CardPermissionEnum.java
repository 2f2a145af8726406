/*
 * Names card-reading modes and the stripe debit and credit checks (number validation, PIN, CVV) as
 * bare constants with no attached values.
 */
package br.com.midenor.easypayment.enummeration;

public enum CardPermissionEnum {

    CHIP_CARD(),
    STRIPE_CARD(),
    FALLBACK_CARD(),
    FALLBACK_CARD_TYPED(),
    VALIDATE_STRIPE_CREDIT_WITH_NUMBER(),
    VALIDATE_STRIPE_DEBIT_WITH_NUMBER(),
    PIN_REQUEST_STRIPE_DEBIT(),
    PIN_REQUEST_STRIPE_CREDIT(),
    CVV_REQUEST_STRIPE_DEBIT(),
    CVV_NULL_DEBIT(),
    CVV_NULL_CREDIT(),
    CVV_REQUEST_STRIPE_CREDIT(),
}
