/*
 * Holds the required workingKeys element and an optional PIN stripe setting, which is NEVER when
 * absent.
 */
package br.com.midenor.easypayment.acquirers.pagseguro

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root
internal class PagSeguroData {

    @field:Element(name = "workingKeys")
    var workingKeys = WorkingKeys()

    @field:Element(required = false)
    var needPinStripe: PinStripe = PinStripe.NEVER
}
