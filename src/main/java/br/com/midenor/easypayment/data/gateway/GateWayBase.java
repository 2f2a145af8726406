/*
 * Provides a base gateway that runs as an AsyncTask with Object parameters, progress and result,
 * and holds a Context, the initial data and a tag for the service type. Every connection,
 * message-building and response-converting method here does nothing or returns null, so working
 * behaviour comes only from subclasses that override them. The shared state is messageReceived,
 * which getMessageReceived returns only when it is non-null.
 */
package br.com.midenor.easypayment.data.gateway;

import android.content.Context;
import android.os.AsyncTask;

import br.com.midenor.easypayment.data.domain.request.FinishChipInfo;
import br.com.midenor.easypayment.data.domain.request.InitialDataInfo;
import br.com.midenor.easypayment.data.domain.request.ReceiptInfo;
import br.com.midenor.easypayment.data.domain.request.TransactionDataInfo;
import br.com.midenor.easypayment.data.domain.response.UserResponse;
import br.com.midenor.easypayment.data.domain.response.server.CancellationResponse;
import br.com.midenor.easypayment.data.domain.response.server.ReportResponse;
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.Card;
import br.com.midenor.easypayment.data.domain.response.terminal.GetDataCardResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.GetTerminalResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.GoOnChipResponse;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.enummeration.TypeOfRequestAmountEnum;
import br.com.midenor.easypayment.enummeration.TypeOfServiceGateway;
import br.com.midenor.easypayment.error.TransactionException;

public class GateWayBase extends AsyncTask<Object, Object, Object> {

    public enum TkppConstants {
        RECEIPT,
        CANCELLATION,
        TRANSACTION,
        TABLE,
        INICIALIZE,
        REPORT
    }

    /**
     * Final, so the initial data passed to the constructor stays bound for the gateway's lifetime.
     * makeInitializationObject still takes its own InitialDataInfo argument rather than reading
     * this field.
     */
    protected final InitialDataInfo initialDataInfo;
    /**
     * Holds the raw reply text and starts as null. getMessageReceived treats a null value as an
     * error.
     */
    protected String messageReceived;
    /**
     * Set only through setTag, not the constructor, so it is null until setTag is called.
     */
    protected TypeOfServiceGateway typeOfServiceGateway;
    protected Context context;

    public GateWayBase(Context context, InitialDataInfo initialDataInfo) {
        this.context = context;
        this.initialDataInfo = initialDataInfo;
    }


    /**
     * Returns null, so running this base task directly produces a null result for the AsyncTask.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return null;
    }

    /**
     * Throws TransactionException with INVALID_ERROR instead of returning null, so a caller gets
     * an exception when no reply has been stored.
     */
    public String getMessageReceived() throws TransactionException {
        if (this.messageReceived != null) {
            return this.messageReceived;
        } else {
            throw new TransactionException(ServiceErrorEnum.INVALID_ERROR);
        }
    }

    public void setTag(TypeOfServiceGateway typeOfServiceGateway) {
        this.typeOfServiceGateway = typeOfServiceGateway;
    }

    /**
     * Does nothing here, as do closeCommunication, sendMessage and senConfirmation, so calling
     * them on this base class completes without any effect.
     */
    protected void openConnection() throws TransactionException {

    }

    public void closeCommunication() {

    }

    protected void sendMessage() throws TransactionException {

    }

    public void senConfirmation() throws TransactionException {

    }

    /**
     * Returns null here rather than the stored messageReceived field, so only an override can
     * supply a reply.
     */
    protected String receiveMessage() throws TransactionException {
        return null;
    }

    public Object makeTableObject(UserResponse properties) {
        return null;
    }

    public Object makeInitializationObject(GetTerminalResponse getTerminalResponse, InitialDataInfo initialDataInfo) {
        return null;
    }

    /**
     * The stripe and chip builders are protected, while makeTransactionMessage is public and also
     * takes a Context. All three return null here.
     */
    protected String makeStripeTransactionMessage(GetDataCardResponse getDataCardResponse, UserResponse userResponse, Card card, TransactionDataInfo transactionDataInfo) {
        return null;
    }

    protected String makeChipTransactionMessage(GoOnChipResponse goOnChipResponse, UserResponse userResponse, Card card, TransactionDataInfo transactionDataInfo) {
        return null;
    }

    public String makeTransactionMessage(Context context, GetDataCardResponse getDataCardResponse, UserResponse userResponse, Card card, TransactionDataInfo transactionDataInfo){
        return null;
    }

    public String makeCancellationMessage(Context context, UserResponse userResponse, TransactionResponse transactionResponse){
        return null;
    }

    public String makeSmsMessage(Context context, UserResponse userResponse, ReceiptInfo receiptInfo) {
        return null;
    }

    public String makeReportMessage(UserResponse userResponse, TypeOfRequestAmountEnum typeOfRequestAmountEnum) {
        return null;
    }


    /**
     * Each converter in this class returns null, so a caller of the base class receives, for
     * example, a null ServiceErrorEnum from convertGateWayResponse or a null TransactionResponse
     * from convertTransactionResponse.
     */
    public String convertInicializationResponse(String response) throws TransactionException {
        return null;
    }

    public TransactionResponse convertTransactionResponse(String response) {
        return null;
    }

    public FinishChipInfo convertFinishChipResponse(String response) {
        return null;
    }

    public ServiceErrorEnum convertGateWayResponse(String response, String tag) {
       return null;
    }

    public CancellationResponse convertCancellationResponse(String response, String transactionId) {
        return null;
    }

    public ReportResponse convertReportResponse(String response, TypeOfRequestAmountEnum typeOfRequest) {
        return null;
    }
}
