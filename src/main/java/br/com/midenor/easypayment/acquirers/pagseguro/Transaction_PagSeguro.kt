/*
 * Runs one card payment through a pinpad terminal and a gateway for chip, magnetic-stripe and
 * typed cards. Each entry point stores the card in the shared card field. It then reaches
 * start(GetDataCardResponse?), after GoOnChip for chips or after the stripe prompts and optional
 * PIN for stripes. That path encrypts the card on the terminal and sends the card data to the
 * gateway. It then runs FinishChip and sends a confirmation. Finally it stores the transaction and
 * receipts, removes a chip card, closes communication and reports success to main.callback. Steps
 * pass results forward through callbacks and share state such as messageResponse, getDataCardInfo,
 * receipts and deniedByCard, and other exceptions are wrapped into a step-specific
 * ServiceErrorEnum code.
 */
package br.com.midenor.easypayment.acquirers.pagseguro

import android.os.AsyncTask

import br.com.midenor.easypayment.R
import br.com.midenor.easypayment.acquirers.BaseTransaction
import br.com.midenor.easypayment.acquirers.TransactionOptions
import br.com.midenor.easypayment.data.DAO.establishment.EstablishmentSource
import br.com.midenor.easypayment.data.DAO.reprint.ReprintSource
import br.com.midenor.easypayment.data.DAO.transaction.TransactionSource
import br.com.midenor.easypayment.data.DAO.user.UserSource
import br.com.midenor.easypayment.data.domain.request.GetDataCardInfo
import br.com.midenor.easypayment.data.domain.request.GetPinInfo
import br.com.midenor.easypayment.data.domain.request.GoOnChipInfo
import br.com.midenor.easypayment.data.domain.request.Request
import br.com.midenor.easypayment.data.domain.response.Response
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse
import br.com.midenor.easypayment.data.domain.response.server.TypedResponse
import br.com.midenor.easypayment.data.domain.response.terminal.CardChip
import br.com.midenor.easypayment.data.domain.response.terminal.CardStripe
import br.com.midenor.easypayment.data.domain.response.terminal.CardTyped
import br.com.midenor.easypayment.data.domain.response.terminal.FinishChipResponse
import br.com.midenor.easypayment.data.domain.response.terminal.GetDataCardResponse
import br.com.midenor.easypayment.data.domain.response.terminal.GoOnChipResponse
import br.com.midenor.easypayment.data.gateway.GateWayXml
import br.com.midenor.easypayment.enummeration.BcCommands
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum
import br.com.midenor.easypayment.enummeration.TypeOfServiceGateway
import br.com.midenor.easypayment.enummeration.TypeOfTransactionEnum
import br.com.midenor.easypayment.enummeration.UserInteractionEnum
import br.com.midenor.easypayment.error.TransactionException
import br.com.midenor.easypayment.functions.communication.Communicate
import br.com.midenor.easypayment.functions.pinpad.PinPadFunctions
import br.com.midenor.easypayment.util.CHash
import br.com.midenor.easypayment.util.CLog
import br.com.midenor.easypayment.util.CString
import br.com.midenor.easypayment.util.GWXmlUtil
import br.com.midenor.easypayment.util.MonetaryConversionUtil

import java.math.BigDecimal
import java.util.concurrent.ExecutionException

/**
 * Extends BaseTransaction and uses state this class does not declare, such as card, product,
 * communicate, pinPadFunctions, main and context, across every step; the three start overloads
 * taking a card are the entry points, one per card type.
 */
class Transaction_PagSeguro

/*  |||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||  */

/*                                       CONSTRUCTOR                                                 */

