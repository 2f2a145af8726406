/*
 * Collects everything a transaction needs, such as the controller, product, timer, pinpad
 * functions, card and request data, through a chained builder. The Builder creates one
 * TransactionOptions up front, and each with call fills one field of it. build hands back that
 * same object without checking that any field was set. Required fields are lateinit and only
 * communicate may be null, so an omitted value fails when it is first read, not when the options
 * are built.
 */
package br.com.midenor.easypayment.acquirers

import android.content.Context

import br.com.midenor.easypayment.controller.TransactionMain
import br.com.midenor.easypayment.data.domain.request.GetDataCardInfo
import br.com.midenor.easypayment.data.domain.request.InitialDataInfo
import br.com.midenor.easypayment.data.domain.request.TransactionDataInfo
import br.com.midenor.easypayment.data.domain.response.Response
import br.com.midenor.easypayment.data.domain.response.server.Product
import br.com.midenor.easypayment.data.domain.response.terminal.Card
import br.com.midenor.easypayment.data.domain.response.terminal.GetTerminalResponse
import br.com.midenor.easypayment.functions.communication.Communicate
import br.com.midenor.easypayment.functions.pinpad.PinPadFunctions
import br.com.midenor.easypayment.util.CTimer

/**
 * Construtor das informações de transação é preenchida completamente aqui. Para a ser usada nas
 * opções de transação.
 *
 */
class TransactionOptions {

    lateinit var main: TransactionMain
    lateinit var product: Product
    lateinit var context: Context
    lateinit var cTimer: CTimer
    lateinit var getTerminalResponse: GetTerminalResponse
    lateinit var pinPadFunctions: PinPadFunctions
    lateinit var initialDataInfo: InitialDataInfo
    lateinit var card: Card
    /**
     * Nullable rather than lateinit, so options can be built without a communication channel; it
     * stays null unless with(Communicate) is called.
     */
    var communicate: Communicate<String, String>? = null
    lateinit var getDataCardInfo: GetDataCardInfo
    lateinit var transactionDataInfo: TransactionDataInfo
    lateinit var receipts: Response.ReceiptContent

    class Builder {

        /**
         * Created once per Builder; every with call mutates this same instance, so using the
         * Builder after build also changes options already returned.
         */
        val transactionOptions: TransactionOptions

        init {
            transactionOptions = TransactionOptions()
        }

        /**
         * Each with overload is chosen by the compile-time type of its argument, assigns one field
         * and returns this builder, so calls can be chained in any order; calling the same
         * overload twice keeps the last value.
         */
        fun with(context: Context): Builder {
            this.transactionOptions.context = context
            return this
        }

        fun with(product: Product): Builder {
            this.transactionOptions.product = product
            return this
        }

        fun with(cTimer: CTimer): Builder {
            this.transactionOptions.cTimer = cTimer
            return this
        }

        fun with(main: TransactionMain): Builder {
            this.transactionOptions.main = main
            return this
        }

        fun with(pinPadFunctions: PinPadFunctions): Builder {
            this.transactionOptions.pinPadFunctions = pinPadFunctions
            return this
        }

        fun with(info: InitialDataInfo): Builder {
            this.transactionOptions.initialDataInfo = info
            return this
        }

        fun with(card: Card): Builder {
            this.transactionOptions.card = card
            return this
        }

        fun with(communicate: Communicate<String, String>): Builder {
            this.transactionOptions.communicate = communicate
            return this
        }

        fun with(getDataCardInfo: GetDataCardInfo): Builder {
            this.transactionOptions.getDataCardInfo = getDataCardInfo
            return this
        }

        fun with(transactionDataInfo: TransactionDataInfo): Builder {
            this.transactionOptions.transactionDataInfo = transactionDataInfo
            return this
        }

        fun with(getTerminalResponse: GetTerminalResponse): Builder {
            this.transactionOptions.getTerminalResponse = getTerminalResponse
            return this
        }

        /**
         * No validation here: reading a lateinit field that was never set throws
         * UninitializedPropertyAccessException, e.g. BaseTransaction's init reads product,
         * getDataCardInfo and transactionDataInfo as soon as a transaction is constructed.
         */
        fun build(): TransactionOptions {
            return this.transactionOptions
        }
    }
}
