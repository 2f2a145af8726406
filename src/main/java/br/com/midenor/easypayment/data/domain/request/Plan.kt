/*
 * Maps an XML plan element with Simple XML: rate, mdr and antecipPercent are child elements, min
 * and max are attributes, and all start null.
 */
package br.com.midenor.easypayment.data.domain.request

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "plan")
class Plan {
    @field:Element
    var rate: Int? = null

    @field:Element
    var mdr: Double? = null

    @field:Element
    var antecipPercent: Double? = null

    @field:Attribute
    var min: Int? = null

    @field:Attribute
    var max: Int? = null
}
