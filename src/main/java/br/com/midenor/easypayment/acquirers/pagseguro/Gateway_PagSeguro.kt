/*
 * Builds the PagSeguro request objects for a transaction, its confirmation and its cancellation
 * from the terminal's card read, the terminal data and the selected product. makeTransactionObject
 * picks one of three content builders (chip, typed or stripe) from the runtime type of the
 * card-read response. makeConfirmationTransactionObject picks between two (chip, or stripe for any
 * other response), and makeCancellationPagseguroObject fills its content inline. Each card content
 * is serialized with GWXmlUtil.toXML, stripped of its outer cardContent tags, encrypted with
 * GWXmlUtil.encryptXml and stored as the card's content. Transaction and cancellation requests
 * increment the request counter stored through GWXmlUtil before reading it, so every such request
 * carries a new count.
 */
package br.com.midenor.easypayment.acquirers.pagseguro

import android.content.Context
import android.util.Log

import br.com.midenor.easypayment.data.DAO.key.PublicKeySource
import br.com.midenor.easypayment.data.domain.request.GetDataCardInfo
import br.com.midenor.easypayment.data.domain.request.GoOnChipInfo
import br.com.midenor.easypayment.data.domain.request.InitialDataInfo
import br.com.midenor.easypayment.data.domain.request.Request
import br.com.midenor.easypayment.data.domain.request.Request.CardContent.Pan
import br.com.midenor.easypayment.data.domain.request.Request.CardContentConfirmation
import br.com.midenor.easypayment.data.domain.request.Request.CvvStatus
import br.com.midenor.easypayment.data.domain.request.Request.RequestCancellation
import br.com.midenor.easypayment.data.domain.request.Request.RequestConfirmation
import br.com.midenor.easypayment.data.domain.request.Request.RequestTransaction
import br.com.midenor.easypayment.data.domain.request.TransactionDataInfo
import br.com.midenor.easypayment.data.domain.response.Response.ResponseTableLoad
import br.com.midenor.easypayment.data.domain.response.UserResponse
import br.com.midenor.easypayment.data.domain.response.server.Product
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse
import br.com.midenor.easypayment.data.domain.response.server.TypedResponse
import br.com.midenor.easypayment.data.domain.response.terminal.Card
import br.com.midenor.easypayment.data.domain.response.terminal.CardChip
import br.com.midenor.easypayment.data.domain.response.terminal.CardStripe
import br.com.midenor.easypayment.data.domain.response.terminal.CardTyped
import br.com.midenor.easypayment.data.domain.response.terminal.FinishChipResponse
import br.com.midenor.easypayment.data.domain.response.terminal.GetDataCardResponse
import br.com.midenor.easypayment.data.domain.response.terminal.GetTerminalResponse
import br.com.midenor.easypayment.data.domain.response.terminal.GoOnChipResponse
import br.com.midenor.easypayment.error.TransactionException
import br.com.midenor.easypayment.util.CLog
import br.com.midenor.easypayment.util.CTLV
import br.com.midenor.easypayment.util.GWXmlUtil
import br.com.midenor.easypayment.util.toASCII

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Fills a RequestTransactionPagSeguro and hands it, together with the unencrypted card content, to
 * the callback. Nothing is returned, and the callback runs once, inside the branch that matched.
 * In the chip branch goOnChipInfo is cast to GoOnChipInfo, and in the fallback branch card is cast
 * to CardStripe, so a mismatched pair throws ClassCastException.
 */
