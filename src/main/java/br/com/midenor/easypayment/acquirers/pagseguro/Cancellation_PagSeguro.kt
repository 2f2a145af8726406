/*
 * Cancels an approved transaction through the XML gateway after first encrypting card data on the
 * pin pad, then records the cancellation on the device. cancel calls encryptCard, which gathers
 * working keys from the stored products, normalizes the amount and hands both to the pin pad; only
 * its success callback runs the send, save, finishCommunication and success steps. The encrypted
 * result and key id are kept in resultEncrypt and keyId, which sendCancellationData reads, so
 * sending must follow a successful encryption. If the pin pad returns no result or no key id, the
 * callback gets ENCRYPT_ERROR and no cancellation is sent.
 */
package br.com.midenor.easypayment.acquirers.pagseguro

import android.os.AsyncTask

import br.com.midenor.easypayment.acquirers.BaseCancellation
import br.com.midenor.easypayment.acquirers.TransactionOptions
import br.com.midenor.easypayment.data.DAO.establishment.EstablishmentSource
import br.com.midenor.easypayment.data.DAO.products.ProductsSourceXml
import br.com.midenor.easypayment.data.DAO.reprint.ReprintSource
import br.com.midenor.easypayment.data.DAO.transaction.TransactionSource
import br.com.midenor.easypayment.data.DAO.user.UserSource
import br.com.midenor.easypayment.data.domain.request.Request
import br.com.midenor.easypayment.data.domain.response.Response
import br.com.midenor.easypayment.data.domain.response.server.CancellationResponse
import br.com.midenor.easypayment.data.domain.response.server.Product
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse
import br.com.midenor.easypayment.data.gateway.GateWayXml
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum as ESE
import br.com.midenor.easypayment.enummeration.TypeOfServiceGateway
import br.com.midenor.easypayment.error.TransactionException
import br.com.midenor.easypayment.util.CLog
import br.com.midenor.easypayment.util.CString
import br.com.midenor.easypayment.util.GWXmlUtil

import java.text.SimpleDateFormat
import java.util.Date

