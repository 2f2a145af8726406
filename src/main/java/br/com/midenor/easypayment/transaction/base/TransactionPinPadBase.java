/*
 * Runs one pin-pad operation on an AsyncTask worker thread. doInBackground picks a start hook from
 * mainMethodsEnum, and subclasses override the hooks and helpers to drive the terminal through
 * communicate and pinPadFunctions. Each start hook creates a fresh CTimer, and the helpers check
 * it with cTimer.verify() before they act. Any exception ends in finishCommunication, which closes
 * the terminal port and socket, and is then reported to main as an error and through
 * callback.onFail. Prompts go to main either fire-and-forget on a new thread or by blocking until
 * main stores a reply object.
 */
package br.com.midenor.easypayment.transaction.base;

import android.content.Context;
import android.os.Looper;

import br.com.midenor.easypayment.controller.TransactionMain;
import br.com.midenor.easypayment.data.domain.request.InitialDataInfo;
import br.com.midenor.easypayment.data.domain.request.ReceiptInfo;
import br.com.midenor.easypayment.data.domain.request.SplitDataInfo;
import br.com.midenor.easypayment.data.domain.request.TransactionDataInfo;
import br.com.midenor.easypayment.data.domain.request.ValidateCardInfo;
import br.com.midenor.easypayment.data.domain.response.server.CancellationResponse;
import br.com.midenor.easypayment.data.domain.response.server.Product;
import br.com.midenor.easypayment.data.domain.response.server.ReportResponse;
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.Card;
import br.com.midenor.easypayment.data.domain.response.terminal.CardChip;
import br.com.midenor.easypayment.data.domain.response.terminal.GetDataCardResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.GetTerminalResponse;
import br.com.midenor.easypayment.enummeration.BcCommands;
import br.com.midenor.easypayment.enummeration.MainMethodsEnum;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.enummeration.TypeOfRequestAmountEnum;
import br.com.midenor.easypayment.enummeration.TypeOfTransactionEnum;
import br.com.midenor.easypayment.enummeration.UserInteractionEnum;
import br.com.midenor.easypayment.error.TransactionException;
import br.com.midenor.easypayment.functions.communication.Communicate;
import br.com.midenor.easypayment.functions.pinpad.PinPadFunctions;
import br.com.midenor.easypayment.util.CLog;
import br.com.midenor.easypayment.util.CString;
import br.com.midenor.easypayment.util.CTimer;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class TransactionPinPadBase extends TransactionBase implements CTimer.OnTimeExceed{
    /**
     * Created only in startTimer, so a start hook must run before any helper that calls verify,
     * stop or restartTimer on it.
     */
    private CTimer cTimer;
    /**
     * Set through configureInternalCommunication and set back to null by finishCommunication, so a
     * second finish skips the close sequence.
     */
    protected Communicate<String, String> communicate;
    protected PinPadFunctions pinPadFunctions ;
    /**
     * Raw reply to the last display command sent by showTerminalMessage.
     */
    protected String messageResponse;
    /**
     * Must be set with setTransaction before execute, because the default branch and every catch
     * path in doInBackground use it without a null check.
     */
    protected TransactionMain main;
    protected InitialDataInfo initialDataInfo ;
    protected TransactionDataInfo transactionDataInfo;
    protected SplitDataInfo splitDataInfo;
    protected ValidateCardInfo validateCardinfo;
    /**
     * Replaced with a new object for the two transaction modes; in the other modes it keeps what
     * the constructor supplied, possibly null, and that value is handed to main on failure.
     */
    private TransactionResponse transactionResponse;
    protected ReceiptInfo receiptInfo ;
    protected TypeOfRequestAmountEnum typeOfRequestAmmount;
    protected Context context;
    protected Card card;
    private MainMethodsEnum mainMethodsEnum;

    public TransactionPinPadBase(Context context, InitialDataInfo data, TypeOfRequestAmountEnum typeOfRequestAmount) {
        this.context = context;
        this.initialDataInfo = data;
        this.typeOfRequestAmmount = typeOfRequestAmount;

    }
    public TransactionPinPadBase(Context context, InitialDataInfo data, MainMethodsEnum mainMethodsEnum) {
        this.context = context;
        this.initialDataInfo = data;
        this.mainMethodsEnum = mainMethodsEnum;

    }

    public TransactionPinPadBase(Context context, InitialDataInfo data, MainMethodsEnum mainMethodsEnum, SplitDataInfo splitDataInfo) {
        this.context = context;
        this.initialDataInfo = data;
        this.mainMethodsEnum = mainMethodsEnum;
        this.splitDataInfo = splitDataInfo;
    }

    /**
     * Call this before execute; errors, results and interaction requests all go through the stored
     * TransactionMain.
     */
    public void setTransaction(TransactionMain transactionMain){
        this.main = transactionMain;
    }

    /**
     * Chains to the three-argument constructor, so context, data and mode are set the same way for
     * each payload variant.
     */
    public TransactionPinPadBase(Context context, InitialDataInfo info, MainMethodsEnum mainMethodsEnum, ValidateCardInfo validateCardInfo) {
        this(context, info, mainMethodsEnum);

        this.validateCardinfo = validateCardInfo;

    }
    public TransactionPinPadBase(Context context, InitialDataInfo info, MainMethodsEnum mainMethodsEnum, ReceiptInfo receiptInfo) {
        this(context, info, mainMethodsEnum);
        this.receiptInfo =receiptInfo;

    }

    public TransactionPinPadBase(Context context, InitialDataInfo info, MainMethodsEnum mainMethodsEnum, TransactionDataInfo transactionDataInfo) {
        this(context, info, mainMethodsEnum);
        this.transactionDataInfo = transactionDataInfo;

    }
    public TransactionPinPadBase(Context context, InitialDataInfo info, MainMethodsEnum mainMethodsEnum, TransactionResponse transactionResponse) {
        this(context, info, mainMethodsEnum);
        this.transactionResponse = transactionResponse;

    }

    /**
     * Ignores params and always returns null, so results reach the caller only through main.
     * Failures fall into three cases: a TransactionException is passed on unchanged, interruption
     * or execution failures become EXECUTION_ERROR, and anything else becomes INVALID_ERROR. Each
     * case runs finishCommunication first, then stores the error and the current
     * transactionResponse in main and calls callback.onFail when a callback is set.
     */
    @Override
    protected Object doInBackground(Object[] params) {




        // Prepares a Looper for this worker thread only when the process has no main looper.
        if (Looper.getMainLooper() == null) { Looper.prepare(); }

            try {

                CLog.v(initialDataInfo.toString());

                // The sale modes create their response before the hook runs, so the catch blocks
                // can give main a partly filled response.
                switch (mainMethodsEnum) {
                    case START_TRANSACTION:
                            transactionResponse = new TransactionResponse();
                            startTransaction();
                        break;

                    case START_TYPED_TRANSACTION:
                        transactionResponse = new TransactionResponse();
                        startTypedTransaction();

                        break;
                    case START_CANCELLATION:
                        startCancellation();

                        break;
                    case START_INITIALIZATION:
                        startInitialization();


                        break;
                    case START_SEND_RECEIPT:
                        startSendReceipt();


                        break;
                    case START_GET_AMOUNT:
                        startGetAmount();

                        break;
                    case START_VALID_CARD:
                        startValidateCard();


                        break;
                    case START_LOAD_PRODUCTS:
                        startLoadProducts();


                        break;
                    case START_SPLIT_TRANSACTION:
                        startSplitTransaction();

                        break;
                    default:
                        // Unknown modes become NULL_SERVICE; no hook runs, so no timer is started
                        // and no connection is closed.
                        main.addError(new TransactionException((ServiceErrorEnum.NULL_SERVICE)));
                        if (main.callback != null) {
                            main.callback.onFail(new TransactionException((ServiceErrorEnum.NULL_SERVICE)));
                        }


                }

            } catch (TransactionException te) {
                // Closing first lets the terminal show the timeout text or company name before the
                // error is reported.
                finishCommunication();
                main.addError(te);
                main.setTransactionResponse(transactionResponse);
                CLog.emptyLine(te.getMessage());

                if (main.callback != null) {
                    main.callback.onFail(te);
                }
            } catch (InterruptedException | ExecutionException e) {
                finishCommunication();
                main.addError(new TransactionException(ServiceErrorEnum.EXECUTION_ERROR));
                main.setTransactionResponse(transactionResponse);
                CLog.emptyLine(e.getMessage());

                if (main.callback != null) {
                    main.callback.onFail(new TransactionException(ServiceErrorEnum.EXECUTION_ERROR));
                }
            } catch (Exception e){
                finishCommunication();
                main.addError(new TransactionException(ServiceErrorEnum.INVALID_ERROR));
                main.setTransactionResponse(transactionResponse);
                if (main.callback != null) {
                    main.callback.onFail(new TransactionException(ServiceErrorEnum.INVALID_ERROR));
                }

                e.printStackTrace();
            }


        return null;

    }

    /**
     * Each base start hook only starts a new timer and logs; an override should call super first
     * so cTimer exists before any helper checks it.
     */
    protected void startSplitTransaction() throws TransactionException, ExecutionException, InterruptedException{
        startTimer();
        CLog.newMethod();
    }

    protected void startTypedTransaction() throws TransactionException, ExecutionException, InterruptedException {
        startTimer();
        CLog.newMethod();
    }


    protected void startLoadProducts() throws TransactionException, ExecutionException, InterruptedException {
        startTimer();
        CLog.newMethod();
    }


    protected void startInitialization() throws TransactionException, ExecutionException, InterruptedException {
        startTimer();
        CLog.newMethod();
    }


    protected void startGetAmount() throws TransactionException, ExecutionException, InterruptedException {
        startTimer();
        CLog.newMethod();
    }


    protected void startSendReceipt() throws TransactionException, ExecutionException, InterruptedException {
        startTimer();
        CLog.newMethod();
    }


    protected void startValidateCard() throws TransactionException, ExecutionException, InterruptedException {
        startTimer();
        CLog.newMethod();
    }

    protected void startCancellation() throws TransactionException, ExecutionException, InterruptedException {
        startTimer();
        CLog.newMethod();
    }

    /**
     * Unlike the other start hooks this one is public.
     */
    public void startTransaction() throws TransactionException, ExecutionException, InterruptedException {
        startTimer();
        CLog.newMethod();
    }

    /**
     * Returns null in the base class, so a caller that uses the result relies on an override.
     */
    protected Communicate openCommunication(PinPadFunctions pinPadFunctions, Object object) throws TransactionException, ExecutionException, InterruptedException {
        cTimer.verify();
        CLog.newMethod();
        return null;
    }


    /**
     * Stores the pair used by the display, abort and close helpers; finishCommunication later
     * clears communicate but keeps pinPadFunctions.
     */
    protected void configureInternalCommunication(PinPadFunctions pinPadFunctions, Communicate communicate) {
        this.pinPadFunctions = pinPadFunctions;
        this.communicate = communicate;
    }


    protected GetTerminalResponse getTerminalInfo() throws TransactionException {
        cTimer.verify();
        CLog.newMethod();
        return null;
    }


    public void initializeTerminal(GetTerminalResponse terminalInfo) throws TransactionException{
        cTimer.verify();
        CLog.newMethod();
    }


    protected ReportResponse sendReportRequest() throws TransactionException {
        cTimer.verify();
        CLog.newMethod();
        return null;
    }


    /**
     * Calls restartTimer after the check, so the deadline counts again from the start of table
     * loading; readCardData does the same.
     */
    public void loadTable() throws TransactionException {
        cTimer.verify();
        cTimer.restartTimer();
        CLog.newMethod();
    }


    protected GetDataCardResponse readCardData(boolean isTyped) throws TransactionException {
        cTimer.verify();
        cTimer.restartTimer();
        CLog.newMethod();
        return null;
    }


    /**
     * isTyped false prompts INSERT_CARD and true prompts SWIPE_CARD; both prompts are sent
     * asynchronously, and the base version returns null.
     */
    public Card getCard(TransactionDataInfo tdi, boolean isTyped) throws TransactionException {
        cTimer.verify();
        CLog.newMethod();
        if (!isTyped) {
            sendUserFeedBack(UserInteractionEnum.INSERT_CARD);
        } else {
            sendUserFeedBack(UserInteractionEnum.SWIPE_CARD);
        }
        return null;
    }


    protected void saveReportResponse(ReportResponse response) {

        cTimer.stop();

    }


    protected void sendSmsReceiptData(ReceiptInfo receiptInfo) throws TransactionException, ExecutionException, InterruptedException {
        cTimer.verify();
        CLog.newMethod();
        sendUserFeedBack(UserInteractionEnum.WAIT_RESPONSE);

    }


    /**
     * The timer is stopped after the last check, so the wait for the server reply is not bound by
     * the terminal deadline; sendCancellationData follows the same order.
     */
    protected TransactionResponse sendCardData(GetDataCardResponse getDataCardResponse) throws TransactionException {
        cTimer.verify();
        cTimer.stop();
        CLog.newMethod();
        sendUserFeedBack(UserInteractionEnum.WAIT_RESPONSE);
        return null;
    }


    protected CancellationResponse sendCancellationData(TransactionResponse transactionResponse) throws TransactionException {
        cTimer.verify();
        cTimer.stop();
        CLog.newMethod();
        sendUserFeedBack(UserInteractionEnum.WAIT_RESPONSE);
        return null;
    }

    /**
     * Stops the timer before the removal prompt, so the time the cardholder takes to pull the card
     * is not timed.
     */
    public void removeCard() throws TransactionException {
        cTimer.verify();
        cTimer.stop();
        sendUserFeedBack(UserInteractionEnum.REMOVE_CARD);
    }


    protected void saveTransactionData(PinPadFunctions pinPadFunctions, Communicate communicate, TransactionResponse transactionResponse) throws TransactionException {
        cTimer.stop();

    }

    protected void saveCancelationData(CancellationResponse response, TransactionResponse transaction) throws TransactionException{
        cTimer.stop();
    }




    /**
     * Shows a terminal message, hands the request to main and blocks this thread until main stores
     * a non-null reply. For a List of products it shows "processando..." only when every product
     * is DEBIT; an empty list also counts, since isDebit starts true. The first non-debit product
     * stops the scan and shows the interaction name instead. The reply slot is cleared before the
     * request and after reading, so an earlier answer is not taken for this one. A
     * ServiceErrorEnum reply goes through testTerminalResponse, which throws for anything but
     * NO_ERROR.
     */
    protected Object requestUserInterator(UserInteractionEnum userInteraction, Object aditionalInfo) throws TransactionException {
        synchronized (this) {
            cTimer.verify();

            boolean isDebit = true;

            if (aditionalInfo instanceof List) {

                Iterator it = ((List<Product>) aditionalInfo).iterator();

                while(it.hasNext()){
                    Product product = (Product) it.next();

                    if (!product.getType().equals(TypeOfTransactionEnum.DEBIT)) {
                        isDebit=false;
                        break;

                    }else {
                        isDebit=true;
                    }

                }
                if (isDebit) {
                    showTerminalMessage("processando...", 0);
                }else{
                    showTerminalMessage(userInteraction.toString(), 0);
                }

            } else {
                showTerminalMessage(userInteraction.toString(), 0);
            }

            main.setObjectRequested(null);
            main.resquestInteraction(userInteraction, aditionalInfo);

            // Busy-wait until the interaction delivers a response
            while (main.getObjectRequested() == null) {
            }

            Object objectRequested = main.getObjectRequested();
            main.setObjectRequested(null);
            if (objectRequested instanceof ServiceErrorEnum) {
                testTerminalResponse((ServiceErrorEnum) objectRequested);
            }
            return objectRequested;
        }
    }




    /**
     * Posts the prompt from a new thread so the caller does not wait for main; synchronized only
     * covers starting the thread, so the order of prompts sent in quick succession depends on
     * thread scheduling.
     */
    protected synchronized void sendUserFeedBack(final UserInteractionEnum userInteractionEnum) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                main.resquestInteraction(userInteractionEnum, "");
            }
        }).start();
    }


    /**
     * Holds each message for 1500 ms after it is shown.
     */
    protected void showTerminalMessage(String string) throws TransactionException {
        showTerminalMessage(string,1500);
    }



    protected void showTerminalMessage(String string, int miliseconds) throws TransactionException {
        // The timer is checked outside the try, so a timeout still propagates. Display failures
        // below, including an error status of the DSP reply, are only logged; the status is not
        // shown through testTerminalResponse, which displays it and would come back here.
        cTimer.verify();
        try {
            CLog.w("Message Displayed: " + pinPadFunctions.showScreen(string));
            messageResponse = communicate.sendAndWaitAnswer(pinPadFunctions.showScreen(string), BcCommands.PP_DYSPLAY);

            CLog.w("Message Displayed Resoinse : " + messageResponse);

            pinPadFunctions.testTerminalResponse(pinPadFunctions.convertTerminalResponse(messageResponse));


        } catch (Exception e) {
            e.printStackTrace();
            CLog.e("Critical ERROR on showTerminalMessage");
        }
        // The pause runs even when the display failed; requestUserInterator passes 0 to return
        // without waiting.
        try {
            Thread.sleep(miliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows each string in order for 2000 ms; an empty list only checks the timer.
     */
    public void showTerminalMessage(List<String> strings) throws TransactionException {

        cTimer.verify();
        for (String str : strings) {
            showTerminalMessage(str,2000);
        }
    }

    /**
     * Stops the timer, then, if a connection is open, shows TIME_OUT for one second when the
     * deadline has passed. It then closes the port with the company name centred, or a plain close
     * when no name is set, ends the socket and drops communicate. Failures are only printed, so
     * they cannot replace the error the caller is reporting.
     */
    protected synchronized void finishCommunication() {

        try {
            cTimer.stop();
            if (communicate != null) {
                String companyName = initialDataInfo.getCompanyName();

                if (cTimer.timeExceeded()){

                    communicate.writeBluetoothData(pinPadFunctions.showScreen(ServiceErrorEnum.TIME_OUT.toString()));
                    Thread.sleep(1000);

                }

                if (companyName != null) {
                    communicate.writeBluetoothData(pinPadFunctions.closePort(CString.centerBcMessage(companyName)));
                } else {
                    communicate.writeBluetoothData(pinPadFunctions.closePort());
                }

                communicate.finishSocketConnection();
                communicate = null;


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns quietly on NO_ERROR. Otherwise it shows the text for the configured language for
     * 2000 ms, asks for card removal when the current card is a CardChip, and throws so that
     * doInBackground ends the flow.
     */
    protected void testTerminalResponse(ServiceErrorEnum serviceErrorEnum) throws TransactionException {

        if (!serviceErrorEnum.equals(ServiceErrorEnum.NO_ERROR)) {

            showTerminalMessage(serviceErrorEnum.toString(initialDataInfo.getLanguage()), 2000);

            if (this.card instanceof CardChip) {
                removeCard();
            }



            throw new TransactionException(serviceErrorEnum);


        }
    }


    /**
     * Same as testTerminalResponse but without the card-removal step.
     */
    protected void testGateWayTableResponse(ServiceErrorEnum serviceErrorEnum) throws TransactionException {

        if (!serviceErrorEnum.equals(ServiceErrorEnum.NO_ERROR)) {

            showTerminalMessage(serviceErrorEnum.toString(initialDataInfo.getLanguage()), 2000);
            throw new TransactionException(serviceErrorEnum);

        }

    }

    /**
     * Asks for a chip card's removal first, then shows the gateway's own messages for 2000 ms each
     * and attaches them to the exception; with a null or empty list it shows the language-specific
     * enum text instead.
     */
    protected void testGateWayTableResponse(ServiceErrorEnum serviceErrorEnum, List<String> messages) throws
                                                                                                      TransactionException {

        if (!serviceErrorEnum.equals(ServiceErrorEnum.NO_ERROR)) {
            if(card != null){
                if (card instanceof CardChip) {
                    removeCard();
                }
            }

            if (messages != null && messages.size() > 0) {
                showTerminalMessage(messages);
                throw new TransactionException(serviceErrorEnum, messages);

            } else {
                showTerminalMessage(serviceErrorEnum.toString(initialDataInfo.getLanguage()), 2000);
                throw new TransactionException(serviceErrorEnum);
            }

        }

    }


    /**
     * Sends the abort command and waits for its answer without checking the timer; any Throwable
     * is printed and swallowed, so aborting never fails the caller.
     */
    protected void abortTerminalLoop(){
        try {
            communicate.sendAndWaitAnswer(pinPadFunctions.abortFunction(), BcCommands.PP_ABORT);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Each call replaces the timer with a new one that uses the timeout from initialDataInfo and
     * registers this object as its listener.
     */
    private void startTimer() {
        cTimer = new CTimer(initialDataInfo.getTimeOftimeOut());
        cTimer.setListener(this);
        cTimer.start();
    }

    /**
     * Empty: the deadline is acted on where helpers call cTimer.verify() and in
     * finishCommunication through timeExceeded().
     */
    @Override
    public void onTimeExceed() {

    }



    /**
     * Gives subclasses read access to the private response, which doInBackground replaces for the
     * two transaction modes.
     */
    protected TransactionResponse getTransactionResponse(){
        return transactionResponse;
    }

}