@Throws(TransactionException::class)
fun makeTransactionObject(context: Context,
                          initialDataInfo: InitialDataInfo, transactionDataInfo: TransactionDataInfo,
                          userResponse: UserResponse, card: Card, getDataCardResponse: GetDataCardResponse,
                          getTerminalResponse: GetTerminalResponse, product: Product, goOnChipInfo: GetDataCardInfo,
                          keyId: String, resultEncrypt: String, function: (RequestTransaction, CardContentPagSeguro) -> Unit) {
    CLog.e("makeTransactionObject")
    //region Dados da data/hora
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", initialDataInfo.language)
    val timeFormat = SimpleDateFormat("HH:mm:ss", initialDataInfo.language)
    dateFormat.timeZone = initialDataInfo.timeZone
    timeFormat.timeZone = initialDataInfo.timeZone
    val date = Date()
    //endregion

    val requestTransaction = RequestTransactionPagSeguro()
    // The counter must be incremented before getCount is read below, so this request carries the
    // new value rather than the previous request's value.
    GWXmlUtil.incrementCountRequest(context)
    requestTransaction.codBranch = userResponse.codBranch
    val publicKeySource = PublicKeySource(context)

    // The key version comes from the locally stored public key loaded through PublicKeySource, not
    // from keyId.
    val keyVersion = publicKeySource.load().version
    requestTransaction.keyVersion = keyVersion
    // Keeps only the first two characters of the Locale string, for example "pt_BR" becomes "pt".
    // This throws if the string is shorter than two characters.
    requestTransaction.language = initialDataInfo.language.toString().substring(0..1)
    requestTransaction.count = GWXmlUtil.getCount(context)
    requestTransaction.modelOfTerminal.value = getTerminalResponse.modelOfTerminal
    requestTransaction.firmware = getTerminalResponse.firmWare
    requestTransaction.libraryVersion = getTerminalResponse.libraryVersion
    requestTransaction.terminalMaker = getTerminalResponse.makerTerminal
    // Pads only a value whose string form ends in ".0": 10.0 gives "10.0" and then "10.00", while
    // 10.25 stays "10.25" and 10.5 stays "10.5".
    requestTransaction.amount = if (transactionDataInfo.doubleValue.toString().endsWith(".0")) transactionDataInfo.doubleValue.toString() + "0" else transactionDataInfo.doubleValue.toString()
    requestTransaction.logicalNumber = userResponse.terminalLogicalNumber
    requestTransaction.installments = product.instalments
    requestTransaction.productId = product.id
    requestTransaction.application = product.getType().application
    requestTransaction.acquirer = product.acquirer
    // The date and time are formatted separately in initialDataInfo.timeZone and joined with "T",
    // for example "2024-01-31T14:05:09".
    requestTransaction.dateTime = dateFormat.format(date) + "T" + timeFormat.format(date)
    requestTransaction.pagSeguroEncrypt = PagSeguroEncrypt(keyId, resultEncrypt)
    requestTransaction.splitMode = transactionDataInfo.splitMode

    // The runtime type of the card-read response selects the content builder. Any response that is
    // neither GoOnChipResponse nor TypedResponse is treated as a magnetic stripe read.
    when (getDataCardResponse) {
        is GoOnChipResponse -> {
            CLog.e("cardRequest Chip")
            // For chip reads, the receipt's PIN flag is set when the PIN was verified either
            // offline or online.
            val isPin = getDataCardResponse.isPinOffilineVerified || getDataCardResponse.isPinOnline
            requestTransaction.receiptRequest = Request.Receipt(isPin, getDataCardResponse.isPaperSign,initialDataInfo.isNeedReceipt)
            GWXmlUtil.makeChipTransactionObject().apply {
                val cardContent = makeChipContent(context, getDataCardResponse, card, goOnChipInfo as GoOnChipInfo, product, keyId, resultEncrypt)
                // toXML must not return null, or the !! throws. The outer cardContent tags are
                // removed so that only the inner elements are encrypted into content.
                content = GWXmlUtil.encryptXml(context, GWXmlUtil.toXML(cardContent)!!.replace("</cardContent>", "").replace("<cardContent>", ""))
                requestTransaction.card = this
                function(requestTransaction, cardContent)
            }
        }

        is TypedResponse -> {
            CLog.e("cardRequest Typed")
            // Typed entries always pass true for both of the first two Receipt flags.
            requestTransaction.receiptRequest = Request.Receipt(true, true, initialDataInfo.isNeedReceipt)
            GWXmlUtil.makeTypedObject(card).apply {
                val cardContent = makeTypedContent(context, card, product)
                content = GWXmlUtil.encryptXml(context, GWXmlUtil.toXML(cardContent)!!.replace("</cardContent>", "").replace("<cardContent>", ""))
                requestTransaction.card = this
                function(requestTransaction, cardContent)
            }
        }

        else -> {
            CLog.e("cardRequest Stripe")
            val needPin = (card as CardStripe).needPin()
            // needPinStripe overrides the card: NEVER suppresses the PIN even when the card asks
            // for it, and ALWAYS forces it. For example, needPin false with ALWAYS gives true, and
            // needPin true with NEVER gives false.
            val isPin = (needPin && product.pagSeguroData.needPinStripe != PinStripe.NEVER) || (product.pagSeguroData.needPinStripe == PinStripe.ALWAYS)
            // For stripe reads the first two Receipt flags are opposites: !isPin first, isPin
            // second.
            requestTransaction.receiptRequest = Request.Receipt(!isPin, isPin, initialDataInfo.isNeedReceipt)
            GWXmlUtil.makeStripeTransactionObject(card).apply {
                val cardContent = makeStripeContent(context, getDataCardResponse, card, product, keyId, resultEncrypt)
                content = GWXmlUtil.encryptXml(context, GWXmlUtil.toXML(cardContent)!!.replace("</cardContent>", "").replace("<cardContent>", ""))
                requestTransaction.card = this
                function(requestTransaction, cardContent)
            }
        }
    }
}

