/*
 * Runs one card payment for the default acquirer, from reading the card to storing the record.
 * Chip, stripe and typed cards each enter through their own start overload, and all three end in
 * start(GetDataCardResponse). That method sends the card data to the gateway, finishes the chip,
 * sends the confirmation, saves the result and reports success through main's callback. Chip and
 * stripe cards first pass through getInstallments, which may ask the user for an instalment plan
 * and rewrite product and the amount before the terminal is asked for chip data or a PIN. The
 * steps share inherited state (card, product, transactionDataInfo, getDataCardInfo,
 * messageResponse, receipts, deniedByCard), so each step relies on the earlier ones having set it.
 * In most steps, failures that are not already a TransactionException are rethrown as one with an
 * error code for that step.
 */
package br.com.midenor.easypayment.acquirers.default_

import android.os.AsyncTask
import android.util.Log

import br.com.midenor.easypayment.R
import br.com.midenor.easypayment.acquirers.BaseTransaction
import br.com.midenor.easypayment.acquirers.TransactionOptions
import br.com.midenor.easypayment.data.DAO.reprint.ReprintSource
import br.com.midenor.easypayment.data.DAO.transaction.TransactionSource
import br.com.midenor.easypayment.data.DAO.user.UserSource
import br.com.midenor.easypayment.data.domain.request.FinishChipInfo
import br.com.midenor.easypayment.data.domain.request.GetPinInfo
import br.com.midenor.easypayment.data.domain.request.GoOnChipInfo
import br.com.midenor.easypayment.data.domain.request.InterestInstallment
import br.com.midenor.easypayment.data.domain.request.Request
import br.com.midenor.easypayment.data.domain.request.formatDouble
import br.com.midenor.easypayment.data.domain.request.toInterestInstallment
import br.com.midenor.easypayment.data.domain.request.toRound2Spaces
import br.com.midenor.easypayment.data.domain.response.server.Product
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse
import br.com.midenor.easypayment.data.domain.response.server.TypedResponse
import br.com.midenor.easypayment.data.domain.response.terminal.Card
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

class Transaction_Default
/**
 * This class is responsible for compose all transaction data as product and make the transaction.
 */
