/*
 * Carries a phone, a type and a reprint flag, false by default.
 */
package br.org.caldanex.wintecfunctions.domain

class ReceiptInformation(
    val phone: String,
    val type: String,
    val reprint: Boolean = false
)
