/*
 * Cancels an approved transaction through the XML gateway and then records the cancellation on the
 * device. cancel runs its steps in a fixed order. First, sendCancellationData sends the request
 * and, when receipts are needed, fills the inherited receipts field from the gateway answer. Next
 * a centered message is shown, saveCancelationData marks the local transaction cancelled and
 * stores the receipt, and finishCommunication ends the session. The gateway call is waited on, so
 * cancel blocks its thread, and a TransactionException from the send or save stops the sequence
 * before success is reported.
 */
package br.com.midenor.easypayment.acquirers.default_

import android.os.AsyncTask

import br.com.midenor.easypayment.acquirers.BaseCancellation
import br.com.midenor.easypayment.acquirers.TransactionOptions
import br.com.midenor.easypayment.data.DAO.reprint.ReprintSource
import br.com.midenor.easypayment.data.DAO.transaction.TransactionSource
import br.com.midenor.easypayment.data.DAO.user.UserSource
import br.com.midenor.easypayment.data.domain.request.Request
import br.com.midenor.easypayment.data.domain.response.Response
import br.com.midenor.easypayment.data.domain.response.server.CancellationResponse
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

class Cancellation_Default constructor(transactionOptions: TransactionOptions) :
    BaseCancellation(transactionOptions) {

    override fun cancel(transactionResponse: TransactionResponse) {

        val cancellationResponse = sendCancellationData(transactionResponse)

        showTerminalMessage(CString.centerBcMessage("Transacao", "Cancelada"), 0)

        saveCancelationData(transactionResponse, cancellationResponse)

        finishCommunication()

        // Success is reported only after every step above has returned; the callback is then
        // cleared so this result reaches it once.
        main.callback.onSuccess()
        main.callback = null
    }

    private fun saveCancelationData(
        transactionResponse: TransactionResponse, cancellationResponse: CancellationResponse?
    ) {
        // A storage error reaches the caller as SAVE_TRANSACTION_ERROR, so cancel does not report
        // success.
        try {
            // The base step runs first, so if it throws, the local record is not marked cancelled
            // and nothing is published to main.
            super.saveCancelationData(cancellationResponse, transactionResponse)

            val transactionSource = TransactionSource(context)
            transactionSource.open()
            transactionSource.cancelTransaction(transactionResponse.transactionId.toString())
            transactionSource.close()

            // receipts was filled by sendCancellationData from the gateway answer, so this block
            // relies on that call having run first.
            if (initialDataInfo.isNeedReceipt) {
                main.receipts = receipts.replaceElements(
                    transactionResponse.formatedValue,
                    UserSource(context).userResponse
                )

                val reprintSource = ReprintSource(context)
                reprintSource.saveReceiptCancellation(receipts)
            }

            // The cancellation time comes from the device clock, written as date, a literal T,
            // then time, and replaces the dateTime copied from the gateway answer in
            // sendCancellationData.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", initialDataInfo.language)
            val timeFormat = SimpleDateFormat("HH:mm:ss", initialDataInfo.language)
            val date = Date()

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

    @Throws(TransactionException::class)
    override fun sendCancellationData(transactionResponse: TransactionResponse): CancellationResponse? {
        // The base step runs before anything is built; the response starts with the amount and id
        // of the original transaction, not values from the gateway.
        super.sendCancellationData(transactionResponse)
        val cancellationResponse = CancellationResponse()
        cancellationResponse.ammount = transactionResponse.ammount
        cancellationResponse.transactionId = transactionResponse.transactionId

        try {
            val userSource = UserSource(context)
            val gateWayXml = GateWayXml(context, initialDataInfo)

            CLog.e("\tNew Cancellation")

            gateWayXml.setRequest(GWXmlUtil.makeCancellationObject(
                context, initialDataInfo, transactionResponse, userSource.userResponse, card,
                getTerminalResponse
            ))
            gateWayXml.setTag(TypeOfServiceGateway.SEND_RECEIVE)
            gateWayXml.setClass(Request.RequestCancellation::class.java)
            // get() waits for the background task to finish, so the answer can be read from
            // gateWayXml.object right after.
            gateWayXml.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get()

            val response = gateWayXml.`object` as Response
            val eseResponse = GWXmlUtil.convertGateWayResponse(response)
            // A transaction the gateway reports as already cancelled skips the table check, so
            // repeating a cancellation carries on like a new one; every other status goes through
            // testGateWayTableResponse with the display lines.
            if (eseResponse != ESE.TRANSACTION_ALREADY_CANCELED) {
                testGateWayTableResponse(eseResponse, response.display.lines)
            }

            // If the answer is not a ResponseCancellation, the cast throws and the catch below
            // reports it as SEND_CANCELLATION.
            val responseViewModel = response as Response.ResponseCancellation

            showTerminalMessage(responseViewModel.display.lines)

            cancellationResponse.dateOfCancellation = responseViewModel.dateTime
            if (initialDataInfo.isNeedReceipt) {
                receipts = responseViewModel.receipts
            }
        } catch (ex: Exception) {
            // TransactionExceptions keep their own error code; any other failure, such as a cast
            // error, becomes SEND_CANCELLATION.
            if (ex is TransactionException) {
                throw ex
            } else {
                throw TransactionException(ESE.SEND_CANCELLATION)
            }
        }

        return cancellationResponse
    }
}
