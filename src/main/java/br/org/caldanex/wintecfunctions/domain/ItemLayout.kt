/*
 * Base for receipt layout items, holding the id, coordinates, margins and relative-placement ids
 * shared by labels and images. Getters supply defaults (0 for margins, "none" for position) so
 * callers get no null there. Width and height are not read as XML attributes; subclasses set or
 * compute them.
 */
package br.org.caldanex.wintecfunctions.domain

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Transient

open class ItemLayout {
    @field:Attribute(name = "id", required = false)
    var id: String? = null

    @field:Attribute(name = "x", required = false)
    var x: Float? = null

    @field:Attribute(name = "y", required = false)
    var y: Float? = null

    /**
     * Has no attribute annotation; Image fills it from its scaled bitmap and Label computes it.
     */
    open var width: Float? = null

    @Transient
    open var height: Float? = null

    @field:Attribute(name = "marginLeft", required = false)
    var marginLeft: Int? = null
        get() = field ?: 0

    @field:Attribute(name = "marginRight", required = false)
    var marginRight: Int? = null
        get() = field ?: 0

    @field:Attribute(name = "marginTop", required = false)
    var marginTop: Int? = null
        get() = field ?: 0

    @field:Attribute(name = "marginBottom", required = false)
    var marginBottom: Int? = null
        get() = field ?: 0

    /**
     * Each relative-placement field holds the id of another item, matched against id.
     */
    @field:Attribute(name = "leftof", required = false)
    var leftOf: String? = null

    @field:Attribute(name = "rightof", required = false)
    var rightOf: String? = null

    @field:Attribute(name = "belowof", required = false)
    var bellowOf: String? = null

    @field:Attribute(name = "aboveof", required = false)
    var aboveOf: String? = null

    @field:Attribute(name = "position", required = false)
    var position: String? = null
        get() = field ?: "none"
}
