/*
 * Text styling read from XML attributes, with getters that supply defaults when an attribute is
 * absent.
 */
package br.org.caldanex.wintecfunctions.domain

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(strict = false)
class Font() {
    @field:Attribute(name = "size", required = false)
    var size: Int? = null
    get() = field ?: 19

    @field:Attribute(name = "color", required = false)
    var color : String?  = null
    get() {
        // A stored color has no '#', so one is prefixed; an absent color gives "#000000".
        return if(field == null){
            "#000000"
        }else{
            "#$field"
        }
    }
    @field:Attribute(name = "style", required = false)
    var style : String? = null
    get() = field ?: "normal"
}