(transactionOptions: TransactionOptions) : BaseTransaction(transactionOptions) {

    // Chip entry point. fallback tells goOnChip whether this read is already a fallback attempt,
    // so a stripe or typed fallback is offered at most once. The flow goes on to
    // start(GetDataCardResponse) only if goOnChip reaches its callback.
    override fun start(cardChip: CardChip, fallback: Boolean) {
        CLog.e("start chip")
        card = cardChip

        // ammount is parsed as a Long, so it must be a plain digit string; a null value throws
        // before any prompt is shown.
        getInstallments(product, card, transactionDataInfo.ammount!!.toLong()){prod,amount->
            product=prod
            // Writes the amount chosen by getInstallments back as a string, so PIN validation, the
            // gateway request and the saved record all see the adjusted total.
            transactionDataInfo.ammount=amount.toString()
            goOnChip(fallback, function = { goOnChipResponse -> start(goOnChipResponse) })
        }
    }
    // Calls function once with the product and the amount to charge, or throws before calling it.
    // The user is prompted only when the product's minimum instalment count is above 1.
    private fun getInstallments(product:Product,card: Card,amount:Long,function: (Product,Long)->Unit){

            // When the minimum instalment count is 1 or less, no prompt is shown and the amount
            // passes through unchanged.
            if (product.instalmentRange.range.min!!.toInt() > 1) {

                if ((product.plans != null) && (product.plans.size > 0)) {
                    // With plans present, the user picks one of the plans, which are built against
                    // the amount in the decimal form that formatDouble gives it.
                    val interestInstallment = requestUserInterator(UserInteractionEnum.SELECT_INTEREST_INSTALLMENT, product.plans.toInterestInstallment(amount.toString().formatDouble().toDouble())) as InterestInstallment

                    // The chosen plan's total replaces the amount in cents: for example, a rounded
                    // string 123.45 loses its dot and becomes 12345.
                    val value = interestInstallment.amount!!.toRound2Spaces().replace(".", "").toLong()
                    product.setInstalments(interestInstallment.installment.toString())

                    function(product,value)

                } else {
                    // Without plans, the user enters a count, and each instalment is the decimal
                    // amount divided by that count. For example, if formatDouble yields 300.00 and
                    // the user picks 3, each instalment is 100.0, which must lie between
                    // comparableStart and comparableEnd.
                    val instalment = (requestUserInterator(UserInteractionEnum.SELECT_INSTALLMENT, product.instalmentRange) as String).toInt()
                    val instalmentValue = amount.toString().formatDouble().toDouble() / instalment

                    if (BigDecimal(instalmentValue).compareTo(BigDecimal(product.amountInstallmentRange.range!!.comparableStart)) < 0) {
                        throw TransactionException(ServiceErrorEnum.INVALID_INSTALMENTS)
                    }
                    if (BigDecimal(instalmentValue).compareTo(BigDecimal(product.amountInstallmentRange.range!!.comparableEnd)) > 0) {
                        throw TransactionException(ServiceErrorEnum.INVALID_INSTALMENTS)
                    }

                    product.setInstalments(instalment.toString())

                    // In this branch only the instalment count is recorded; the amount passed on
                    // is the original one.
                    function(product,amount)
                }
            } else {
                function(product,amount)
            }


    }

    // Stripe entry point: after the instalment step, stripeRead gathers the confirmation digits,
    // CVV and PIN, and its result goes straight into the common completion path.
    override fun start(cardStripe: CardStripe) {
        Log.e("DEFAULT", "start")
        card = cardStripe

        getInstallments(product, card, transactionDataInfo.ammount!!.toLong()){prod,amount->
            product=prod
            transactionDataInfo.ammount=amount.toString()

            val goOnChipResponse = stripeRead()

            start(goOnChipResponse)
        }

    }


    // Typed cards skip both the instalment prompts and any terminal read; an empty TypedResponse
    // is passed as the card response.
    override fun start(cardTyped: CardTyped) {
        Log.e("DEFAULT", "start")
        card = cardTyped
        start(TypedResponse())

    }

    // Common completion path. The order of steps matters: finishChip needs the gateway answer,
    // sendConfirmation needs finishChip's result and the deniedByCard flag it sets, and saving
    // happens only after the confirmation has been checked.
    fun start(cardResponse: GetDataCardResponse?) {

        Log.e("DEFAULT", "start cardResponse")

        sendUserFeedBack(UserInteractionEnum.SHOW_MESSAGE, context.getString(R.string.processing))
        showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0)
        // cardResponse is required; a null value throws here, before anything is sent to the
        // gateway.
        val transactionResponse = sendCardData(cardResponse!!)

        showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0)
        // finishChip returns normally only for a non-null transactionResponse, because every path
        // with a null response ends in transactionDenied, which always throws. This is what makes
        // the !! on the next line hold.
        val finishChipResponse = finishChip(transactionResponse)

        sendConfirmation(transactionResponse!!, cardResponse, finishChipResponse)
        showTerminalMessage(transactionResponse.msgDisplay!!)
        main.addError(TransactionException(ServiceErrorEnum.NO_ERROR))
        saveTransactionData(pinPadFunctions, communicate!!, transactionResponse)

        if (card is CardChip) {
            removeCard()
        }

        finishCommunication()

        // The callback is cleared after it fires, so a later completion cannot trigger onSuccess a
        // second time.
        main.callback?.onSuccess()
        main.callback = null

    }

    // Applies the product's stripe rules for the transaction type: optional confirmation of the
    // card digits, an optional CVV and an optional PIN requirement. It then returns either the PIN
    // response or an empty GetDataCardResponse. The CardStripe casts mean it can only be used
    // while card holds a stripe card, as start(CardStripe) ensures.
    @Throws(TransactionException::class)
    fun stripeRead(): GetDataCardResponse {

        val getPinResponse: GetDataCardResponse

        if(product.getType()==TypeOfTransactionEnum.CREDIT){
            if (product.isStripeRequestLastDigits) {
                // The credit branch passes an explicit null as the interaction argument; the debit
                // and other branches use the one-argument form.
                val panDigits = requestUserInterator(UserInteractionEnum.CARD_NUMBER_CONFIRMATION, null) as String

                if(!(card as CardStripe).isValidateCard(panDigits)){
                    testTerminalResponse(ServiceErrorEnum.INVALID_CARD_NUMBER)
                }
            }

            if (product.isStripeRequestCvv) {
                val cvv = requestUserInterator(UserInteractionEnum.CVV_REQUESTED, product.isAllowNullCvv) as String
                // A literal "cancel" reply from the interactor counts as the user cancelling.
                if (cvv == "cancel") {
                    testTerminalResponse(ServiceErrorEnum.USER_CANCEL)
                }
                // An empty CVV or "000" is refused only when the product forbids a null CVV. For
                // example, "000" with isAllowNullCvv false gives CVV_PERMISSION, while with it
                // true the value is stored as is.
                if (!product.isAllowNullCvv && (cvv == "" || cvv == "000")) {
                    testTerminalResponse(ServiceErrorEnum.CVV_PERMISSION)
                }
                (card as CardStripe).setCvv(cvv)
            }


            if (product.isStripeRequestPin) {
                (card as CardStripe).setNeedPin()
            }

        }else if(product.getType()==TypeOfTransactionEnum.DEBIT){
            if (product.isStripeRequestLastDigits) {
                val panDigits = requestUserInterator(UserInteractionEnum.CARD_NUMBER_CONFIRMATION) as String

                if(!(card as CardStripe).isValidateCard(panDigits)){
                    testTerminalResponse(ServiceErrorEnum.INVALID_CARD_NUMBER)
                }
            }

            if (product.isStripeRequestCvv) {
                val cvv = requestUserInterator(UserInteractionEnum.CVV_REQUESTED, product.isAllowNullCvv) as String
                if (cvv == "cancel") {
                    testTerminalResponse(ServiceErrorEnum.USER_CANCEL)
                }
                if (!product.isAllowNullCvv && (cvv == "" || cvv == "000")) {
                    testTerminalResponse(ServiceErrorEnum.CVV_PERMISSION)
                }
                (card as CardStripe).setCvv(cvv)
            }

            if (product.isStripeRequestPin) {
                (card as CardStripe).setNeedPin()
            }

        }else{
            if (product.isStripeRequestLastDigits) {
                val panDigits = requestUserInterator(UserInteractionEnum.CARD_NUMBER_CONFIRMATION) as String

                if(!(card as CardStripe).isValidateCard(panDigits)){
                    testTerminalResponse(ServiceErrorEnum.INVALID_CARD_NUMBER)
                }
            }

            if (product.isStripeRequestCvv) {
                val cvv = requestUserInterator(UserInteractionEnum.CVV_REQUESTED, product.isAllowNullCvv) as String
                if (cvv == "cancel") {
                    testTerminalResponse(ServiceErrorEnum.USER_CANCEL)
                }
                if (!product.isAllowNullCvv && (cvv == "" || cvv == "000")) {
                    // In this branch the CVV refusal is thrown directly, instead of going through
                    // testTerminalResponse as in the credit and debit branches.
                    throw TransactionException(ServiceErrorEnum.CVV_PERMISSION)
                }
                (card as CardStripe).setCvv(cvv)
            }

            if (product.isStripeRequestPin) {
                (card as CardStripe).setNeedPin()
            }
        }




        // get pin
        if ((card as CardStripe).needPin()) {
            // A PIN is read only when the card reports needing one, for example after setNeedPin
            // above. Otherwise the gateway receives an empty card response.
            getPinResponse = getPin(card as CardStripe)
        }else{
            getPinResponse = GetDataCardResponse()
        }

        return getPinResponse
    }

    // Validates the transaction, builds GetPinInfo, sends PP_GET_PIN to the pin pad and parses the
    // reply. Any failure that is not a TransactionException becomes GET_PIN.
    @Throws(TransactionException::class)
    private fun getPin(card: CardStripe): GetDataCardResponse {

        try {

            // Validation runs before any terminal command, so a bad amount, instalment count or
            // PAN is reported without prompting for a PIN.
            validateProductWithTransactionData()
            //verify the data about product


            getDataCardInfo = if (hasProduct()) {
                // The PIN request comes from the product when hasProduct is true, and otherwise
                // from the acquirer's default parameters.
                main.getProductGetPin(card, transactionDataInfo, product)
            } else {
                main.getDefaultGetPin(initialDataInfo.acquire, card, transactionDataInfo)
            }

            // The GetPin message is built once for this log line and built again for sending.
            CLog.w("\tGetPin message sent to terminal: " + pinPadFunctions.getPin(getDataCardInfo as GetPinInfo))

            messageResponse = communicate!!.sendAndWaitAnswer(
                    pinPadFunctions.getPin(getDataCardInfo as GetPinInfo),
                    BcCommands.PP_GET_PIN)

            CLog.w("\tGetPin message response from terminal: " + messageResponse)
            testTerminalResponse(pinPadFunctions.convertTerminalResponse(messageResponse!!))

            return pinPadFunctions.getPinResponse(messageResponse)

        } catch (e: Exception) {
            if (e is TransactionException) {
                throw e
            } else {
                throw TransactionException(ServiceErrorEnum.GET_PIN)
            }
        } finally {
            CLog.emptyLine()
        }
    }

    // Any exception, including a null transactionDataInfo, is read as false. Callers then fall
    // back to main's default builders and skip product-only steps such as PAN encryption and
    // copying the cipher settings.
    private fun hasProduct(): Boolean {
        var hasProduct = false
        try {
            hasProduct = transactionDataInfo!!.hasProduct()
        } catch (e: Exception) {

        }

        return hasProduct
    }

    @Throws(TransactionException::class)
    private fun validateProductWithTransactionData() {
        // The amount is converted to a decimal and compared with the product's bounds; a value
        // equal to either bound passes.
        if (BigDecimal(MonetaryConversionUtil.convertToDoubleAmmount(transactionDataInfo!!.ammount)).compareTo(product.amountRangeMin) < 0) {
            testTerminalResponse(ServiceErrorEnum.INVALID_AMOUNT)
        }

        if (BigDecimal(MonetaryConversionUtil.convertToDoubleAmmount(transactionDataInfo!!.ammount)).compareTo(product.amountRangeMax) > 0) {
            testTerminalResponse(ServiceErrorEnum.INVALID_AMOUNT)
        }

        // The instalment count is checked only when the product sets a maximum above 0. The count
        // set by getInstallments takes precedence over the one in transactionDataInfo.
        if (product.instalmentsRangeMax > 0) {
            val installments = if (!product.instalments.isNullOrEmpty())
                product.instalments
            else
                transactionDataInfo!!.instalmentsString

            // parseInt throws NumberFormatException on an empty or non-numeric count; getPin and
            // goOnChip rethrow that as GET_PIN or GO_ON_CHIP_ERROR.
            if (Integer.parseInt(installments) > product.instalmentsRangeMax) {
                testTerminalResponse(ServiceErrorEnum.INVALID_INSTALMENTS)
            }
            if (Integer.parseInt(installments) < product.instalmentsRangeMin) {
                testTerminalResponse(ServiceErrorEnum.INVALID_INSTALMENTS)
            }
        }

        // The trimmed PAN must fall inside the product's card range, and otherwise the mode is
        // reported as invalid.
        if (!product.isInRange(card.pan.trim()))
            testTerminalResponse(ServiceErrorEnum.INVALID_MODE)

        if (!product.isInInstalmentAmount(transactionDataInfo!!.ammount))
            testTerminalResponse(ServiceErrorEnum.INVALID_INSTALMENTS_RANGE)


    }

    // Checks the timer, validates the transaction, sends PP_GO_ON_CHIP, and then either triggers a
    // fallback or passes the parsed chip response to function.
    @Throws(TransactionException::class)
    fun goOnChip(isFallback: Boolean, function: (GetDataCardResponse) -> Unit) {

        CLog.e("goOnChip")

        try {
            cTimer.verify()

            CLog.newMethod()
            sendUserFeedBack(UserInteractionEnum.INSERT_PASSWORD)

            validateProductWithTransactionData()


            getDataCardInfo = if (hasProduct()) {
                main.getProductGoOnChip(transactionDataInfo, product)
            } else {
                main.getDefaultGoOnChip(initialDataInfo.acquire, transactionDataInfo)
            }

            CLog.w("\tGoOnChip message sent to terminal: " + pinPadFunctions.goOnChip(getDataCardInfo as GoOnChipInfo))

            messageResponse = communicate!!.sendAndWaitAnswer(
                    pinPadFunctions.goOnChip(getDataCardInfo as GoOnChipInfo),
                    BcCommands.PP_GO_ON_CHIP)

            val terminalResponse = pinPadFunctions.convertTerminalResponse(messageResponse!!)
            CLog.w("\tGoOnChip message response from terminal: " + terminalResponse)


            // A fallback is offered only when the terminal reports FALLBACK_ERROR, this is not
            // already a fallback attempt, and the product accepts stripe or typed fallback. In
            // every other case the terminal response is checked normally.
            if (terminalResponse == ServiceErrorEnum.FALLBACK_ERROR && !isFallback && (product.fallbackStripe || product.fallbackTyped)) {
                removeCard()
                // Returning here skips function, so the completion path does not run;
                // callbackFallback(true) takes over with the card already removed.
                callbackFallback.invoke(true); return
            } else {
                testTerminalResponse(terminalResponse)
            }


            val goOnChipResponse = pinPadFunctions.goOnChipResponse(messageResponse)

            // A card decision of TRASACTION_FAIL is reported as DENIED_BY_CARD before the flow
            // continues.
            if (goOnChipResponse!!.decisionEnum === GoOnChipResponse.CardDecision.TRASACTION_FAIL) {
                testTerminalResponse(ServiceErrorEnum.DENIED_BY_CARD)
            }

            // function runs inside this try block. Anything it throws that is not a
            // TransactionException, including failures later in the completion path, comes out as
            // GO_ON_CHIP_ERROR.
            function(goOnChipResponse)
        } catch (e: Exception) {
            if (e is TransactionException) {
                throw e
            } else {
                throw TransactionException(ServiceErrorEnum.GO_ON_CHIP_ERROR)
            }
        } finally {
            CLog.emptyLine()
        }

    }


    // Optionally encrypts the PAN on the pin pad, builds the transaction request and sends it to
    // the gateway synchronously. It stores the receipts when they are needed and returns the
    // converted response. Non-TransactionException failures become SEND_TRANSACTION.
    @Throws(TransactionException::class)
    override fun sendCardData(dataCardResponse: GetDataCardResponse): TransactionResponse? {

        try {
            super.sendCardData(dataCardResponse)

            //PAN encrypted
            if (hasProduct() && product.isNeedEncriptPan) {

                CLog.wtf("teste  sub(0,7): " + card!!.pan!!.substring(0,6))

                CLog.e("\t Encrypt Buffer request sent")

                // The pin pad encrypts the PAN digits after the first six, padded on the right
                // with F to 16 characters. A 16-digit PAN, for example, sends 10 digits followed
                // by FFFFFF.
                val result = communicate!!.sendAndWaitAnswer(
                        pinPadFunctions.encryptBuffer(
                                product.encryptModePanConverted,
                                product.indexOfCipher,
                                product.workingKeyPan,
                                CString.paddingRight(card!!.pan!!.substring(6), 16, "F")), BcCommands.PP_ENCRYPT_BUFFER)

                CLog.e("\t Encrypt Buffer response: " + result!!)

                testTerminalResponse(pinPadFunctions.convertTerminalResponse(result))

                val cryptogram = pinPadFunctions.getCryptogram(result)

                CLog.e("\tCryptogram: " + cryptogram!!)

                // The stored encrypted PAN keeps the first six clear digits followed by the
                // cryptogram.
                card!!.setPanEncrypted(card!!.pan!!.substring(0,6) + cryptogram)

                if (card !is CardTyped) {
                    // Track two is rebuilt as the first six characters before '=', then the
                    // cryptogram, then '=' and the text after it. There must be text after '=';
                    // otherwise the index fails and the generic catch reports SEND_TRANSACTION.
                    card!!.setStripeTwo(card!!.stripeTwo!!.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].substring(0,6) + cryptogram + "=" + card!!.stripeTwo!!.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1])
                }
                card!!.setPanEncrypted(true)
            }

            card!!.setPanMasked(card!!.pan)


            val user = UserSource(context).userResponse

            val gateWayXml = GateWayXml(context, initialDataInfo)
            gateWayXml.setClass(Request.RequestTransaction::class.java)
            gateWayXml.setRequest(GWXmlUtil.makeTransactionObject(context, initialDataInfo, transactionDataInfo, user,card!!,dataCardResponse,getTerminalResponse,product,getDataCardInfo))
            gateWayXml.setTag(TypeOfServiceGateway.SEND_RECEIVE)
            // get() blocks the calling thread until the AsyncTask finishes, so the response object
            // is ready on the next line.
            gateWayXml.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get()

            val response = gateWayXml.getObject() as br.com.midenor.easypayment.data.domain.response.Response.ResponseTransaction

            // Receipts are kept only when the initial data asks for them; saveTransactionData
            // reads them under the same flag.
            if (initialDataInfo.isNeedReceipt) {
                receipts = response.receipts
            }

            return GWXmlUtil.convertToTransactionResponse(context, response)

        } catch (e: TransactionException) {
            e.printStackTrace()
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            throw TransactionException(ServiceErrorEnum.SEND_TRANSACTION)
        } finally {
            CLog.emptyLine()
        }
    }


    // Sends the confirmation, including deniedByCard and the finishChip result, then checks the
    // gateway's reply. A card denial is raised only after the gateway's own answer has been
    // checked.
    @Throws(ExecutionException::class, InterruptedException::class, TransactionException::class)
    override fun sendConfirmation(transactionResponse: TransactionResponse, dataCardResponse: GetDataCardResponse, finishChipResponse: FinishChipResponse?) {
        super.sendConfirmation(transactionResponse, dataCardResponse, finishChipResponse)
        val user = UserSource(context).userResponse

        val gateWayXml = GateWayXml(context, initialDataInfo)
        gateWayXml.setRequest(GWXmlUtil.makeConfirmationTransactionObject(context,product,initialDataInfo,transactionResponse,user,card, deniedByCard, dataCardResponse,finishChipResponse, getTerminalResponse,transactionDataInfo))
        gateWayXml.setTag(TypeOfServiceGateway.SEND_RECEIVE)
        gateWayXml.setClass(Request.RequestConfirmation::class.java)
        gateWayXml.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get()

        val response = gateWayXml.getObject() as br.com.midenor.easypayment.data.domain.response.Response

        val error = GWXmlUtil.convertGateWayResponse(response)
        // The error code converted from the gateway reply is checked together with the gateway's
        // display lines.
        testGateWayTableResponse(error, response.display.lines)

        if (deniedByCard)
            testGateWayTableResponse(ServiceErrorEnum.DENIED_BY_CARD)

    }

    // For chip cards, sends PP_FINISH_CHIP and returns the parsed result. For other cards there is
    // no terminal step, and null is returned when the response is finished. Failures that are not
    // a TransactionException become TRANSACTION_ERROR.
    @Throws(TransactionException::class)
    override fun finishChip(transactionResponse: TransactionResponse?): FinishChipResponse? {

        try {
            var finishChip: FinishChipInfo? = null
            super.finishChip(transactionResponse)

            if (card is CardChip) {


                if (transactionResponse != null) {
                    finishChip = main.getFinishChip(transactionResponse)

                    CLog.w("\tFinishChip message sent to terminal: " + pinPadFunctions.finishChip(finishChip, product))


                    // The finish command goes to the chip before the status check, so the chip is
                    // finished even when the host reports NOT_FINISHED.
                    messageResponse = communicate!!.sendAndWaitAnswer(pinPadFunctions.finishChip(finishChip, product), BcCommands.PP_FINISH_CHIP)

                    CLog.w("\tFinishChip message response from terminal: " + messageResponse)


                    if (transactionResponse.status === TransactionResponse.TransactionStatus.NOT_FINISHED) {
                        transactionDenied(transactionResponse)
                        return null
                    }

                    testTerminalResponse(pinPadFunctions.convertTerminalResponse(messageResponse!!))

                    val codeTerminalResponse = pinPadFunctions.getFinishChipResponseCode(messageResponse!!)

                    CLog.w("\tCodigo de retorno do finishchip = " + codeTerminalResponse)

                    // Return code "1" shows the card denial and "2" the host denial, each for 1500
                    // ms. Both set deniedByCard, which sendConfirmation reports and then checks.
                    if (codeTerminalResponse == "1") {
                        showTerminalMessage(ServiceErrorEnum.DENIED_BY_CARD.toString(), 1500)
                        deniedByCard = true
                    } else if (codeTerminalResponse == "2") {
                        showTerminalMessage(ServiceErrorEnum.DENIED_BY_HOST.toString(), 1500)
                        deniedByCard = true
                    }


                    return pinPadFunctions.getFinishChipResponse(messageResponse)
                } else {
                    // With no host response, the chip is still sent a finish built from null
                    // before the transaction is denied.
                    finishChip = main.getFinishChip(null)
                    messageResponse = communicate!!.sendAndWaitAnswer(pinPadFunctions.finishChip(finishChip, product), BcCommands.PP_FINISH_CHIP)
                    transactionDenied(null)
                    return null
                }
            } else {
                // For stripe and typed cards, a missing or NOT_FINISHED response is denied; a
                // finished one returns null.
                if (transactionResponse == null) {
                    transactionDenied(null)
                } else if (transactionResponse.status == TransactionResponse.TransactionStatus.NOT_FINISHED) {
                    transactionDenied(transactionResponse)
                }
            }

            return null
        } catch (e: Exception) {
            if (e is TransactionException) {
                throw e
            } else {
                throw TransactionException(ServiceErrorEnum.TRANSACTION_ERROR)
            }
        }

    }


    // Fills the gateway response with the acquirer, status, instalments, type, amount and card
    // kind. It hashes the masked PAN, publishes the response and receipts to main, saves the
    // receipts for reprinting when needed, and stores the transaction. Non-TransactionException
    // failures become SAVE_TRANSACTION_ERROR.
    @Throws(TransactionException::class)
    override fun saveTransactionData(pinPadFunctions: PinPadFunctions, communicate: Communicate<*, *>, transactionResponse: TransactionResponse) {
        try {
            Log.e("DEFAULT", "saveTransaction")

            super.saveTransactionData(pinPadFunctions, communicate, transactionResponse)
            transactionResponse.acquirer = product.acquirer
            transactionResponse.status = TransactionResponse.TransactionStatus.FINISHED
            transactionResponse.setInstalmentsEnum(transactionDataInfo.instalmentsString.toString())
            transactionResponse.typeOfTransactionEnum = product.getType()
            transactionResponse.ammount = transactionDataInfo.doubleValue
            // Card kind is stored as "emv" for chip, "stripe" for stripe and "typed" for any other
            // card.
            transactionResponse.cardType = if (card is CardChip) "emv" else if (card is CardStripe) "stripe" else "typed"


            if (hasProduct()) {
                // An empty or unset instalment string is stored as 0.
                transactionResponse.instalments = if (product.instalments.isNullOrEmpty()) 0 else Integer.parseInt(product.instalments)
                transactionResponse.modeOfEncrypt = product.encryptModePan
                transactionResponse.indexOfCipher = product.indexOfCipher
                transactionResponse.isNeedEncryptPan = product.isNeedEncriptPan
                transactionResponse.workingKey = product.workingKeyPan
            }

            val user = UserSource(context).userResponse

            // The masked PAN is stored only after hashing it with the terminal's logical number.
            transactionResponse.panMasked = CHash.hashPan(card!!.panMasked, user.terminalLogicalNumber)!!.toString()

            val transactionSource = TransactionSource(context)

            main.setTransactionResponse(transactionResponse)


            if (initialDataInfo.isNeedReceipt) {
                // Receipt placeholders are filled with the formatted amount and the user data
                // before being handed to main and saved for reprinting.
                main.setReceipts(receipts!!.replaceElements(transactionDataInfo!!.formatedValue, user))
                val reprintSource = ReprintSource(context)
                reprintSource.saveReceiptTransaction(receipts!!)
            }

            // The transaction store is closed in finally, so it is released even when the insert
            // fails.
            transactionSource.open()
            try {
                transactionSource.saveNewTransaction(transactionResponse)
                CLog.w("\tNew transaction stored with success")
            } finally {
                transactionSource.close()
            }

        } catch (e: Exception) {
            if (e is TransactionException) {
                throw e
            } else {
                throw TransactionException(ServiceErrorEnum.SAVE_TRANSACTION_ERROR)
            }
        } finally {
            CLog.emptyLine()
        }
    }

    // Always ends by throwing TRANSACTION_ERROR. Without a host display message it shows a generic
    // rejection for 2000 ms and throws without removing the card.
    @Throws(TransactionException::class)
    protected fun transactionDenied(transactionResponse: TransactionResponse?) {
        if (transactionResponse == null || transactionResponse.msgDisplay == null) {
            showTerminalMessage(context.getString(R.string.transaction_rejected), 2000)
            throw TransactionException(ServiceErrorEnum.TRANSACTION_ERROR)
        } else {
            showTerminalMessage(transactionResponse.msgDisplay!!)
        }

        if (card is CardChip) {
            removeCard()
        }

        // When the host sent a message, it is shown, a chip card is removed, and the message is
        // carried in the exception.
        throw TransactionException(ServiceErrorEnum.TRANSACTION_ERROR, transactionResponse.msgDisplay)
    }

    // Asks the pin pad to remove the card. A TransactionException from that command is only
    // printed, so a failed removal does not replace the error or success already being reported.
    override fun removeCard() {
        super.removeCard()

        try {
            communicate!!.sendAndWaitAnswer(pinPadFunctions.removeCard(), BcCommands.PP_REMOVE_CARD)
        } catch (e: TransactionException) {
            e.printStackTrace()
        }

    }
}
