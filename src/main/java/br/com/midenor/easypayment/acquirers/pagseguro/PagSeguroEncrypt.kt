/*
 * Pairs a key identifier, written as the keyId attribute, with an encrypted value as text content.
 */
package br.com.midenor.easypayment.acquirers.pagseguro

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

@Root
class PagSeguroEncrypt(

    @field:Attribute
    val keyId: String,

    @field:Text
    val value: String
)