/**
 * Builds the stripe card content: a masked track 2 via formatStripePagSeguro, an optional CVV, the
 * holder name, the expiry as "MM/YY" and PIN data when the card needs it. context, keyId and
 * resultEncrypt are not read here.
 */
fun makeStripeContent(context: Context, getDataCardResponse: GetDataCardResponse, card: Card, product: Product, keyId: String, resultEncrypt: String): CardContentPagSeguro {
    CLog.e("makeStripeContent")
    val cardContent = CardContentPagSeguro()

    cardContent.track2 = CardContentPagSeguro.Track2().apply {
        encrypted = card.isPanEncrypted
    }

    cardContent.track2?.value = card.stripeTwo.formatStripePagSeguro()
    // The CVV element is skipped only when cvv is the empty string. A null cvv still creates the
    // element, with status NOT_REQUESTED, and "000" maps to UNREADABLE.
    if ((card as CardStripe).cvv != "") {
        cardContent.cvv = CardContentPagSeguro.Cvv(card.cvv)
        cardContent.cvv!!.cvvStatus = when (card.cvv) {
            null -> CvvStatus.NOT_REQUESTED
            "000" -> CvvStatus.UNREADABLE
            "" -> CvvStatus.NO_EXISTS
            else -> CvvStatus.EXISTS
        }
    }

    cardContent.brand = product.cardBrand
    // Trims every leading and trailing character at or below the space character, control
    // characters included.
    cardContent.cardHolderName = card.cardHolderName.trim { it <= ' ' }
    // expiration date rearranged from its first two digit pairs into "second/first"
    cardContent.expirationDate = card.aplicationExpirationData.substring(0..3)
    cardContent.expirationDate = cardContent.expirationDate?.substring(0..1) + "/" + card.aplicationExpirationData.substring(2..3)
    // Traced with "251231": the first four characters "2512" become "25/12", which is then swapped
    // to "12/25". The source must have at least four characters.
    cardContent.expirationDate =
            "${cardContent.expirationDate?.split("/".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()?.get(1) ?: ""}/${cardContent.expirationDate?.split("/".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()?.get(0) ?: ""}"
    cardContent.panMasked.value = card.panMasked

    // The encrypted PIN block and key serial number are copied only when the card reports needPin,
    // and the same check chooses "online" authentication below.
    if (card.needPin()) {
        cardContent.pin = getDataCardResponse.pinCripted
        cardContent.ksn = getDataCardResponse.keySerialNumber
    }

    cardContent.authentication = if (card.needPin()) "online" else "offline"
    CLog.e("CardContent ok")
    return cardContent
}

/**
 * Builds content for a manually typed card: no track 2 and no holder name, with authentication
 * always "online". context is not read.
 */
fun makeTypedContent(context: Context, card: Card, product: Product): CardContentPagSeguro {
    CLog.e("makeTypedContent")
    val cardContent = CardContentPagSeguro()
    // A null cvv leaves the CVV element unset; otherwise "000" maps to UNREADABLE, "" to NO_EXISTS
    // and any other value to EXISTS.
    if ((card as CardTyped).cvv != null) {
        cardContent.cvv = CardContentPagSeguro.Cvv(card.cvv)
        cardContent.cvv!!.cvvStatus = when (card.cvv) {
            "000" -> CvvStatus.UNREADABLE
            "" -> CvvStatus.NO_EXISTS
            else -> CvvStatus.EXISTS
        }
    }

    // The typed expiry is passed through unchanged, unlike the chip and stripe paths, which
    // rewrite it.
    cardContent.expirationDate = card.aplicationExpirationData
    cardContent.panMasked.value = card.panMasked
    cardContent.brand = product.cardBrand
    cardContent.authentication = "online"

    CLog.e("CardContent ok")

    return cardContent
}

