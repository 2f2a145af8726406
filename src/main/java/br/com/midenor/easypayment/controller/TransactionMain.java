package br.com.midenor.easypayment.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import br.com.midenor.easypayment.completer.CompleterInfoObjects;
import br.com.midenor.easypayment.data.DAO.products.ProductsSourceXml;
import br.com.midenor.easypayment.data.DAO.table.TableSource;
import br.com.midenor.easypayment.data.DAO.table.TableSourceXml;
import br.com.midenor.easypayment.data.DAO.transaction.TransactionSource;
import br.com.midenor.easypayment.data.DAO.user.UserSource;
import br.com.midenor.easypayment.data.domain.request.InitialDataInfo;
import br.com.midenor.easypayment.data.domain.request.ReceiptInfo;
import br.com.midenor.easypayment.data.domain.request.SplitDataInfo;
import br.com.midenor.easypayment.data.domain.request.TransactionDataInfo;
import br.com.midenor.easypayment.data.domain.request.ValidateCardInfo;
import br.com.midenor.easypayment.data.domain.response.Response;
import br.com.midenor.easypayment.data.domain.response.server.CancellationResponse;
import br.com.midenor.easypayment.data.domain.response.server.ReportResponse;
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.Card;
import br.com.midenor.easypayment.enummeration.MainMethodsEnum;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.enummeration.UserInteractionEnum;
import br.com.midenor.easypayment.enummeration.WichGateWayEnum;
import br.com.midenor.easypayment.error.TransactionException;
import br.com.midenor.easypayment.transaction.ManageTransactionXML;

/**
 * Essa classe serve para inicializar o aplicativo que processa as transações, passar todas as informações que ele precisa
 * e receber as informações que vierem.
 */
public class TransactionMain extends CompleterInfoObjects {

    // Dados de entrada que são necessários para inicializar o aplicativo
    private final InitialDataInfo initialDataInfo;
    // Dados para transação
    private TransactionDataInfo transactionDataInfo;
    // Dados para o sms
    private ReceiptInfo smsReceiptDataInfo;
    // Dados para o validar cartão
    private ValidateCardInfo validateCardParams;
    //Dados para o split
    private SplitDataInfo splitDataInfo;

    // Tipo de operação pedida
    private MainMethodsEnum tag;

    /**
     * This is both the cancellation input and the result stored by setTransactionResponse, so a
     * completed transaction replaces the receipt that a later cancellation would use.
     */
    private TransactionResponse transactionResponse;
    /**
     * Shared by setCancellationParams and setCard, so whichever is called later decides the card
     * used for cancellation.
     */
    private Card card;
    private Card validateCardResult;
    private Response.ReceiptContent receipts;
    private ReportResponse reportResponse;

    private CancellationResponse cancellationResponse;

    private Object objectRequested;

    /**
     * Starts at NO_ERROR. addError replaces rather than accumulates, so hasError reflects only the
     * last error added.
     */
    private TransactionException error = new TransactionException(ServiceErrorEnum.NO_ERROR);
    public br.com.midenor.easypayment.listeners.Response callback = null;

    /**
     * Initializes a new Transaction main.
     *
     * @param initialDataInfo the initial data info
     * @param context         the context
     */
    public TransactionMain(final InitialDataInfo initialDataInfo, final Context context) {
        super(context);
        this.initialDataInfo = initialDataInfo;
    }

