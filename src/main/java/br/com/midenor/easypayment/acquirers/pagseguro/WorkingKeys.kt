package br.com.midenor.easypayment.acquirers.pagseguro

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

/**
 * The working keys of a PagSeguro product, e.g.
 * `<workingKeys><workingKey keyId="K1" challenge="1A2B...">0123...</workingKey></workingKeys>`.
 */
@Root(name = "workingKeys")
class WorkingKeys {
    @field:ElementList(inline = true, entry = "workingKey", required = false)
    var list: MutableList<WorkingKey> = ArrayList()
}

/**
 * value is the key (hex) sent to the pinpad; challenge is the pinpad's cryptogram of sixteen zeros
 * under that key, by which the key the pinpad holds is found.
 */
@Root(name = "workingKey")
data class WorkingKey(
    @field:Attribute(name = "keyId")
    var keyId: String = "",

    @field:Attribute(name = "challenge")
    var challenge: String = "",

    @field:Text
    var value: String = ""
)