/**
 * Builds the cancellation for an earlier transaction, identified by
 * transactionResponse.transactionId. The card type and brand come from that response. The card
 * content is rebuilt from the current card read and encrypted the same way as in a transaction.
 * keyId and resultEncrypt are not read.
 */
fun makeCancellationPagseguroObject(context: Context,
                                    initialDataInfo: InitialDataInfo, transactionResponse: TransactionResponse,
                                    userResponse: UserResponse, card: Card,
                                    getTerminalResponse: GetTerminalResponse, resultEncrypt: String,
                                    keyId: String): RequestCancellation {
    // No locale is given, so these formats use the device's default locale, unlike the transaction
    // request, which passes initialDataInfo.language.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd")
    val timeFormat = SimpleDateFormat("HH:mm:ss")
    dateFormat.timeZone = initialDataInfo.timeZone
    timeFormat.timeZone = initialDataInfo.timeZone
    val date = Date()
    val requestCancellation = RequestCancellation()

    // As in the transaction request, the counter is incremented before getCount is read into count
    // below.
    GWXmlUtil.incrementCountRequest(context)
    // The first two Receipt flags are both false for a cancellation.
    requestCancellation.receipt = Request.Receipt(false, false, initialDataInfo.isNeedReceipt)

    val cardContent = CardContentPagSeguro()
    cardContent.brand = transactionResponse.cardBrand

    requestCancellation.codBranch = userResponse.codBranch
    requestCancellation.card.type = transactionResponse.cardType
    requestCancellation.count = GWXmlUtil.getCount(context)
    requestCancellation.language = initialDataInfo.language.toString().substring(0..1)
    requestCancellation.modelOfTerminal.value = getTerminalResponse.modelOfTerminal
    requestCancellation.firmware = getTerminalResponse.firmWare
    requestCancellation.libraryVersion = getTerminalResponse.libraryVersion
    requestCancellation.terminalMaker = getTerminalResponse.makerTerminal
    requestCancellation.tid = transactionResponse.transactionId
    requestCancellation.logicalNumber = userResponse.terminalLogicalNumber

    // Chip and stripe cards get the same masked track 2 and the same "MM/YY" expiry rewrite. Any
    // other card gets only its raw expiry.
    when (card) {
        is CardChip -> {
            CLog.e("Cancellation cardChip")
            cardContent.track2 = CardContentPagSeguro.Track2().apply {
                encrypted = card.isPanEncrypted
            }

            cardContent.track2?.value = card.stripeTwo.formatStripePagSeguro()
            cardContent.expirationDate = card.aplicationExpirationData.substring(0..3)
            cardContent.expirationDate = cardContent.expirationDate!!.substring(0..1) + "/" + card.aplicationExpirationData.substring(2..3)
            cardContent.expirationDate =
                    "${cardContent.expirationDate!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]}/${cardContent.expirationDate!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]}"
        }

        is CardStripe -> {
            CLog.e("Cancellation CardStripe")
            cardContent.track2 = CardContentPagSeguro.Track2().apply {
                encrypted = card.isPanEncrypted
            }

            cardContent.track2?.value = card.stripeTwo.formatStripePagSeguro()
            cardContent.expirationDate = card.aplicationExpirationData.substring(0..3)
            cardContent.expirationDate = cardContent.expirationDate!!.substring(0..1) + "/" + card.aplicationExpirationData.substring(2..3)
            cardContent.expirationDate =
                    "${cardContent.expirationDate!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]}/${cardContent.expirationDate!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]}"
        }

        else -> {
            CLog.e("Cancellation Typed")
            cardContent.expirationDate = card.aplicationExpirationData
        }
    }

    cardContent.brand = transactionResponse.cardBrand
    // Assigns a fresh PanMasked before its value is set, so panMasked never keeps an object
    // created earlier.
    cardContent.panMasked = CardContentPagSeguro.PanMasked()
    cardContent.panMasked.value = card.panMasked
    requestCancellation.dateTime = dateFormat.format(date) + "T" + timeFormat.format(date)
    // Encryption runs last, after every field above is set, so any field assigned after this line
    // would not reach the encrypted content.
    requestCancellation.card.content = GWXmlUtil.encryptXml(context, GWXmlUtil.toXML(cardContent)!!.replace("</cardContent>", "").replace("<cardContent>", ""))

    return requestCancellation
}


