/*
 * Abstract base for a cancellation step built on BaseOperation: subclasses implement cancel, which
 * may throw TransactionException, and may override sendCancellationData, whose default result is
 * null.
 */
package br.com.midenor.easypayment.acquirers

import br.com.midenor.easypayment.data.domain.response.Response
import br.com.midenor.easypayment.data.domain.response.server.CancellationResponse
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse
import br.com.midenor.easypayment.error.TransactionException

abstract class BaseCancellation(transactionOptions: TransactionOptions) : BaseOperation(transactionOptions) {
    /**
     * Reading receipts before a subclass assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var receipts: Response.ReceiptContent

    @Throws(TransactionException::class)
    abstract fun cancel(transactionResponse: TransactionResponse)

    open fun sendCancellationData(transactionResponse: TransactionResponse): CancellationResponse? {
        return null
    }

    fun saveCancelationData(cancellation: CancellationResponse?, transactionResponse: TransactionResponse) {
    }
}
