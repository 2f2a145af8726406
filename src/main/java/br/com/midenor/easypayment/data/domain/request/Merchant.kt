/*
 * Mutable holder for a merchant's document, affiliator and amount, which defaults to zero.
 */
package br.com.midenor.easypayment.data.domain.request

class Merchant {
    var document: String? = null
    var affiliator: String? = null
    var amount: Double = 0.0
}