/*  ___________________________________________________________________________  */
(transactionOptions: TransactionOptions) : BaseTransaction(transactionOptions) {


    /*  |||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||  */

/*                                       START TRANSACTION EVENTS                                    */

/*  ___________________________________________________________________________  */

    @Throws(TransactionException::class)
    override fun start(cardChip: CardChip, fallback: Boolean) {
        CLog.e("start chip")

        // Set before goOnChip because validateProductWithTransactionData reads card.pan for the
        // product's card-range check.
        card = cardChip

        // The fallback flag blocks a second fallback: when GoOnChip reports FALLBACK_ERROR on a
        // call that is already a fallback, the error goes to testTerminalResponse instead of
        // callbackFallback. The lambda runs only after the status and card-decision checks in
        // goOnChip.
        goOnChip(fallback){
            start(it)
        }

    }

    @Throws(TransactionException::class)
    override fun start(cardStripe: CardStripe) {
        CLog.e("start stripe")

        // Set before stripeRead, which casts card to CardStripe for the digit, CVV and PIN steps.
        card = cardStripe

        // stripeRead gives the terminal's PIN response when a PIN was collected, otherwise an
        // empty GetDataCardResponse.
        start(stripeRead())
    }

    @Throws(TransactionException::class)
    override fun start(cardTyped: CardTyped) {
        CLog.e("start typed")
        card = cardTyped

        // A typed card has no terminal read, so a fresh TypedResponse is passed on;
        // getDataCardInfo is not set anywhere on this path.
        start(TypedResponse())
    }

    // Shared tail for all three card types. cardResponse must be non-null, since it is
    // dereferenced with !! before the gateway call and is then passed to sendConfirmation.
    fun start(cardResponse: GetDataCardResponse?) {

        CLog.e("start cardResponse")

        // Send message to UI
        sendUserFeedBack(UserInteractionEnum.SHOW_MESSAGE, context.getString(R.string.processing))

        // Send message to PinPad
        showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0)

        // Each step runs inside the callback of the previous one, so when encryption fails and
        // ENCRYPT_ERROR goes to the callback, nothing after it runs.
        encryptCard { responseTransaction, keyId ->

            sendCardData(cardResponse!!, responseTransaction, keyId) { cardContentPagSeguro, response ->

                // Send message to PinPad
                showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0)

                // For a chip card this sends FinishChip with the gateway result and may set
                // deniedByCard; for other cards it returns null, or throws on a missing or
                // NOT_FINISHED response.
                val finishChipResponse = finishChip(response)

                // Must follow finishChip because sendConfirmation reads deniedByCard, which
                // finishChip sets when the card or host declines after the gateway replied.
                sendConfirmation(response!!, cardResponse, finishChipResponse)

                // Send message to PinPad
                showTerminalMessage(response.getMsgDisplay())

                // Reached only when sendConfirmation returned without throwing on a gateway error
                // or a card decline.
                main.addError(TransactionException(ServiceErrorEnum.NO_ERROR))

                saveTransactionData(pinPadFunctions, communicate!!, cardContentPagSeguro, response)

                // Only chip cards get the remove-card command.
                if (card is CardChip)
                    removeCard()

                finishCommunication()

                // Send message to UI
                if(main.callback != null)
                    main.callback.onSuccess()
                // Cleared after the success report, so any later code on this object finds no
                // callback.
                main.callback = null
            }
        }
    }

    /* #-# ENCRYPT #-# */
    @Throws(TransactionException::class)
    fun encryptCard(function: (String, String) -> Unit) {
        CLog.e("encryptCard")

        // The terminal encrypts the card with the amount and product. Both its answer and the key
        // id must be non-null for the flow to go on.
        pinPadFunctions.encryptCard(card, transactionDataInfo.ammount,
                product, getTerminalResponse, communicate!!){
            responseTransaction, keyId ->

            if (responseTransaction != null && keyId != null){
                CLog.e("encryptCard success")
                function(responseTransaction, keyId)
            }
            else {
                CLog.e("encryptCard fail")
                // On failure the chain stops here. function is not called, and the error is handed
                // to the callback instead of being thrown.
                main.callback.onFail(TransactionException(ServiceErrorEnum.ENCRYPT_ERROR))
            }
        }
    }

    /* #-# STRIPE #-# */
    @Throws(TransactionException::class)
    fun stripeRead(): GetDataCardResponse {

        // Assigned once below, either with the terminal's PIN response or with an empty
        // GetDataCardResponse.
        val getPinResponse: GetDataCardResponse

        // The credit, debit and other branches run the same prompts in the same order: last four
        // digits, then CVV, then the card's PIN flag. The credit digit prompt alone passes null as
        // a second argument.
        if (product.getType() == TypeOfTransactionEnum.CREDIT)
        {
            // Verifica se é necessário solicitar ultimos 4 digitos do cartão
            if (product.isStripeRequestLastDigits) {
                // Send message to UI
                val panLastDigitsRequest = requestUserInterator(UserInteractionEnum.CARD_NUMBER_CONFIRMATION, null) as String

                // Check the typed digits against the card
                if(!(card as CardStripe).isValidateCard(panLastDigitsRequest))
                    // A mismatch between the typed digits and the card goes to
                    // testTerminalResponse as INVALID_CARD_NUMBER before any CVV prompt.
                    testTerminalResponse(ServiceErrorEnum.INVALID_CARD_NUMBER)
            }

            // Verifica se é necessário solicitar CVV
            if (product.isStripeRequestCvv) {
                // Send message to UI
                val cvvValue = requestUserInterator(UserInteractionEnum.CVV_REQUESTED, product.isAllowNullCvv) as String

                // Searching for cancel
                if (cvvValue == "cancel")
                    // The literal "cancel" returned by the prompt is treated as a user cancel.
                    testTerminalResponse(ServiceErrorEnum.USER_CANCEL)

                if (!product.isAllowNullCvv)
                    // When a CVV is mandatory, both an empty entry and "000" are refused. With
                    // isAllowNullCvv set, any value, including an empty one, is stored on the
                    // card.
                    if (cvvValue == "" || cvvValue == "000")
                        testTerminalResponse(ServiceErrorEnum.CVV_PERMISSION)

                (card as CardStripe).setCvv(cvvValue)
            }

            // Verifica se o cartão pediu senha
            if (product.isStripeRequestPin)
                (card as CardStripe).setNeedPin()

        }
        else if (product.getType() == TypeOfTransactionEnum.DEBIT)
        {
            // check if is necessary to request last four digits
            if (product.isStripeRequestLastDigits) {
                // Send message to UI
                val panLastDigitsRequest = requestUserInterator(UserInteractionEnum.CARD_NUMBER_CONFIRMATION) as String

                // Check the typed digits against the card
                if(!(card as CardStripe).isValidateCard(panLastDigitsRequest))
                    testTerminalResponse(ServiceErrorEnum.INVALID_CARD_NUMBER)
            }

            // Check if cvv needs to be set
            if (product.isStripeRequestCvv) {
                // Send message to UI
                val cvvValue = requestUserInterator(UserInteractionEnum.CVV_REQUESTED, product.isAllowNullCvv) as String

                // Searching for cancel
                if (cvvValue == "cancel")
                    testTerminalResponse(ServiceErrorEnum.USER_CANCEL)

                if (!product.isAllowNullCvv)
                    if (cvvValue == "" || cvvValue == "000")
                        testTerminalResponse(ServiceErrorEnum.CVV_PERMISSION)

                (card as CardStripe).setCvv(cvvValue)
            }

            // Verifica se o cartão pediu senha
            if (product.isStripeRequestPin)
                (card as CardStripe).setNeedPin()

        }
        else {


            // Verifica se é necessário solicitar ultimos 4 digitos do cartão
            if (product.isStripeRequestLastDigits) {
                // Send message to UI
                val panLastDigitsRequest = requestUserInterator(UserInteractionEnum.CARD_NUMBER_CONFIRMATION) as String

                // Check the typed digits against the card
                if(!(card as CardStripe).isValidateCard(panLastDigitsRequest))
                    testTerminalResponse(ServiceErrorEnum.INVALID_CARD_NUMBER)
            }

            // Check if cvv needs to be set
            if (product.isStripeRequestCvv) {
                // Send message to UI
                val cvvValue = requestUserInterator(UserInteractionEnum.CVV_REQUESTED, product.isAllowNullCvv) as String

                // Searching for cancel
                if (cvvValue == "cancel")
                    testTerminalResponse(ServiceErrorEnum.USER_CANCEL)

                if (!product.isAllowNullCvv)
                    if (cvvValue == "" || cvvValue == "000")
                        // In this branch the CVV error is thrown directly instead of being handed
                        // to testTerminalResponse, as the credit and debit branches do.
                        throw TransactionException(ServiceErrorEnum.CVV_PERMISSION)

                (card as CardStripe).setCvv(cvvValue)
            }

            // Verifica se o cartão pediu senha
            if (product.isStripeRequestPin)
                (card as CardStripe).setNeedPin()
        }


        // needPinStripe outranks the card's flag. ALWAYS asks for a PIN on any stripe card, NEVER
        // skips it even when needPin() is true, and any other value follows needPin(). Example:
        // needPin() true with NEVER gives an empty response, while needPin() false with ALWAYS
        // still calls getPin.
        if (((card as CardStripe).needPin() && product.pagSeguroData.needPinStripe !== PinStripe.NEVER)
                ||
                product.pagSeguroData.needPinStripe === PinStripe.ALWAYS
        )
        {
            getPinResponse = getPin(card as CardStripe)
        }
        else {
            // Without a PIN the caller still gets a non-null response, which start dereferences
            // with !!.
            getPinResponse = GetDataCardResponse()
        }

        return getPinResponse
    }

    // #-# PINPAD #-# //
    @Throws(TransactionException::class)
    private fun getPin(card: CardStripe): GetDataCardResponse {

        // TransactionExceptions from validation or the terminal pass through unchanged. Any other
        // failure, such as a bad cast or a communication error, is wrapped as GET_PIN.
        try {

            // Validate product and terminal request
            validateProductWithTransactionData()

            // Prepare GetPin message
            val getPinObject: GetDataCardInfo?
            getPinObject =
                if (hasProduct())
                    // With a product, the GetPin data is built from product settings; without one
                    // it is built from initialDataInfo.acquire and the transaction data.
                    main.getProductGetPin(card, transactionDataInfo, product)
                else
                    main.getDefaultGetPin(initialDataInfo.acquire, card, transactionDataInfo)

            // Kept in shared state because sendCardData later passes getDataCardInfo into the
            // gateway request.
            getDataCardInfo = getPinObject

            // The GetPin message is built twice, once for this log line and once for sending.
            CLog.w("\tGetPin message sent to terminal: "
                    + pinPadFunctions.getPin(getDataCardInfo as GetPinInfo))

            messageResponse = communicate!!.sendAndWaitAnswer(pinPadFunctions.getPin(getDataCardInfo as GetPinInfo), BcCommands.PP_GET_PIN)
            CLog.w("\tGetPin message response from terminal: " + messageResponse)

            // The reply's terminal status is tested before its PIN data is parsed.
            testTerminalResponse(pinPadFunctions.convertTerminalResponse(messageResponse))

            return pinPadFunctions.getPinResponse(messageResponse)

        } catch (e: Exception) {
            if (e is TransactionException)
                throw e
            else
                throw TransactionException(ServiceErrorEnum.GET_PIN)
        }
        finally {
            CLog.emptyLine()
        }
    }

    // Any exception from transactionDataInfo.hasProduct() counts as no product, so callers build
    // their messages from the acquirer defaults instead of failing.
    private fun hasProduct(): Boolean {

        return try {

            transactionDataInfo.hasProduct()

        } catch (e: Exception) {
            false
        }

    }

    // Runs before both GetPin and GoOnChip. It checks the amount, instalments, card range and
    // instalment amount against the product, and hands each failure to testTerminalResponse with
    // its own code.
    @Throws(TransactionException::class)
    private fun validateProductWithTransactionData() {
        // compareTo compares by value and ignores scale, so 10.50 against a minimum of 10.5 counts
        // as equal, not below.
        val ammount = BigDecimal(MonetaryConversionUtil.convertToDoubleAmmount(transactionDataInfo.ammount))
        // Both bounds are inclusive: an amount equal to amountRangeMin or to amountRangeMax
        // passes.
        if (ammount.compareTo(product.amountRangeMin) < 0)
            testTerminalResponse(ServiceErrorEnum.INVALID_AMOUNT)

        if (ammount.compareTo(product.amountRangeMax) > 0)
            testTerminalResponse(ServiceErrorEnum.INVALID_AMOUNT)

        // Instalments are checked only when the product sets a maximum above zero.
        // product.instalments wins over the transaction's instalment string when set.
        if (product.instalmentsRangeMax > 0) {
            // Example: product.instalments "" with instalmentsString "3" parses as 3, which passes
            // a 1..6 range. Non-numeric text throws NumberFormatException, which the caller wraps
            // as GET_PIN or GO_ON_CHIP_ERROR.
            val instalment = Integer.parseInt(product.instalments.takeUnless { it.isNullOrEmpty() } ?: transactionDataInfo.instalmentsString)
            if (instalment > product.instalmentsRangeMax)
                testTerminalResponse(ServiceErrorEnum.INVALID_INSTALMENTS)

            if (instalment < product.instalmentsRangeMin)
                testTerminalResponse(ServiceErrorEnum.INVALID_INSTALMENTS)

        }

        // The PAN is trimmed of spaces and control characters at both ends before the product's
        // card-range check.
        if (!product.isInRange(card.pan.trim { it <= ' ' })) {
            testTerminalResponse(ServiceErrorEnum.INVALID_MODE)
        }

        if (!product.isInInstalmentAmount(transactionDataInfo.ammount)) {
            testTerminalResponse(ServiceErrorEnum.INVALID_INSTALMENTS_RANGE)
        }
    }

    // Validates the sale and sends GoOnChip to the terminal. It then either starts a fallback or
    // hands the parsed response to function after the status and card-decision checks.
    @Throws(TransactionException::class)
    fun  goOnChip(isFallback: Boolean, function: (GetDataCardResponse?) -> Unit) {

        CLog.e("goOnChip")

        try {
            // The timer check runs before any UI message or terminal command.
            cTimer.verify()
            CLog.newMethod()

            // Send message to UI
            sendUserFeedBack(UserInteractionEnum.INSERT_PASSWORD)

            // Validate product and terminal request
            validateProductWithTransactionData()

            // Prepare GoOnChip message
            val goOnChipObject: GetDataCardInfo?
            goOnChipObject =
                if (hasProduct())
                    main.getProductGoOnChip(transactionDataInfo, product)
                else
                    main.getDefaultGoOnChip(initialDataInfo.acquire, transactionDataInfo)


            getDataCardInfo = goOnChipObject

            CLog.w("\tGoOnChip message sent to terminal: "
                    + pinPadFunctions.goOnChip(getDataCardInfo as GoOnChipInfo))

            messageResponse = communicate!!.sendAndWaitAnswer(pinPadFunctions.goOnChip(getDataCardInfo as GoOnChipInfo), BcCommands.PP_GO_ON_CHIP)
            // A null terminal answer fails at !! here, and the catch turns it into
            // GO_ON_CHIP_ERROR.
            val errorResponse = pinPadFunctions.convertTerminalResponse(messageResponse!!)
            CLog.w("\tGoOnChip message response from terminal: " + errorResponse)


            // A fallback needs all three: the terminal asked for it, this is not already a
            // fallback, and the product allows stripe or typed entry. The card is then removed and
            // callbackFallback(true) is called without calling function, so the chip path ends
            // here.
            if (errorResponse == ServiceErrorEnum.FALLBACK_ERROR && !isFallback && (product.fallbackStripe || product.fallbackTyped)) {
                removeCard()
                callbackFallback(true)
                return
            }


            testTerminalResponse(errorResponse)

            //This object will be passed on if no error occurs

            val goOnChipResponse = pinPadFunctions.goOnChipResponse(messageResponse)

            // If transaction fail
            if (goOnChipResponse.decisionEnum == GoOnChipResponse.CardDecision.TRASACTION_FAIL)
                // A TRASACTION_FAIL decision from the card maps to DENIED_BY_CARD.
                testTerminalResponse(ServiceErrorEnum.DENIED_BY_CARD)

            // Called inside this try, so the whole rest of the chip flow runs here too, and its
            // non-TransactionException failures also become GO_ON_CHIP_ERROR.
            function(goOnChipResponse)

        } catch (e: Exception) {
            if (e is TransactionException)
                throw e
            else
                throw TransactionException(ServiceErrorEnum.GO_ON_CHIP_ERROR)

        } finally {
             CLog.emptyLine()

        }

    }



    /* #-# SEND #-#*/
    @Throws(TransactionException::class)
    fun sendCardData(getDataCardResponse: GetDataCardResponse, responseEncrypt: String,
                     keyId: String, function: (CardContentPagSeguro, TransactionResponse?) -> Unit){

        // The gateway call runs inside makeTransactionObject's callback. So function, and with it
        // the rest of the flow, executes within this try, and its exceptions are wrapped as
        // SEND_TRANSACTION unless they are TransactionExceptions.
        try {
            CLog.e("send card")
            super.sendCardData(getDataCardResponse)

            // The masked PAN starts as the full PAN. saveTransactionData later stores only a hash
            // of getPanMasked().
            card.setPanMasked(card.getPan())

            val responseUser = UserSource(context).getUserResponse()


            val gateWayXml = GateWayXml(context, initialDataInfo)
            gateWayXml.setClass(Request.RequestTransaction::class.java)
            makeTransactionObject(context, initialDataInfo, transactionDataInfo, responseUser, card, getDataCardResponse, getTerminalResponse,
                    product, getDataCardInfo, keyId, responseEncrypt){
                request, cardContentPagSeguro ->

                gateWayXml.setRequest(request)

                gateWayXml.setTag(TypeOfServiceGateway.SEND_RECEIVE)
                // get() blocks this thread until the AsyncTask finishes, so the call is
                // synchronous even though it runs on the thread pool. Interrupts and execution
                // failures are wrapped as SEND_TRANSACTION.
                gateWayXml.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get() // GateWayXml

                // A result of any other type raises ClassCastException, which is wrapped as
                // SEND_TRANSACTION.
                val transactionResponseGroup = gateWayXml.getObject() as Response.ResponseTransaction


                if (initialDataInfo.isNeedReceipt)
                    // receipts is filled only when initialDataInfo.isNeedReceipt is set.
                    // saveTransactionData reads it under the same flag.
                    receipts = transactionResponseGroup.receipts


                // The gateway reply is converted to a TransactionResponse and passed on together
                // with the card content built for the request.
                function(cardContentPagSeguro, GWXmlUtil.convertToTransactionResponse(context, transactionResponseGroup))
            }


        } catch (e: Exception) {
            e.printStackTrace()
            if (e is TransactionException)
                throw e
            else
                throw TransactionException(ServiceErrorEnum.SEND_TRANSACTION)

        } finally {
            CLog.emptyLine()


        }

    }

    /* #-# SEND CONFIRMATION #-#*/
    @Throws(ExecutionException::class, InterruptedException::class, TransactionException::class)
    override fun sendConfirmation(transactionResponse: TransactionResponse,
                         dataCardResponse: GetDataCardResponse, finishChipResponse: FinishChipResponse?) {
        super.sendConfirmation(transactionResponse, dataCardResponse, finishChipResponse)

        val userResponse = UserSource(context).getUserResponse()

        val gateWayXml = GateWayXml(context, initialDataInfo)

        // deniedByCard, set by finishChip on a card or host decline, is part of the confirmation
        // request.
        gateWayXml.setRequest(makeConfirmationTransactionObject(context, product, initialDataInfo, transactionResponse,
                userResponse, card, deniedByCard, dataCardResponse, finishChipResponse, getTerminalResponse, transactionDataInfo))

        gateWayXml.setTag(TypeOfServiceGateway.SEND_RECEIVE)
        gateWayXml.setClass(Request.RequestConfirmation::class.java)
        // Blocks on the AsyncTask as sendCardData does. Here ExecutionException and
        // InterruptedException propagate as declared instead of being wrapped.
        gateWayXml.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get() // GateWayXml

        val confirmationResponseGroup = gateWayXml.getObject() as br.com.midenor.easypayment.data.domain.response.Response
        val errorResponse = GWXmlUtil.convertGateWayResponse(confirmationResponseGroup)

        // The gateway error code is tested together with the display lines from the confirmation
        // reply.
        testGateWayTableResponse(errorResponse, confirmationResponseGroup.display.lines)

        if (deniedByCard)
            // A decline reported by finishChip is raised only after the confirmation has been
            // sent.
            testGateWayTableResponse(ServiceErrorEnum.DENIED_BY_CARD)

    }

    /* #-# FINISH CHIP #-#*/
    @Throws(TransactionException::class)
    override fun finishChip(transactionResponse: TransactionResponse?): FinishChipResponse? {

        var msgDisplay: String?
        try {
            super.finishChip(transactionResponse)

            // Only chip cards talk to the terminal here. The stripe and typed branch just checks
            // the gateway result.
            if (card is CardChip) {
                CLog.e("CardChip finish")

                if (transactionResponse != null) {
                    CLog.e("transactionResponse != null")
                    val finishChipInfoObject = main.getFinishChip(transactionResponse)
                    CLog.w("\tFinishChip message sent to terminal: "
                            + pinPadFunctions.finishChip(finishChipInfoObject, product))

                    // FinishChip goes to the terminal before the status check, so the terminal
                    // receives it even when the transaction is NOT_FINISHED.
                    messageResponse = communicate!!.sendAndWaitAnswer(pinPadFunctions.finishChip(finishChipInfoObject, product), BcCommands.PP_FINISH_CHIP)
                    CLog.w("\tFinishChip message response from terminal: " + messageResponse)


                    // transactionDenied throws on every path, so the return null after it is never
                    // reached.
                    if (transactionResponse.status === TransactionResponse.TransactionStatus.NOT_FINISHED) {
                        CLog.e("TransactionStatus.NOT_FINISHED")
                        transactionDenied(transactionResponse)
                        return null
                    } else {
                        //This object will be returned if no error occurs
                        val errorResponse = pinPadFunctions.convertTerminalResponse(messageResponse)
                        testTerminalResponse(errorResponse)

                        val finishResponse = pinPadFunctions.getFinishChipResponseCode(messageResponse)
                        CLog.w("\tCodigo de retorno do finishchip = $finishResponse")
                        // Return code "1" is shown as DENIED_BY_CARD and "2" as DENIED_BY_HOST.
                        // Both set deniedByCard, which sendConfirmation raises after confirming,
                        // and any other code leaves it unchanged.
                        if (finishResponse == "1") {
                            CLog.e("DENIED_BY_CARD")
                            msgDisplay = ServiceErrorEnum.DENIED_BY_CARD.toString()
                            showTerminalMessage(msgDisplay!!, 1500)
                            deniedByCard = true
                        } else if (finishResponse  == "2") {
                            CLog.e("DENIED_BY_HOST")
                            msgDisplay = ServiceErrorEnum.DENIED_BY_HOST.toString()
                            showTerminalMessage(msgDisplay!!, 1500)
                            deniedByCard = true
                        }

                        // The parsed response is returned even after a decline, so
                        // sendConfirmation can include it.
                        return pinPadFunctions.getFinishChipResponse(messageResponse)
                    }

                } else {
                    CLog.e("transactionResponse == null")
                    // Without a gateway result, the terminal still gets a FinishChip built from
                    // null before the transaction is denied.
                    val finishChipInfoObject = main.getFinishChip(null)

                    messageResponse = communicate!!.sendAndWaitAnswer(pinPadFunctions.finishChip(finishChipInfoObject, product), BcCommands.PP_FINISH_CHIP)

                    transactionDenied(null)
                    return null
                }
            } else {

                // A null response and a NOT_FINISHED response both throw through
                // transactionDenied. Any other status returns null as the finish-chip result.
                if (transactionResponse == null)
                    transactionDenied(null)
                else if (transactionResponse.status === TransactionResponse.TransactionStatus.NOT_FINISHED) {
                    transactionDenied(transactionResponse)
                }

                return null
            }

        } catch (e: Exception) {
            CLog.e("FinishChip Exception")
            // Other exceptions, such as parsing or communication failures, become
            // TRANSACTION_ERROR.
            if (e is TransactionException)
                throw e
            else
                throw TransactionException(ServiceErrorEnum.TRANSACTION_ERROR)

        }

    }

    @Throws(TransactionException::class)
    fun saveTransactionData(pinPadFunctions: PinPadFunctions,
                            communicate: Communicate<*, *>, cardContentPagSeguro: CardContentPagSeguro, transactionResponse: TransactionResponse) {

        // Fills the gateway response with sale, card and product data, hands it to main and stores
        // it, and saves receipts when they are needed. Failures other than TransactionException
        // become SAVE_TRANSACTION_ERROR.
        try {

            CLog.e("saveTransaction")
            super.saveTransactionData(pinPadFunctions, communicate, transactionResponse)

            transactionResponse.acquirer = product.acquirer
            transactionResponse.status = TransactionResponse.TransactionStatus.FINISHED
            transactionResponse.setInstalmentsEnum(transactionDataInfo.instalmentsString.toString())
            transactionResponse.typeOfTransactionEnum = product.getType()
            transactionResponse.setAmmount(transactionDataInfo.getDoubleValue())
            transactionResponse.aid = cardContentPagSeguro.aid
            transactionResponse.applicationName = cardContentPagSeguro.applicationName
            // The cryptogram is a fixed text, not a value taken from the card content.
            transactionResponse.cryptogram = "XXX"
            transactionResponse.modeOfEncryptPan = product.encryptModePan
            // "emv" for chip, "stripe" for stripe, and "typed" for any other card type.
            transactionResponse.cardType =
                    if (card is CardChip) "emv" else if (card is CardStripe) "stripe" else "typed"

            // These encryption and instalment fields are copied only when a product is present.
            // Otherwise they keep whatever the response already held.
            if (hasProduct()){
                // An empty or unset instalments value is stored as 0, and "3" is stored as 3.
                // Non-numeric text ends as SAVE_TRANSACTION_ERROR.
                transactionResponse.instalments = if (product.instalments.isNullOrEmpty()) 0 else product.instalments.toInt()
                transactionResponse.modeOfEncrypt = product.encryptModePan
                transactionResponse.indexOfCipher = product.indexOfCipher
                transactionResponse.isNeedEncryptPan = product.isNeedEncriptPan
                transactionResponse.workingKey = product.workingKeyPan
            }

            val user = UserSource(context).getUserResponse()

            // Only a hash of the masked PAN, combined with the terminal logical number, is stored.
            transactionResponse.panMasked = (CHash.hashPan(card.getPanMasked(), user.getTerminalLogicalNumber())).toString()


            val transactionSource = TransactionSource(context)

            // main gets the response before the receipts and the database write, so it still holds
            // it if storage then fails.
            main.setTransactionResponse(transactionResponse)

            if (initialDataInfo.isNeedReceipt) //Caso o host retorne o receipt
            {


                // receipts!! makes a missing host receipt end as SAVE_TRANSACTION_ERROR. main gets
                // the receipts as returned by replaceElements with the response, establishment and
                // user, while ReprintSource saves the receipts field.
                main.setReceipts(replaceElements(receipts!!, transactionResponse, EstablishmentSource(context).load(), user))

                ReprintSource(context).saveReceiptTransaction(receipts)
            }

            transactionSource.open()
            // close runs in finally, so the source is closed whether or not the insert throws.
            try {
                transactionSource.saveNewTransaction(transactionResponse)
                CLog.w("\tNew transaction stored with success")
            } finally {
                transactionSource.close()
            }


        } catch (e: Exception) {
            if (e is TransactionException)
                throw e
            else
                throw TransactionException(ServiceErrorEnum.SAVE_TRANSACTION_ERROR)
        } finally {
            CLog.emptyLine()
        }

    }

    // Throws TRANSACTION_ERROR on every path. Without a display message, the generic rejection
    // text is shown for 2000 and the exception carries no text. With one, that message is shown, a
    // chip card is removed, and the message is attached to the exception.
    @Throws(TransactionException::class)
    protected fun transactionDenied(transactionResponse: TransactionResponse?) {
        if (transactionResponse == null || transactionResponse.msgDisplay == null) {
            showTerminalMessage(context.getString(R.string.transaction_rejected), 2000)
            throw TransactionException(ServiceErrorEnum.TRANSACTION_ERROR)
        } else {
            showTerminalMessage(transactionResponse.msgDisplay)
            if (card is CardChip)
                removeCard()

            throw TransactionException(ServiceErrorEnum.TRANSACTION_ERROR, transactionResponse.msgDisplay)
        }
    }

    @Throws(TransactionException::class)
    override fun removeCard() {
        super.removeCard()
        try {
            // A TransactionException from the remove command is printed and dropped, so a failed
            // removal does not abort the caller; other exception types still propagate.
            communicate!!.sendAndWaitAnswer(pinPadFunctions.removeCard(), BcCommands.PP_REMOVE_CARD)
        } catch (e: TransactionException) {
            e.printStackTrace()
        }

    }

}
