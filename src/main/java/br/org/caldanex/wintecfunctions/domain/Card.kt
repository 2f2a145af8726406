/*
 * Splits raw track data on '?' into up to three tracks and, if status is true, builds CardData
 * from track 1's name and track 2's fields. Parsing runs only once, in init, so setting trackData
 * later leaves data unchanged.
 */
package br.org.caldanex.wintecfunctions.domain

class Card(
    val status: Boolean,
    var trackData: String? = null
) {
    var data: CardData? = null

    init {
        cardRead()
    }

    private fun cardRead() {
        if (this.status) {
            this.trackData?.let { tracks ->
                val parts = tracks.split("?")
                // Missing tracks become empty strings, so the checks below never index past the
                // split result.
                val track1 = if (parts.isNotEmpty()) parts[0] else ""
                val track2 = if (parts.size >= 2) parts[1] else ""
                val track3 = if (parts.size >= 3) parts[2] else ""
                // The name is the text between the first and second '^'; the contains check
                // guarantees index 1 exists.
                val cardHolderName = if (track1.isNotBlank() && track1.contains("^")) {
                    track1.split("^")[1]
                } else null

                // Track 2: PAN before '=', then expiration date and service code
                var pan: String? = null
                var expirationDate: String? = null
                var serviceCode: String? = null
                // Requires at least seven characters after '='. For ";123=2512201", pan is "123",
                // expiration is "2512" and service code is "201".
                if (track2.isNotEmpty() && track2.contains("=") && track2.split("=")[1].length >= 7) {
                    pan = track2.split("=")[0].replace(";", "")
                    expirationDate = track2.split("=")[1].substring(0, 4)
                    serviceCode = track2.split("=")[1].substring(4, 7)
                }

                // data stays null unless both PAN and service code were found; expirationDate is
                // set together with serviceCode, so its !! holds here.
                if (!pan.isNullOrBlank() && !serviceCode.isNullOrBlank()) {
                    this.data = CardData(
                        pan = pan, serviceCode = serviceCode,
                        expirationDate = expirationDate!!, cardHolderName = cardHolderName
                    ).apply {
                        this.track1 = track1
                        this.track2 = track2
                        this.track3 = track3
                    }
                }
            }
        }
    }

    override fun toString(): String {
        return "Card ${this.status} ${this.trackData} ${this.data}"
    }

    class CardData(
        val pan: String,
        val serviceCode: String,
        val expirationDate: String,
        var cardHolderName: String?
    ) {
        var track1 : String? = null
        var track2 : String? = null
        var track3 : String? = null
        override fun toString(): String {
            return "Pan ${this.pan} serviceCode ${this.serviceCode} expirationDate ${this.expirationDate} " +
                "cardHolderName ${this.cardHolderName}"
        }
    }
}