/**
 * Builds chip content from the go-on-chip response. Track 2 is always marked unencrypted, and the
 * CVV is always null. The AID and application name are read from the EMV TLV data. Tags 9F12, 50
 * and 4F are removed from the forwarded TLV when the request TLV did not contain them.
 */
@Throws(TransactionException::class)
fun makeChipContent(context: Context, goOnChipResponse: GoOnChipResponse, card: Card, goOnChipInfo: GoOnChipInfo,
                    product: Product, keyId: String, resultEncrypt: String): CardContentPagSeguro {
    CLog.e("makeChipContent")
    val cardContent = CardContentPagSeguro()

    cardContent.brand = product.cardBrand
    cardContent.track2 = CardContentPagSeguro.Track2().apply {
        encrypted = false
    }

    cardContent.track2?.value = card.stripeTwo.formatStripePagSeguro()
    cardContent.cardHolderName = card.cardHolderName.trim { it <= ' ' }
    cardContent.expirationDate = card.aplicationExpirationData.substring(0..3)
    cardContent.expirationDate = cardContent.expirationDate?.substring(0..1) + "/" + card.aplicationExpirationData.substring(2..3)
    cardContent.expirationDate =
            "${cardContent.expirationDate?.split("/".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()?.get(1) ?: ""}/${cardContent.expirationDate?.split("/".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()?.get(0) ?: ""}"
    cardContent.panMasked.value = card.panMasked
    cardContent.panSequenceNumber = (card as CardChip).panSequenceNumber
    cardContent.pin = goOnChipResponse.pinCripted
    cardContent.cvv = null
    // Authentication follows the chip result: "online" only when isPinOnline is set, otherwise
    // "offline".
    cardContent.authentication = if (goOnChipResponse.isPinOnline) "online" else "offline"
    cardContent.ksn = goOnChipResponse.keySerialNumber

    // These three values are read before the removals below, so the AID and application name
    // remain available even when their tags are later stripped from tlvData.
    val tag9F12 = CTLV().getValueTLVByTag(goOnChipResponse.tlvData, "9F12")
    val tag50 = CTLV().getValueTLVByTag(goOnChipResponse.tlvData, "50")
    val tag4f = CTLV().getValueTLVByTag(goOnChipResponse.tlvData, "4F")

    // drop tags from the response that were not part of the request
    if (!CTLV().hasTag(goOnChipInfo.tlvData, "9F12")) {
        // The removal overwrites goOnChipResponse.tlvData itself, so the caller's response object
        // also loses the tag.
        goOnChipResponse.tlvData = CTLV().removeTag(goOnChipResponse.tlvData, "9F12")
    }
    if (!CTLV().hasTag(goOnChipInfo.tlvData, "50")) {
        goOnChipResponse.tlvData = CTLV().removeTag(goOnChipResponse.tlvData, "50")
    }
    if (!CTLV().hasTag(goOnChipInfo.tlvData, "4F")) {
        goOnChipResponse.tlvData = CTLV().removeTag(goOnChipResponse.tlvData, "4F")
    }

    // The AID is null when tag 4F is absent from the response.
    cardContent.aid = tag4f

    // 9F12 is used when present and its value decodes to ASCII only. Otherwise tag 50 is
    // used, and if that is absent the !! below throws.
    var applicationName = tag50
    if (tag9F12 != null) {
        if (tag9F12.toASCII().matches("\\A\\p{ASCII}*\\z".toRegex())) {
            applicationName = tag9F12
        }
    }

    cardContent.applicationName = applicationName!!.toASCII()
    // Assigned after the removals, so the content carries only the filtered TLV string.
    cardContent.tlv = goOnChipResponse.tlvData

    CLog.e("CardContent ok")

    return cardContent
}

