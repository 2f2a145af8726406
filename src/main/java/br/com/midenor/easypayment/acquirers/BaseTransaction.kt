package br.com.midenor.easypayment.acquirers

import br.com.midenor.easypayment.data.domain.request.GetDataCardInfo
import br.com.midenor.easypayment.data.domain.request.ReceiptInfo
import br.com.midenor.easypayment.data.domain.request.TransactionDataInfo
import br.com.midenor.easypayment.data.domain.response.Response
import br.com.midenor.easypayment.data.domain.response.server.CancellationResponse
import br.com.midenor.easypayment.data.domain.response.server.Product
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse
import br.com.midenor.easypayment.data.domain.response.terminal.Card
import br.com.midenor.easypayment.data.domain.response.terminal.CardChip
import br.com.midenor.easypayment.data.domain.response.terminal.CardStripe
import br.com.midenor.easypayment.data.domain.response.terminal.CardTyped
import br.com.midenor.easypayment.data.domain.response.terminal.FinishChipResponse
import br.com.midenor.easypayment.data.domain.response.terminal.GetDataCardResponse
import br.com.midenor.easypayment.data.domain.response.terminal.GetPinResponse
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum
import br.com.midenor.easypayment.enummeration.TypeOfTransactionEnum
import br.com.midenor.easypayment.enummeration.UserInteractionEnum
import br.com.midenor.easypayment.error.TransactionException
import br.com.midenor.easypayment.functions.communication.Communicate
import br.com.midenor.easypayment.functions.pinpad.PinPadFunctions
import br.com.midenor.easypayment.util.CLog
import java.util.concurrent.ExecutionException

/**
 * Classe abstrata que permite criar uma transação.
 */
abstract class BaseTransaction
/**
 * @param transactionOptions objeto de opções com toda a informação necessária para que seja possivel a transação
 * com o pinpad
 */