    @Override
    protected Void doInBackground(Void... params) {

        if (Looper.getMainLooper() == null)
            Looper.prepare();

        // Work runs on a separate thread and doInBackground returns at once, so results and
        // failures reach the caller only through callback.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // tag must be set before execution; a null tag makes the switch throw
                    // NullPointerException, which the catch below reports.
                    switch (tag) {
                        case START_INITIALIZATION:
                            // Each case checks only the input it needs; a missing one ends the run
                            // with NULL_SERVICE before any ManageTransactionXML is started.
                            if (initialDataInfo == null) {
                                callback.onFail(new TransactionException(ServiceErrorEnum.NULL_SERVICE));
                                return;
                            }
                            final ManageTransactionXML initializationTask = new ManageTransactionXML(context, initialDataInfo,
                                    tag);
                            initializationTask.setTransaction(TransactionMain.this);
                            // THREAD_POOL_EXECUTOR lets these tasks run in parallel instead of
                            // queuing behind other AsyncTasks on the default serial executor.
                            initializationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        case START_TRANSACTION:
                        case START_TYPED_TRANSACTION:
                            if (transactionDataInfo == null) {
                                callback.onFail(new TransactionException(ServiceErrorEnum.NULL_SERVICE));
                                return;
                            }
                            final ManageTransactionXML transactionTask = new ManageTransactionXML(context, initialDataInfo,
                                    tag, transactionDataInfo);
                            transactionTask.setTransaction(TransactionMain.this);
                            transactionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        case START_SEND_RECEIPT:
                            if (smsReceiptDataInfo == null) {
                                callback.onFail(new TransactionException(ServiceErrorEnum.NULL_SERVICE));
                                return;
                            }
                            final ManageTransactionXML receiptTask = new ManageTransactionXML(context, initialDataInfo,
                                    tag, smsReceiptDataInfo);
                            receiptTask.setTransaction(TransactionMain.this);
                            receiptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        case START_CANCELLATION:
                            // Only the receipt is required for cancellation; card is passed as it
                            // stands, whether set by setCancellationParams or setCard.
                            if (transactionResponse == null) {
                                callback.onFail(new TransactionException(ServiceErrorEnum.NULL_SERVICE));
                                return;
                            }
                            final ManageTransactionXML cancellationTask = new ManageTransactionXML(context, initialDataInfo,
                                    tag, transactionResponse, card);
                            cancellationTask.setTransaction(TransactionMain.this);
                            cancellationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        case START_VALID_CARD:
                            if (validateCardParams == null) {
                                callback.onFail(new TransactionException(ServiceErrorEnum.NULL_SERVICE));
                                return;
                            }
                            final ManageTransactionXML validationTask = new ManageTransactionXML(context, initialDataInfo,
                                    tag, validateCardParams);
                            validationTask.setTransaction(TransactionMain.this);
                            validationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        case START_SPLIT_TRANSACTION:
                            // Split and product loading run only on the TKPP XML gateway; any
                            // other gateway throws NULL_SERVICE here, reported below.
                            if (initialDataInfo.getWichGateWayEnum().equals(WichGateWayEnum.TKPP_XML_GATEWAY)) {
                                // TransactionBuilder has no split option, so splitDataInfo comes
                                // only from setSplitDataInfo.
                                final ManageTransactionXML splitTask = new ManageTransactionXML(context, initialDataInfo,
                                        tag, splitDataInfo);
                                splitTask.setTransaction(TransactionMain.this);
                                splitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                throw new TransactionException(ServiceErrorEnum.NULL_SERVICE);
                            }
                            break;
                        case START_LOAD_PRODUCTS:
                            if (initialDataInfo.getWichGateWayEnum().equals(WichGateWayEnum.TKPP_XML_GATEWAY)) {
                                final ManageTransactionXML loadProductsTask = new ManageTransactionXML(context, initialDataInfo,
                                        tag);
                                loadProductsTask.setTransaction(TransactionMain.this);
                                loadProductsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                throw new TransactionException(ServiceErrorEnum.NULL_SERVICE);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // A TransactionException, such as the NULL_SERVICE thrown by the gateway checks,
                    // reaches the caller as it is; any other exception becomes INVALID_CARD.
                    if (callback != null)
                        callback.onFail(e instanceof TransactionException ? (TransactionException) e
                                : new TransactionException(ServiceErrorEnum.INVALID_CARD));
                    e.printStackTrace();
                }
            }
        }).start();

        return null;
    }

    /**
     * Verify if the process have an error or not
     *
     * @return the flag
     */
    private boolean hasError() {
        return !error.getError().equals(ServiceErrorEnum.NO_ERROR);
    }

    /**
     * Sets the type of request to be processed.
     *
     * @param mainMethodsEnum the type of transaction.
     */
    public void setTypeOfRequest(MainMethodsEnum mainMethodsEnum) {
        this.tag = mainMethodsEnum;
    }

    /**
     * Sets the parameters of the transaction of sms receipt.
     *
     * @param smsReceiptDataInfo the sms receipt data info
     */
    public void setReceiptInfoParams(ReceiptInfo smsReceiptDataInfo) {
        this.smsReceiptDataInfo = smsReceiptDataInfo;
    }

    /**
     * Sets the parameters of the transaction
     *
     * @param params the params
     */

    public void setTransactionParams(TransactionDataInfo params) {
        this.transactionDataInfo = params;
    }

    /**
     * Sets the parameters of the cancellation.
     *
     * @param receipt     the receipt
     * @param cardTkpp the card tkpp
     */

    public void setCancellationParams(TransactionResponse receipt, Card cardTkpp){
        this.transactionResponse = receipt;
        this.card = cardTkpp;
    }

    /**
     * Sets the parameters of the validation of a card.
     *
     */

    public void setValidateCardParams(ValidateCardInfo params){
        this.validateCardParams = params;
    }


    /**
     * Return a transaction response object.
     *
     * @return the transaction response
     */
    public TransactionResponse getTransactionResponse() {
        return transactionResponse;
    }

    /**
     * Sets transaction response of a transaction
     *
     * @param transactionResponse the transaction response
     */
    public void setTransactionResponse(TransactionResponse transactionResponse) {
        this.transactionResponse = transactionResponse;
    }

    /**
     * Adiciona um objeto requisitado pela thread que irá fazer uma transação.
     * O lock tem que ser de sync para que ele seja setado sem que as threads cliente-servidor comecem
     * a usar o objeto
     *
     * @param objectRequested the object requested
     */
    public synchronized void setObjectRequested(Object objectRequested) {
        this.objectRequested = objectRequested;
    }

    /**
     * Gets object requested.
     * O lock tem que ser de sync para proteger para que ele seja pego sem que as threads estarem executando
     *
     * @return the object requested
     */
    public synchronized Object getObjectRequested() {
        return objectRequested;
    }

    /**
     * Pede algum objeto ao cliente para que ele continue processando uma transação
     *
     * @param typeOfObjectNeeded the type of object needed
     * @param object requerido
     */
    public void resquestInteraction(UserInteractionEnum typeOfObjectNeeded, Object object) {
        // Without a callback the request for information is dropped silently.
        if(callback != null)
            callback.onInformationRequested(typeOfObjectNeeded, object);
    }

    public CancellationResponse getCancellationResponse() {
        return cancellationResponse;
    }

    public void setCancellationResponse(CancellationResponse cancellationResponse) {
        this.cancellationResponse = cancellationResponse;
    }

    /**
     * Adiciona um erro ao processo
     *
     * @param error the error
     */
    public void addError(TransactionException error) {
        this.error = error;
    }

    /**
     * Sets the card.
     *
     * @param card the card
     */
    public void setCard(Card card){
        this.card = card;
    }

    public void setReportResponse(ReportResponse reportResponse){
        this.reportResponse = reportResponse;
    }

    public ReportResponse getReportResponse() {
        return reportResponse;
    }

    /**
     * Sets the result of the card validation.
     *
     * @param validateCardResult the validated card
     */
    public void setValidateCardResult(Card validateCardResult) {
        this.validateCardResult = validateCardResult;
    }

    public Card getValidateCardResult() {
        return validateCardResult;
    }

    /**
     * Metodo para apagar todas as informações do usuário
     *
     * @param context the context
     */
    public void deleteUserInformation(Context context) {
        // Any exception stops the remaining deletes and closes and is only printed, so the caller
        // gets no sign of a partial deletion.
        try {
            UserSource userSource = new UserSource(context);
            TableSource tableSource = new TableSource(context);
            TableSourceXml tableSourceXml = new TableSourceXml(context);
            TransactionSource transactionSource = new TransactionSource(context);
            ProductsSourceXml productsSourceXml = new ProductsSourceXml(context);
            tableSource.open();
            tableSourceXml.open();
            transactionSource.open();
            productsSourceXml.open();
            tableSource.deleteAllTables();
            tableSourceXml.deleteAllTables();
            transactionSource.deleteAllTables();
            productsSourceXml.deleteAllTables();
            userSource.deleteAllTables();
            tableSource.close();
            tableSourceXml.close();
            transactionSource.close();
            productsSourceXml.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Define a interface de callback para receber eventos de conclusão
     *
     * @param callback the callback
     */
    public void setCallback(br.com.midenor.easypayment.listeners.Response callback) {
        this.callback = callback;
    }

    /**
     * Method to set the receipt data
     *
     * @param receipts the receipts
     */
    public void setReceipts(Response.ReceiptContent receipts) {
        this.receipts = receipts;
    }

    /**
     * Method to get the receipt data
     *
     * @return receipts receipt
     */
    public Response.ReceiptContent getReceipts() {
        return receipts;
    }

    /**
     * Sets split data info.
     *
     * @param splitDataInfo the split data info
     */
    public void setSplitDataInfo(SplitDataInfo splitDataInfo) {
        this.splitDataInfo = splitDataInfo;
    }
}