// Replaces the middle digits of the PAN with zeros and the start of the discretionary data with 'F'
fun String.formatStripePagSeguro(): String {
    // Input must contain "="; otherwise splitPanExp[1] throws. The part before "=" must have at
    // least 10 characters, keeping the first 6 and the last 4.
    val splitPanExp = split("=").toTypedArray()
    val panMiddle = splitPanExp[0].substring(6, splitPanExp[0].length - 4)
    val quantZeros = "0".repeat(panMiddle.length)
    val splitPan = arrayOf(splitPanExp[0].substring(0, 6), splitPanExp[0].substring(splitPanExp[0].length - 4))

    // Traced with "4111111111111111=2512101123456789012": the PAN becomes "4111110000001111", and
    // the 19 characters after "=" become 16 'F's plus the remaining "012". If the part after "="
    // has 16 characters or fewer, it becomes exactly 16 'F's.
    return (splitPan[0] + quantZeros + splitPan[1] + "=" + "F".repeat(16) + (if (splitPanExp[1].length <= 16) "" else splitPanExp[1].substring(16)))
}


/**
 * Builds the confirmation sent after the host replies. It reuses the tid from transactionResponse
 * and encrypts a CardContentConfirmation as the card content. Unlike the transaction and
 * cancellation requests, it does not touch the request counter.
 */
fun makeConfirmationTransactionObject(context: Context, product: Product, initialDataInfo: InitialDataInfo, transactionResponse: TransactionResponse,
                                      userResponse: UserResponse, card: Card,
                                      deniedByCard: Boolean,
                                      getDataCardResponse: GetDataCardResponse,
                                      finishChipResponse: FinishChipResponse?,
                                      getTerminalResponse: GetTerminalResponse,
                                      transactionDataInfo: TransactionDataInfo): RequestConfirmation =
        RequestConfirmation().apply {
            // Formatted in initialDataInfo.timeZone, as in the transaction request.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            dateFormat.timeZone = initialDataInfo.timeZone
            timeFormat.timeZone = initialDataInfo.timeZone
            val date = Date()

            codBranch = userResponse.codBranch
            language = initialDataInfo.language.toString().substring(0..1)
            tid = transactionResponse.transactionId
            logicalNumber = userResponse.terminalLogicalNumber

            // Only chip cards can be reported as "deniedByCard". Stripe and typed cards are always
            // "approved", whatever deniedByCard holds.
            statusTransaction = if (card is CardStripe || card is CardTyped || !deniedByCard) "approved" else "deniedByCard"
            // Any card that is neither CardChip nor CardStripe is labelled "typed".
            cardType = if (card is CardChip) "chip" else if (card is CardStripe) "stripe" else "typed"
            amount = if (transactionDataInfo.doubleValue.toString().endsWith(".0")) transactionDataInfo.doubleValue.toString() + "0" else transactionDataInfo.doubleValue.toString()
            libraryVersion = getTerminalResponse.libraryVersion
            dateTime = dateFormat.format(date) + "T" + timeFormat.format(date)
            splitMode = transactionDataInfo.splitMode

            // Only a GoOnChipResponse takes the chip path. Typed responses fall into the stripe
            // object built from card.
            cardRequest = when (getDataCardResponse) {
                is GoOnChipResponse -> {
                    GWXmlUtil.makeChipTransactionObject().apply {
                        content =
                                makeConfirmationChipContent(context, card, product, finishChipResponse)
                    }
                }
                else -> GWXmlUtil.makeStripeTransactionObject(card).apply {
                    content =
                            makeConfirmationStripeContent(context, card, product)
                }
            }
        }

/**
 * Chip confirmation content: the PAN (encrypted value preferred), brand, "MM/YY" expiry, PAN
 * sequence number and the EMV data from the finish-chip step, with tag 9F5B added when needed.
 */
