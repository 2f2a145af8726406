/*
 * Gives the three values accepted by the optional needPinStripe element, which defaults to NEVER.
 */
package br.com.midenor.easypayment.acquirers.pagseguro

internal enum class PinStripe {

    ALWAYS,
    SERVICECODE,
    NEVER
}