(transactionOptions: TransactionOptions) : BaseOperation(transactionOptions) {

    // Copied once in init from the options; later reassigning the options' field does not change
    // this value.
    var product: Product

    var getDataCardInfo: GetDataCardInfo

    var transactionDataInfo: TransactionDataInfo

    // Reading this before something assigns it throws UninitializedPropertyAccessException.
    lateinit var callbackFallback: (Boolean) -> Unit

    var receipts: Response.ReceiptContent? = null

    var deniedByCard = false

    // The options fields read here are lateinit, so construction fails unless the builder set
    // product, getDataCardInfo and transactionDataInfo.
    init {
        this.product = transactionOptions.product
        this.getDataCardInfo = transactionOptions.getDataCardInfo
        this.transactionDataInfo = transactionOptions.transactionDataInfo

        // The timer starts when the transaction is created, so its window covers every later step.
        // Each step checks it before acting.
        cTimer.setListener(this)
        cTimer.start()
    }

    /**
     * Função usada pela transação para "perguntar" algo ao usuário e aguardar sua resposta em tempo real
     *
     * @param userInteractionEnum informa o que será perguntado ao usuário
     * @param obj                 mensagem que será mostrada, ou objeto que será usado para algum
     * tipo de redirecionamento
     * @return pode ser do tipo ServiceErrorEnum se houver algum erro;
     * do tipo List<Product> se a operação pediu uma confirmação do usuario,
     * e tem uma lista de produtos para ser confirmada; ou até mesmo uma string que
     * foi inserida pelo usuário
     */
    @Throws(TransactionException::class)
    protected fun requestUserInterator(userInteractionEnum: UserInteractionEnum, obj: Any? = null): Any {
        // Only one interaction runs at a time per transaction. This matters because main holds a
        // single slot for the answer.
        synchronized(this) {

            cTimer.verify()

            // Every element must be a Product, or the cast throws ClassCastException.
            if (obj is List<*>) {
                var allDebit = true
                for (p in obj) {
                    if ((p as Product).getType() !== TypeOfTransactionEnum.DEBIT) {
                        allDebit = false
                        break
                    }
                }

                // True only when every product is DEBIT, including an empty list. Then a neutral
                // message is shown instead of the question.
                if (allDebit) {
                    showTerminalMessage("processando...", 0)
                } else {
                    showTerminalMessage(userInteractionEnum.toString(), 0)
                }
            } else {
                showTerminalMessage(userInteractionEnum.toString(), 0)
            }

            // The slot is cleared before asking, so an answer left from an earlier request is not
            // taken as this one.
            this.main.setObjectRequested(null)
            this.main.resquestInteraction(userInteractionEnum, obj)
            // aguarda ativamente até que a resposta do usuário seja registrada
            while (this.main.getObjectRequested() === null);

            val objectReturned = this.main.getObjectRequested()

            // coloca null denovo para que ele possa tratar aguardar nova requisição
            this.main.setObjectRequested(null)

            // An error answer is turned into a TransactionException. NO_ERROR passes through and
            // is returned like any other answer.
            if (objectReturned is ServiceErrorEnum) {
                testTerminalResponse(objectReturned)
            }

            return objectReturned
        }
    }

    /**
     * Para o temporizador e solicita ao usuário que remova o cartão do pinpad.
     */
    @Throws(TransactionException::class)
    open fun removeCard() {

        // The timer is checked before it is stopped, so an expired window is still seen here.
        cTimer.verify()
        cTimer.stop()

        sendUserFeedBack(UserInteractionEnum.REMOVE_CARD)
    }

    // The lock only covers starting the thread. The interaction runs on its own thread, so the
    // caller does not wait for it.
    @Synchronized
    protected fun sendUserFeedBack(userInteractionEnum: UserInteractionEnum, messageToShow: String = "") {
        Thread(Runnable { this.main.resquestInteraction(userInteractionEnum, messageToShow) }).start()
    }

    /**
     * Método usado para pegar a comunicação com com o pinpad que está sendo usado
     * para que seja possível ter uma comunicação "aberta" com o pinpad
     *
     * @param pinPadFunctions  tipo objeto abstrato de PinPadFunctions
     * @param bluetoothSocket objeto seja BluetoothSocket ou BluetoothDevice
     * dependendo do tipo de conexão utilizado para conectar
     * no pinpad
     * @return sempre null nesta implementação
     * @throws TransactionException erro da transação, detalhado no objeto de ServiceErrorEnum
     */
    @Throws(TransactionException::class, ExecutionException::class, InterruptedException::class)
    protected fun openCommunication(pinPadFunctions: PinPadFunctions, bluetoothSocket: Any): Communicate<*, *>? {

        cTimer.verify()

        CLog.newMethod()

        return null
    }

    /**
     * Dispara a coleta dos dados do cartão pelo pinpad; a implementação base apenas
     * solicita a senha ao usuário e retorna null
     *
     * @param isFallback informa se ja foi tentado um fallback no pinpad
     * @return objeto com os dados lidos do cartão ou lido durante o processo em executado no pinpad
     * @throws TransactionException erro da transação, detalhado no objeto de ServiceErrorEnum
     */
    @Throws(TransactionException::class)
    protected open fun goOnChip(isFallback: Boolean): GetDataCardResponse? {

        this.cTimer.verify()

        CLog.newMethod()

        sendUserFeedBack(UserInteractionEnum.INSERT_PASSWORD)

        return null
    }

    /**
     * Solicita a senha do cartão que será usado; retorna sempre null
     *
     * @param card objeto do cartão que será verificado
     * @return objeto com os dados lidos da senha ou lido durante o processo em executado no pinpad
     * @throws TransactionException erro da transação, detalhado no objeto de ServiceErrorEnum
     */
    @Throws(TransactionException::class)
    protected fun getPin(card: Card): GetPinResponse? {

        cTimer.verify()

        CLog.newMethod()

        sendUserFeedBack(UserInteractionEnum.INSERT_PASSWORD)

        return null
    }

    @Throws(TransactionException::class, ExecutionException::class, InterruptedException::class)
    protected fun sendSmsReceiptData(receiptInfo: ReceiptInfo) {

        cTimer.verify()

        CLog.newMethod()

        sendUserFeedBack(UserInteractionEnum.WAIT_RESPONSE)
    }

    @Throws(TransactionException::class)
    protected open fun sendCardData(getDataCardResponse: GetDataCardResponse): TransactionResponse? {

        cTimer.verify()
        // From here the timer no longer runs for the rest of the flow.
        cTimer.stop()

        CLog.newMethod()

        sendUserFeedBack(UserInteractionEnum.WAIT_RESPONSE)

        return null
    }

    @Throws(TransactionException::class)
    protected fun sendCancellationData(transactionResponse: TransactionResponse): CancellationResponse? {

        cTimer.verify()
        // Same order as sendCardData: check the timer, then stop it.
        cTimer.stop()

        CLog.newMethod()

        sendUserFeedBack(UserInteractionEnum.WAIT_RESPONSE)

        return null
    }

    @Throws(TransactionException::class)
    protected open fun finishChip(transactionResponse: TransactionResponse?): FinishChipResponse? {

        cTimer.verify()

        CLog.newMethod()

        return null
    }

    @Throws(ExecutionException::class, InterruptedException::class, TransactionException::class)
    protected open fun sendConfirmation(transactionResponse: TransactionResponse, dataCardResponse: GetDataCardResponse, finishChipResponse: FinishChipResponse?) {

        cTimer.verify()
        cTimer.stop()
    }

    @Throws(TransactionException::class)
    protected open fun saveTransactionData(pinPadFunctions: PinPadFunctions, communicate: Communicate<*, *>, transactionResponse: TransactionResponse) {
        // This stops the timer without checking it first.
        cTimer.stop()
    }

    @Throws(TransactionException::class)
    protected fun saveCancelationData(cancellationResponse: CancellationResponse, transactionResponse: TransactionResponse) {
        cTimer.stop()
    }

    @Throws(TransactionException::class)
    override fun testTerminalResponse(serviceErrorEnum: ServiceErrorEnum) {
        // Any value other than NO_ERROR always ends in a TransactionException.
        if (serviceErrorEnum !== ServiceErrorEnum.NO_ERROR) {
            // TODO: Lembrar de verificar o tempo dessa mensagem de error da transação
            // Espera por 2 segundos antes de mandar o erro.
            showTerminalMessage(serviceErrorEnum.toString(initialDataInfo.language), 2000)

            // The removal prompt is only sent for a CardChip. removeCard itself checks the timer.
            if (this.card is CardChip) {
                removeCard()
            }

            throw TransactionException(serviceErrorEnum)
        }
    }

    @Throws(TransactionException::class)
    override fun testGateWayTableResponse(serviceErrorEnum: ServiceErrorEnum, errors: List<String>?) {
        if (serviceErrorEnum !== ServiceErrorEnum.NO_ERROR) {

            // Unlike testTerminalResponse, the removal prompt comes before the message here.
            if (this.card is CardChip) {
                removeCard()
            }

            // A null or empty list falls back to the enum's text in the configured language.
            if (errors == null || errors.isEmpty()) {
                showTerminalMessage(serviceErrorEnum.toString(initialDataInfo.language), 2000)
                throw TransactionException(serviceErrorEnum)
            }

            // Non-empty gateway messages are shown as given and are carried in the exception.
            showTerminalMessage(errors)

            throw TransactionException(serviceErrorEnum, errors)
        }
    }

    /**
     * Inicializa uma transação,
     *
     * @param cardChip Objeto do cartão usado para a compra
     */
    abstract fun start(cardChip: CardChip, fallback: Boolean)

    // There is one entry point per card kind. Only the chip variant receives the fallback flag.
    abstract fun start(cardTyped: CardTyped)

    abstract fun start(cardStripe: CardStripe)
}
