package br.com.midenor.easypayment.acquirers

import br.com.midenor.easypayment.data.domain.response.Response
import br.com.midenor.easypayment.data.domain.response.server.CancellationResponse
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum
import br.com.midenor.easypayment.error.TransactionException

abstract class BaseCancellation(transactionOptions: TransactionOptions) : BaseOperation(transactionOptions) {
    lateinit var receipts: Response.ReceiptContent

    @Throws(TransactionException::class)
    abstract fun cancel(transactionResponse: TransactionResponse)

    /**
     * Default sends nothing and returns null, so callers must handle a null CancellationResponse
     * unless a subclass overrides this.
     */
    open fun sendCancellationData(transactionResponse: TransactionResponse): CancellationResponse? {
        return null
    }

    fun saveCancelationData(cancellation: CancellationResponse?, transactionResponse: TransactionResponse) {
    }

    /**
     * A gateway refusal shows the gateway's messages (or the error's text) and ends the
     * cancellation with them.
     */
    @Throws(TransactionException::class)
    override fun testGateWayTableResponse(serviceErrorEnum: ServiceErrorEnum, errors: List<String>?) {
        if (serviceErrorEnum !== ServiceErrorEnum.NO_ERROR) {
            showTerminalMessage(if (errors.isNullOrEmpty()) listOf(serviceErrorEnum.toString(initialDataInfo.language)) else errors)
            throw TransactionException(serviceErrorEnum, errors)
        }
    }
}