class Cancellation_PagSeguro constructor(transactionOptions: TransactionOptions) :
    BaseCancellation(transactionOptions) {

    /**
     * Set only in encryptCard's success branch; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var resultEncrypt: String
    lateinit var keyId: String

    override fun cancel(transactionResponse: TransactionResponse) {

        // The lambda's arguments are ignored because the same values were already stored in
        // resultEncrypt and keyId.
        encryptCard(transactionResponse) { _, _ ->
            val cancellationResponse = sendCancellationData(transactionResponse)

            showTerminalMessage(CString.centerBcMessage("Transacao", "Cancelada"), 0)

            saveCancelationData(transactionResponse, cancellationResponse)

            finishCommunication()

            main.callback.onSuccess()
            main.callback = null
        }

    }

    private fun saveCancelationData(
        transactionResponse: TransactionResponse,
        cancellationResponse: CancellationResponse?
    ) {
        try {
            // A storage error is logged and reaches the caller as SAVE_TRANSACTION_ERROR.
            super.saveCancelationData(cancellationResponse, transactionResponse)

            val transactionSource = TransactionSource(context)
            transactionSource.open()
            transactionSource.cancelTransaction(transactionResponse.transactionId.toString())
            transactionSource.close()

            if (initialDataInfo.isNeedReceipt) {
                // Receipt placeholders are filled from the whole transaction plus the stored
                // establishment and user data, and receipts itself was set by
                // sendCancellationData.
                main.receipts =
                    receipts.replaceElements(transactionResponse, EstablishmentSource(context).load(), UserSource(context).userResponse)
                val reprintSource = ReprintSource(context)
                reprintSource.saveReceiptCancellation(receipts)
            }

            val dateFormat = SimpleDateFormat("yyyy-MM-dd", initialDataInfo.language)
            val timeFormat = SimpleDateFormat("HH:mm:ss", initialDataInfo.language)
            val date = Date()

            // Device-clock time in date, T, time form; it replaces the dateTime the gateway answer
            // set in sendCancellationData.
            cancellationResponse?.dateOfCancellation = "${dateFormat.format(date)}T${timeFormat.format(date)}"

            main.cancellationResponse = cancellationResponse

            CLog.w("New cancellation stored with success")
        } catch (ex: Exception) {
            ex.printStackTrace()
            throw TransactionException(ESE.SAVE_TRANSACTION_ERROR)
        } finally {
            CLog.emptyLine()
        }
    }

    fun encryptCard(
        transactionResult: TransactionResponse, function: (String, String) -> Unit
    ) {
        CLog.e("encryptCard")

        // This Product carries the cipher index, PAN encryption mode and collected working keys of
        // the original transaction to the pin pad.
        val product = Product()
        product.indexOfCipher = transactionResult.indexOfCipher
        CLog.e("transactionResult.indexOfCipher " + transactionResult.indexOfCipher)
        product.encryptModePan = transactionResult.modeOfEncryptPan
        CLog.e("transactionResult.encryptModePanConverted " + transactionResult.modeOfEncryptPan)

        product.pagSeguroData = PagSeguroData()
        product.pagSeguroData.workingKeys = WorkingKeys()

        val productsSourceXml = ProductsSourceXml(context)
        productsSourceXml.open()
        val products = productsSourceXml.getProducts()
        productsSourceXml.close()

        // Collects the working keys of all stored products without duplicates
        val listWorkingkeys: MutableSet<WorkingKey> = HashSet()
        products.forEach {
            // Products without pagSeguroData are skipped; duplicates are dropped by WorkingKey
            // equality, and HashSet gives the resulting list no fixed order.
            it.pagSeguroData?.let { pagseguroData ->
                pagseguroData.workingKeys.list.forEach { workingKey ->
                    listWorkingkeys.add(workingKey)
                }
            }
        }

        product.pagSeguroData.workingKeys.list = ArrayList(listWorkingkeys)

        // Strips the currency sign, separators and spaces, then left-pads with zeros to 12 digits:
        // "R$ 1.234,56" becomes "123456" and then "000000123456".
        var amount = transactionResult.ammount
        amount = amount.replace("R$", "")
        amount = amount.replace(",", "")
        amount = amount.replace(".", "")
        amount = amount.replace(" ", "")
        amount = CString.paddingLeftZero(amount, 12)

        CLog.e("amount $amount")
        CLog.e("getTerminalResponse$getTerminalResponse")

        // communicate!! throws NullPointerException if communicate is null, before the pin pad is
        // called.
        pinPadFunctions.encryptCard(
            card,
            amount,
            product,
            getTerminalResponse,
            communicate!!
        ) { resultEncrypt: String?, keyId: String? ->
            if (resultEncrypt != null && keyId != null) {
                CLog.e("encryptCard success")

                // Both values are stored before function runs, because sendCancellationData inside
                // it reads the fields, not the lambda's arguments.
                this.resultEncrypt = resultEncrypt
                this.keyId = keyId
                function.invoke(resultEncrypt, keyId)
            } else {
                CLog.e("encryptCard fail")
                // On failure the error goes straight to the callback; nothing is thrown and the
                // callback is not cleared here.
                main.callback.onFail(TransactionException(ESE.ENCRYPT_ERROR))
            }
        }

    }

    @Throws(TransactionException::class)
    override fun sendCancellationData(transactionResponse: TransactionResponse): CancellationResponse? {
        super.sendCancellationData(transactionResponse)
        card.panMasked = card.pan
        val cancellationResponse = CancellationResponse()
        cancellationResponse.ammount = transactionResponse.ammount
        cancellationResponse.transactionId = transactionResponse.transactionId

        try {
            val userSource = UserSource(context)
            val gateWayXml = GateWayXml(context, initialDataInfo)

            // The request carries the pin pad's encrypted result and key id from encryptCard along
            // with the transaction, user, card and terminal data.
            val request = makeCancellationPagseguroObject(
                context,
                initialDataInfo,
                transactionResponse,
                userSource.userResponse,
                card,
                getTerminalResponse,
                resultEncrypt,
                keyId
            )
            CLog.e("\tNew Cancellation")
            gateWayXml.setRequest(request)
            gateWayXml.setTag(TypeOfServiceGateway.SEND_RECEIVE)
            gateWayXml.setClass(Request.RequestCancellation::class.java)
            // get() blocks until the gateway task ends; the answer is then read from
            // gateWayXml.object.
            gateWayXml.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get()

            val response = gateWayXml.`object` as Response
            val eseResponse = GWXmlUtil.convertGateWayResponse(response)
            // An already-cancelled status skips testGateWayTableResponse, so the flow goes on as a
            // successful cancellation; every other status is checked with the display lines.
            if (eseResponse != ESE.TRANSACTION_ALREADY_CANCELED) {
                testGateWayTableResponse(eseResponse, response.display.lines)
            }

            // An answer of any other type makes this cast throw, which the catch turns into
            // SEND_CANCELLATION.
            val responseViewModel = response as Response.ResponseCancellation

            showTerminalMessage(responseViewModel.display.lines)

            cancellationResponse.dateOfCancellation = responseViewModel.dateTime
            if (initialDataInfo.isNeedReceipt) {
                receipts = responseViewModel.receipts
            }
        } catch (ex: Exception) {
            // TransactionExceptions keep their code; a cast or any other failure becomes
            // SEND_CANCELLATION.
            if (ex is TransactionException) {
                throw ex
            } else {
                throw TransactionException(ESE.SEND_CANCELLATION)
            }
        }

        return cancellationResponse
    }
}
