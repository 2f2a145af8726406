/*
 * Decodes a hex string two digits at a time into characters, so "4142" becomes "AB".
 */
package br.com.midenor.easypayment.util

fun String.toASCII(): String {
    var sb = StringBuilder()
    var i = 0
    while (i < this.length) {
        sb.append(this.substring(i,i+2).toInt(16).toChar())
        i += 2
    }
    return sb.toString()
}