private fun makeConfirmationChipContent(applicationContext: Context, card: Card, product: Product,
                                        finishChipResponse: FinishChipResponse?): String = with(CardContentConfirmation()) {
    Log.e("CONFIRMATION", "makeConfirmationChipContent")
    pan = Pan().apply {
        // Falls back to the plain PAN when panEncrypted is null, while encrypted still reports
        // card.isPanEncrypted.
        value = card.panEncrypted ?: card.pan
        length = card.lengthPan
        encrypted = card.isPanEncrypted
    }

    brand = product.cardBrand
    tlv2 = finishChipResponse?.emvData
    finishChipResponse?.tag9f5b.apply {
        if (!this.isNullOrBlank()) {
            if (!this@with.tlv2.hasTag("9F5B"))
                // Appends 9F5B with a one-byte hex length taken from the hex string: "0102030405"
                // is 5 bytes, giving "9F5B050102030405". The whole TLV string is then uppercased.
                // This happens only when tag9f5b is not blank and tlv2 does not already contain
                // the tag.
                this@with.tlv2 = (this@with.tlv2 + "9F5B" + (this.length / 2).toString(16).padStart(2, '0') + this).uppercase()
        }
    }
    expirationDate = card.aplicationExpirationData.substring(0..3)
    expirationDate = expirationDate!!.substring(0..1) + "/" + card.aplicationExpirationData.substring(2..3)
    expirationDate = "${expirationDate!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]}/${
        expirationDate!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
    }"
    panSequenceNumber = (card as CardChip).panSequenceNumber

    // The return inside apply exits makeConfirmationChipContent with the encrypted string, which
    // is also logged under "CONFIRMATION".
    GWXmlUtil.encryptXml(applicationContext,
            GWXmlUtil.toXML(this)!!.replace("</cardContent>", "")
                    .replace("<cardContent>", "")).also {
        Log.e("CONFIRMATION", it)
    }.apply {
        return this
    }
}

/**
 * Same as the chip confirmation without the EMV data, the 9F5B handling or the PAN sequence
 * number. The card is not cast, so typed cards also pass through here.
 */
private fun makeConfirmationStripeContent(applicationContext: Context, card: Card, product: Product): String = with(CardContentConfirmation()) {
    pan = Pan().apply {
        value = card.panEncrypted ?: card.pan
        length = card.lengthPan
        encrypted = card.isPanEncrypted
    }

    brand = product.cardBrand
    expirationDate = card.aplicationExpirationData.substring(0..3)
    expirationDate = expirationDate!!.substring(0..1) + "/" + card.aplicationExpirationData.substring(2..3)
    expirationDate = "${expirationDate!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]}/${
        expirationDate!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
    }"

    GWXmlUtil.encryptXml(applicationContext,
            GWXmlUtil.toXML(this)!!.replace("</cardContent>", "")
                    .replace("<cardContent>", "")).apply {
        return this
    }
}


/**
 * Returns the product list held in the loaded table as is.
 */
fun convertToProducts(responseTableLoad: ResponseTableLoad): List<Product> = responseTableLoad.productLoad.products

// Walks a hex TLV string looking for the given tag
fun String.hasTag(tag: String): Boolean {
    // posInicial is an index into the hex string, so two characters make one byte. An empty string
    // never enters the loop and returns false.
    var posInicial = 0
    var lenght = 0
    while (posInicial < length) {
        var tipo = substring(posInicial, posInicial + 2)
        // A two-byte tag is assumed when the first hex digit is odd and the second is exactly "F":
        // "9F12" and "5F24" read four characters, while "50" reads two. The comparison is
        // case-sensitive, so lowercase "f" is not recognized.
        val ehByteAdicional = (tipo.substring(0, 1).toInt(16) % 2 != 0) && (tipo.substring(1, 2) == "F")
        if (ehByteAdicional) {
            tipo = substring(posInicial, posInicial + 4)
        }
        val tamanhoTag = if (ehByteAdicional) 4 else 2
        // The length is always read as a single byte and doubled into hex characters: "03" gives
        // 6. Input that ends mid-element throws StringIndexOutOfBoundsException.
        lenght = substring(posInicial + tamanhoTag, posInicial + tamanhoTag + 2).toLong(16).toInt() * 2
        if (tag == tipo) {
            break
        }
        posInicial += tamanhoTag + 2 + lenght
    }
    // Returns true only when the loop broke on a match. Walking past the last element leaves
    // posInicial at or beyond length, for example "5003414243" searched for "4F" ends at 10 and
    // returns false.
    return posInicial < length
}
