/*
 * Receipt layout read from XML: an id, the id used to place reprint content, and inline lists of
 * labels and images.
 */
package br.org.caldanex.wintecfunctions.domain

import br.org.caldanex.wintecfunctions.utils.plus
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(strict = false)
class Receipt {
    @field:Attribute(name = "id", required = false)
    lateinit var id: String

    @field:Attribute(name ="idBelowOfReprint", required = false)
    lateinit var idBelowOfReprint: String

    @field:ElementList(inline = true, name = "label", required = false)
    var labels: List<Label> = ArrayList()

    @field:ElementList(inline = true, name = "image", required = false)
    var image: List<Image>? = ArrayList()

    var objects: List<ItemLayout>? = null
        get() = image.plus(labels)


    override fun toString(): String {
        // Throws if no id attribute was read, since id is lateinit.
        return id
    }
}
