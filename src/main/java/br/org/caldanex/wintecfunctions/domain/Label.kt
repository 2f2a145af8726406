/*
 * Text item of a receipt layout, with a value and font read from XML. Its size is computed rather
 * than stored: width is measured through getWidth and height equals the font size.
 */
package br.org.caldanex.wintecfunctions.domain

import android.content.Context
import br.org.caldanex.wintecfunctions.utils.getWidth
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root
import org.simpleframework.xml.Transient

@Root(name = "label", strict = false)
class Label : ItemLayout() {

    @field:Attribute(name = "value", required = false)
    var value: String? = null

    @field:Element(name = "font" , required = false)
    var font: Font? = null
        get() = field ?: Font()
    private var storedWidth: Float? = null
    @Transient
    private var storedHeight: Float? = null

    var context: Context? = null

    override var width: Float?
        get() {
            // context must be set before width is read, or the !! throws.
            return this.getWidth(context!!)
        }
        set(value) {
            // The setters only record values; both getters ignore them.
            storedWidth = value
        }

    override var height: Float?
        get() = font!!.size!!.toFloat()
        set(value) {
            storedHeight = value
        }

    override fun toString(): String {
        return this.id.toString()
    }
}
