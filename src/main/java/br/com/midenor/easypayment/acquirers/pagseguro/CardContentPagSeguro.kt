/*
 * Maps a cardContent XML element to and from Kotlin objects through Simple XML annotations, with
 * nested types for track 2, PAN, masked PAN and CVV. Every element is optional, so a missing one
 * leaves its default: null for most fields, an empty string for brand and pin, and a new PanMasked
 * and Cvv. Cvv keeps its status attribute in step with its text.
 */
package br.com.midenor.easypayment.acquirers.pagseguro

import br.com.midenor.easypayment.data.domain.request.Request
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

@Root(name = "cardContent")
class CardContentPagSeguro {

    @field:Element(required = false)
    var aid: String? = null

    @field:Element(required = false)
    var applicationName: String? = null

    @field:Element(required = false)
    var authentication: String? = null

    @field:Element(required = false)
    var cardHolderName: String? = null

    @field:Element(required = false)
    var expirationDate: String? = null

    @field:Element(required = false)
    var ksn: String? = null

    @field:Element(required = false)
    var panSequenceNumber: String? = null

    @field:Element(required = false)
    var tlv: String? = null

    @field:Element(required = false)
    var track2: Track2? = null

    @field:Element(required = false)
    var brand: String = ""

    @field:Element(required = false)
    var panMasked: PanMasked = PanMasked()

    @field:Element(required = false)
    var cvv: Cvv? = Cvv()

    @field:Element(required = false)
    var pin: String = ""

    @Root
    class Track2 {

        @field:Attribute(required = false)
        var encrypted: Boolean = false

        /**
         * The text is bound through the getter and setter, and the encrypted attribute stays false
         * when absent.
         */
        @get:Text
        @set:Text
        var value: String = ""
    }

    @Root
    class Pan {

        @get:Text
        @set:Text
        var value: String? = null

        /**
         * Absent attributes leave false and 0.
         */
        @field:Attribute(required = false)
        var encrypted: Boolean = false

        @field:Attribute(required = false)
        var length: Int = 0
    }

    @Root
    class Cvv(value: String? = null) {

        // Setting a value also updates the status: empty means not requested.
        @field:Text(required = false)
        var value: String? = value
            set(value) {
                // Null and "" both give NOT_REQUESTED, and "123" gives EXISTS; the constructor
                // argument sets the backing field directly, so Cvv("123") keeps NOT_REQUESTED
                // until value is assigned.
                cvvStatus = if (value.isNullOrEmpty()) Request.CvvStatus.NOT_REQUESTED else Request.CvvStatus.EXISTS
                field = value
            }

        /**
         * This attribute is required, so reading a cvv element without status fails.
         */
        @field:Attribute(name = "status")
        var cvvStatus: Request.CvvStatus = Request.CvvStatus.NOT_REQUESTED
    }

    @Root
    class PanMasked {

        @get:Text
        @set:Text
        var value: String? = null
    }
}
