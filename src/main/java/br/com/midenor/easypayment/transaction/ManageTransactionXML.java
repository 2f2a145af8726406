/*
 * Runs every pin-pad flow behind the XML gateway: card payment, typed payment, card validation,
 * SMS receipt, cancellation, report, initialization, product load and split. Each start method
 * opens a serial or Bluetooth link and sends the port-open command. It hands that link to
 * configureInternalCommunication, reads the terminal info and re-initializes with the gateway when
 * the stored user record no longer matches. Only then does it do its own work. Table loading, card
 * reading and product choice share the card, product and products fields. A payment then goes to
 * an acquirer-specific BaseTransaction, whose fallback callback re-enters selectProduct. Most
 * other flows end by closing communication and calling main.callback.onSuccess, then clearing the
 * callback.
 */
package br.com.midenor.easypayment.transaction;

import android.content.Context;
import android.util.Log;

import br.com.midenor.easypayment.R;
import br.com.midenor.easypayment.acquirers.BaseCancellation;
import br.com.midenor.easypayment.acquirers.BaseTransaction;
import br.com.midenor.easypayment.acquirers.TransactionOptions;
import br.com.midenor.easypayment.acquirers.default_.Cancellation_Default;
import br.com.midenor.easypayment.acquirers.default_.Transaction_Default;
import br.com.midenor.easypayment.acquirers.pagseguro.Cancellation_PagSeguro;
import br.com.midenor.easypayment.acquirers.pagseguro.Transaction_PagSeguro;
import br.com.midenor.easypayment.data.DAO.establishment.EstablishmentSource;
import br.com.midenor.easypayment.data.DAO.helper.DataBaseHelperCSV;
import br.com.midenor.easypayment.data.DAO.helper.DataBaseHelperXml;
import br.com.midenor.easypayment.data.DAO.key.PublicKeySource;
import br.com.midenor.easypayment.data.DAO.products.ProductsSourceXml;
import br.com.midenor.easypayment.data.DAO.table.TableSourceXml;
import br.com.midenor.easypayment.data.DAO.user.UserSource;
import br.com.midenor.easypayment.data.domain.request.GetCardInfo;
import br.com.midenor.easypayment.data.domain.request.GetDataCardInfo;
import br.com.midenor.easypayment.data.domain.request.InitialDataInfo;
import br.com.midenor.easypayment.data.domain.request.ReceiptInfo;
import br.com.midenor.easypayment.data.domain.request.Request;
import br.com.midenor.easypayment.data.domain.request.SplitDataInfo;
import br.com.midenor.easypayment.data.domain.request.TableLoadInfoXml;
import br.com.midenor.easypayment.data.domain.request.TransactionDataInfo;
import br.com.midenor.easypayment.data.domain.request.ValidateCardInfo;
import br.com.midenor.easypayment.data.domain.response.Response;
import br.com.midenor.easypayment.data.domain.response.UserResponse;
import br.com.midenor.easypayment.data.domain.response.server.Product;
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.Card;
import br.com.midenor.easypayment.data.domain.response.terminal.CardChip;
import br.com.midenor.easypayment.data.domain.response.terminal.CardStripe;
import br.com.midenor.easypayment.data.domain.response.terminal.CardTyped;
import br.com.midenor.easypayment.data.domain.response.terminal.GetTerminalResponse;
import br.com.midenor.easypayment.data.gateway.GateWayXml;
import br.com.midenor.easypayment.enummeration.BcCommands;
import br.com.midenor.easypayment.enummeration.CardPermissionEnum;
import br.com.midenor.easypayment.enummeration.MainMethodsEnum;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.enummeration.TypeOfCommunicationEnum;
import br.com.midenor.easypayment.enummeration.TypeOfRequestAmountEnum;
import br.com.midenor.easypayment.enummeration.TypeOfServiceGateway;
import br.com.midenor.easypayment.enummeration.UserInteractionEnum;
import br.com.midenor.easypayment.error.TransactionException;
import br.com.midenor.easypayment.functions.communication.Communicate;
import br.com.midenor.easypayment.functions.communication.CommunicateBluetooth;
import br.com.midenor.easypayment.functions.communication.CommunicateSerial;
import br.com.midenor.easypayment.functions.pinpad.PinPadFunctions;
import br.com.midenor.easypayment.transaction.base.TransactionPinPadBase;
import br.com.midenor.easypayment.util.CLog;
import br.com.midenor.easypayment.util.CString;
import br.com.midenor.easypayment.util.GWXmlUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import garbeno.garbeno_2;

/**
 * Overrides the TransactionPinPadBase hooks. Each override calls super first and then sends its
 * terminal and gateway commands through the inherited communicate and pinPadFunctions fields.
 */
public class ManageTransactionXML extends TransactionPinPadBase {


    /**
     * Terminal info cache. initializeTerminal fills it and getTerminalInfo returns it when set.
     * Both option builders pass it to the acquirer classes.
     */
    private GetTerminalResponse getTerminalResponse;
    /**
     * Starts as an empty Product so that startTransaction can set both fallback flags before the
     * first card read. The user's choice replaces it in selectProduct or getTypedCard.
     */
    private Product product = new Product();
    /**
     * Working candidate list. getProducts fills it with every stored product. selectProduct and
     * getTypedCard then replace it with narrower filtered lists, step by step.
     */
    private List<Product> products = new ArrayList<>();
    /**
     * Only passed through to the transaction and cancellation options. Nothing in this class fills
     * it.
     */
    private GetDataCardInfo getDataCardInfo = new GetDataCardInfo();
    /**
     * setupTransaction builds it from product.acquirer. It is rebuilt on each selectProduct pass
     * that reaches a transaction start.
     */
    private BaseTransaction baseTransaction;
    /**
     * setupCancellation builds it from the acquirer of the stored transaction response.
     */
    BaseCancellation baseCancellation;
    private boolean deniedByCard = false;


    /**
     * Class constructor to start initialization terminal
     */
    public ManageTransactionXML(Context context, InitialDataInfo initialDataInfo, MainMethodsEnum mainMethodsEnum) {
        // Flow selected by mainMethodsEnum, with no extra request data.
        super(context, initialDataInfo, mainMethodsEnum);
    }

    /**
     * Used for the amount or report request, selected by the request-amount type.
     */
    public ManageTransactionXML(Context context, InitialDataInfo initialDataInfo, TypeOfRequestAmountEnum typeOfRequestAmountEnum) {
        super(context, initialDataInfo, typeOfRequestAmountEnum);
    }

    /**
     * Payment flow. transactionDataInfo later drives hasProduct, card permissions and the
     * split-mode check in verifyProducts.
     */
    public ManageTransactionXML(Context context, InitialDataInfo initialDataInfo, MainMethodsEnum mainMethodsEnum, TransactionDataInfo transactionDataInfo) {
        super(context, initialDataInfo, mainMethodsEnum, transactionDataInfo);
    }

    /**
     * Class constructor to start get card from terminal.
     */
    public ManageTransactionXML(Context context, InitialDataInfo initialDataInfo, MainMethodsEnum mainMethodsEnum, ValidateCardInfo validateCardinfo) {
        // validateCardinfo decides in startValidateCard whether the card is read from the terminal
        // or typed in. It is also the object the card is compared against.
        super(context, initialDataInfo, mainMethodsEnum, validateCardinfo);
    }

    /**
     * Class constructor to start send sms receipt.
     */
    public ManageTransactionXML(Context context, InitialDataInfo initialDataInfo, MainMethodsEnum mainMethodsEnum, ReceiptInfo receiptInfo) {
        // receiptInfo is sent unchanged to the gateway in sendSmsReceiptData.
        super(context, initialDataInfo, mainMethodsEnum, receiptInfo);
    }

    /**
     * Class constructor to start send split
     */
    public ManageTransactionXML(Context context, InitialDataInfo initialDataInfo, MainMethodsEnum mainMethodsEnum, SplitDataInfo splitDataInfo) {
        // splitDataInfo is turned into the gateway split request in splitTransaction.
        super(context, initialDataInfo, mainMethodsEnum, splitDataInfo);
        Log.e("SPLIT", "Split init");
    }

    /**
     * Class constructor to start cancellation.
     */
    public ManageTransactionXML(Context context, InitialDataInfo initialDataInfo, MainMethodsEnum mainMethodsEnum, TransactionResponse transactionResponse, Card card) {
        // The base constructor takes no card, so the card is stored separately.
        super(context, initialDataInfo, mainMethodsEnum, transactionResponse);
        // Needed because setupCancellation puts this card into the TransactionOptions for the
        // acquirer's cancellation class.
        this.card = card;
    }

    /**
     * Card payment. The order is: open link, initialize terminal, load tables, check products,
     * read card, choose product. Every later step uses the communicate and pinPadFunctions fields
     * and the tables set up before it.
     */
    @Override
    public void startTransaction() throws TransactionException, ExecutionException, InterruptedException {
        super.startTransaction();
        if (hasProduct()) {
            CLog.v("\tTransaction has Product :" + product);
        }
        Log.e("TAG", transactionDataInfo.toString());
        PinPadFunctions pinPadFunctions = new PinPadFunctions();
        configureInternalCommunication(pinPadFunctions, openCommunication(pinPadFunctions, initialDataInfo.getSocket()));
        showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0);
        this.initializeTerminal(this.getTerminalInfo());
        showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0);
        this.loadTable();
        this.verifyProducts();
        // In getCard's product branch, these flags decide whether a chip error becomes a dump
        // card. With both true, the stripe branch is tested first and wins on this initial read.
        product.setFallbackStripe(true);
        product.setFallbackTyped(true);
        // isFallback false: the first read shows the error text on the terminal, and any status
        // other than expired tables or a fallback case goes through testTerminalResponse.
        card = getCard(transactionDataInfo, false);
        // Control passes to selectProduct, which starts the acquirer transaction. This method
        // sends no success callback of its own.
        selectProduct(false);
    }

    /**
     * Split flow. It needs initialization and a table load but no card read or product check.
     */
    @Override
    public void startSplitTransaction() throws TransactionException, ExecutionException, InterruptedException {
        super.startSplitTransaction();
        Log.e("SPLIT", "Start split");
        PinPadFunctions pinPadFunctions = new PinPadFunctions();
        configureInternalCommunication(pinPadFunctions, openCommunication(pinPadFunctions, initialDataInfo.getSocket()));
        showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0);
        this.initializeTerminal(this.getTerminalInfo());
        showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0);
        this.loadTable();
        // splitTransaction sends the split request and also closes communication and reports
        // success itself.
        this.splitTransaction();
        this.finishCommunication();
    }

    /**
     * Typed payment. The card is built from user entries, and the product is chosen inside
     * getTypedCard before selectProduct runs.
     */
    @Override
    protected void startTypedTransaction() throws TransactionException, ExecutionException, InterruptedException {
        super.startTypedTransaction();
        PinPadFunctions pinPadFunctions = new PinPadFunctions();
        configureInternalCommunication(pinPadFunctions, openCommunication(pinPadFunctions, initialDataInfo.getSocket()));
        this.initializeTerminal(this.getTerminalInfo());
        this.loadTable();
        this.verifyProducts();
        // Asks in turn for PAN, product, expiry and CVV, narrowing the products list on the way.
        card = getTypedCard(false);
        showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0);
        selectProduct(false);
    }

    /**
     * Card validation. It reads or asks for a card, compares it with validateCardinfo using the
     * stored logical number, and reports the card to main only on a match.
     */
    @Override
    protected void startValidateCard() throws TransactionException, ExecutionException, InterruptedException {
        super.startValidateCard();
        PinPadFunctions pinPadFunctions = new PinPadFunctions();
        configureInternalCommunication(pinPadFunctions, openCommunication(pinPadFunctions, initialDataInfo.getSocket()));
        showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0);
        this.initializeTerminal(this.getTerminalInfo());
        showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0);
        this.loadTable();
        verifyProducts();
        // Validation brings no transaction data of its own. A generic one, marked with
        // setProduct(true), lets getCard build its request. It is assigned after verifyProducts,
        // which tolerates a null transactionDataInfo.
        transactionDataInfo = getGenericTransactionInfo();
        // isCardValidation chooses a terminal read; otherwise PAN and expiry are typed in, with no
        // product filtering.
        if (validateCardinfo.isCardValidation()) {
            card = getCard(transactionDataInfo, false);
        } else {
            card = getTypedCardForValidation();
        }
        // Ends the terminal's wait loop before the card is compared and messages are shown.
        this.abortTerminalLoop();
        try {
            // The terminal logical number is the one stored by initializeTerminal from the
            // gateway's initialization response.
            if (validateCardinfo.equals(card, new UserSource(context).getUserResponse().getTerminalLogicalNumber())) {
                showTerminalMessage(CString.centerBcMessage("cartao valido"), 2000);
                main.setValidateCardResult(card);
                CLog.e("ValidCard");
                // Only a chip card is still sitting in the reader, so only then is removal
                // requested.
                if (card instanceof CardChip) {
                    this.removeCard();
                }
            } else {
                showTerminalMessage(CString.centerBcMessage("cartao invalido", "para operacao"), 2000);
                // Thrown inside the try; the catch below rethrows it unchanged.
                throw new TransactionException(ServiceErrorEnum.INVALID_CARD);
            }
        } catch (Exception e) {
            // A TransactionException keeps its own error. Any other exception, for example from
            // reading the user record, is passed to testTerminalResponse as INVALID_CARD.
            if (e instanceof TransactionException) {
                throw (TransactionException) e;
            } else {
                testTerminalResponse(ServiceErrorEnum.INVALID_CARD);
            }
        }
        this.finishCommunication();
        // main.callback must be set when this flow starts. It is notified once and then cleared.
        main.callback.onSuccess();
        main.callback = null;
    }

    /**
     * Receipt flow. It initializes the terminal but skips the table load, because only the gateway
     * is contacted.
     */
    @Override
    protected void startSendReceipt() throws TransactionException, ExecutionException, InterruptedException {
        super.startSendReceipt();
        PinPadFunctions pinPadFunctions = new PinPadFunctions();
        configureInternalCommunication(pinPadFunctions, openCommunication(pinPadFunctions, initialDataInfo.getSocket()));
        showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0);
        this.initializeTerminal(this.getTerminalInfo());
        sendSmsReceiptData(receiptInfo);
        this.finishCommunication();
        main.callback.onSuccess();
        main.callback = null;
    }

    /**
     * Cancellation flow. It initializes only, then delegates to the acquirer's cancellation class.
     */
    @Override
    protected void startCancellation() throws TransactionException, ExecutionException, InterruptedException {
        super.startCancellation();
        PinPadFunctions pinPadFunctions = new PinPadFunctions();
        configureInternalCommunication(pinPadFunctions, openCommunication(pinPadFunctions, initialDataInfo.getSocket()));
        showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0);
        this.initializeTerminal(this.getTerminalInfo());
        // Builds baseCancellation from getTransactionResponse's acquirer. It must run before
        // cancel, or the field stays null.
        setupCancellation();
        baseCancellation.cancel(getTransactionResponse());
    }


    /**
     * Despite the name, this flow sends a report request and stores its response. No card or table
     * work is done.
     */
    @Override
    protected void startGetAmount() throws TransactionException, ExecutionException, InterruptedException {
        super.startGetAmount();
        PinPadFunctions pinPadFunctions = new PinPadFunctions();
        configureInternalCommunication(pinPadFunctions, openCommunication(pinPadFunctions, initialDataInfo.getSocket()));
        showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0);
        this.initializeTerminal(this.getTerminalInfo());
        // The response from sendReportRequest is saved directly by saveReportResponse.
        this.saveReportResponse(sendReportRequest());
        this.finishCommunication();
        main.callback.onSuccess();
        main.callback = null;
    }

    /**
     * Initialization flow. initializeTerminal always runs, but tables and products are refreshed
     * only on request.
     */
    @Override
    protected void startInitialization() throws TransactionException, ExecutionException, InterruptedException {
        super.startInitialization();
        PinPadFunctions pinPadFunctions = new PinPadFunctions();
        configureInternalCommunication(pinPadFunctions, openCommunication(pinPadFunctions, initialDataInfo.getSocket()));
        showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0);
        this.initializeTerminal(this.getTerminalInfo());
        showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0);
        // With isUpdateTable false, only the gateway initialization check inside
        // initializeTerminal runs.
        if (initialDataInfo.isUpdateTable()) {
            this.loadTable();
            this.verifyProducts();
        }
        this.finishCommunication();
        main.callback.onSuccess();
        main.callback = null;
    }

    /**
     * Product refresh flow: initialize, load tables and require at least one stored product.
     */
    @Override
    protected void startLoadProducts() throws TransactionException, ExecutionException, InterruptedException {
        super.startLoadProducts();
        PinPadFunctions pinPadFunctions = new PinPadFunctions();
        configureInternalCommunication(pinPadFunctions, openCommunication(pinPadFunctions, initialDataInfo.getSocket()));
        this.initializeTerminal(this.getTerminalInfo());
        showTerminalMessage(CString.centerBcMessage(context.getString(R.string.processing)), 0);
        this.loadTable();
        this.verifyProducts();
        this.finishCommunication();
        main.callback.onSuccess();
        main.callback = null;
    }

    /**
     * Returns the cached terminal info when initializeTerminal has stored it. Otherwise it sends
     * PP_GET_INFO, checks the status and parses the reply.
     */
    @Override
    protected GetTerminalResponse getTerminalInfo() throws TransactionException {
        super.getTerminalInfo();
        if (getTerminalResponse == null) {
            // messageResponse is an inherited field. getCard also overwrites it, so it only holds
            // the latest terminal reply.
            messageResponse = communicate.sendAndWaitAnswer(pinPadFunctions.getTerminalInfo(), BcCommands.PP_GET_INFO);
            ServiceErrorEnum serviceErrorEnum = pinPadFunctions.convertTerminalResponse(messageResponse);
            this.testTerminalResponse(serviceErrorEnum);
            GetTerminalResponse getTerminalResponse = pinPadFunctions.getTerminalResponse(messageResponse);
            CLog.d("\tSerial number " + getTerminalResponse.getSerialNumber());
            // The fresh value is not cached here. A second call before initializeTerminal sends
            // PP_GET_INFO again.
            return getTerminalResponse;
        } else {
            return getTerminalResponse;
        }
    }

    /**
     * Compares the stored user record with the current setup. On any difference it wipes local
     * data, asks the gateway for a new initialization and stores the returned identifiers.
     */
    @Override
    public void initializeTerminal(GetTerminalResponse getTerminalInfo) throws TransactionException {
        try {
            super.initializeTerminal(getTerminalInfo);
            // Cached first, so later getTerminalInfo calls in the same object skip the terminal
            // round trip.
            this.getTerminalResponse = getTerminalInfo;
            UserSource userSource = new UserSource(context);
            UserResponse userResponse = userSource.getUserResponse();
            // Re-initializes when any of these differ: register, serial number, environment key or
            // time-zone display name. The environment key is environment plus gateway enum text
            // plus URL. For environment "A", gateway "B" and a null URL it is "AB"; a URL is
            // appended when present.
            if (userResponse.getUserRegister() == null ||
                    !userResponse.getUserRegister().equals(initialDataInfo.getUserRegister()) ||
                    userResponse.getTerminalSerialNumber() == null ||
                    !userResponse.getTerminalSerialNumber().equals(getTerminalInfo.getSerialNumber()) ||
                    !userResponse.getUserEnviroment().equals(initialDataInfo.getEnvironmentOfTkpp() + initialDataInfo.getWichGateWayEnum().toString() + (initialDataInfo.getUrlEnvironment() == null ? "" : initialDataInfo.getUrlEnvironment()))
                    || !userResponse.getTimeZone().equals(initialDataInfo.getTimeZone().getDisplayName())) {
                // dropOldTables replaces the stored record with a blank one. Re-reading it gives a
                // fresh object to fill, which also clears the table date and timestamps, so
                // loadTable will do a full reload.
                this.dropOldTables();
                userResponse = userSource.getUserResponse();
                GateWayXml gateWayXml = new GateWayXml(context, initialDataInfo);
                // The message is built twice, once for the log and once for the request. Both
                // calls get the same inputs.
                CLog.e("\tNew initialization\n\n Initialization message sent:" + GWXmlUtil.makeInitializationMessage(initialDataInfo, getTerminalInfo));
                gateWayXml.setRequest(GWXmlUtil.makeInitializationMessage(initialDataInfo, getTerminalInfo));
                gateWayXml.setTag(TypeOfServiceGateway.SEND_RECEIVE);
                gateWayXml.setClass(Request.RequestInitialization.class);
                // get() blocks this thread until the gateway task finishes, so the response object
                // can be read right away.
                gateWayXml.executeOnExecutor(THREAD_POOL_EXECUTOR).get();
                Response response = (Response) gateWayXml.getObject();
                ServiceErrorEnum serviceErrorEnum = GWXmlUtil.convertGateWayResponse(response);
                // The error check comes before the cast on the next line, which assumes an
                // initialization response.
                this.testGateWayTableResponse(serviceErrorEnum, response.display.lines);
                Response.ResponseInitialization responseInitialization = (Response.ResponseInitialization) response;
                showTerminalMessage(responseInitialization.display.lines);
                // Logical number and branch code come from the gateway. The rest is copied from
                // the terminal and the setup data.
                userResponse.setTerminalLogicalNumber(responseInitialization.logicalNumber);
                userResponse.setCodBranch(responseInitialization.codBranch);
                userResponse.setTerminalSerialNumber(getTerminalInfo.getSerialNumber());
                userResponse.setUserRegister(initialDataInfo.getUserRegister());
                // Built by the same expression as the comparison above, so the next call with an
                // unchanged setup finds a match and skips re-initialization.
                userResponse.setUserEnviroment(initialDataInfo.getEnvironmentOfTkpp() + initialDataInfo.getWichGateWayEnum().toString() + (initialDataInfo.getUrlEnvironment() == null ? "" : initialDataInfo.getUrlEnvironment()));
                userResponse.setFirmWare(getTerminalInfo.getFirmWare());
                userResponse.setModelOfTerminal(getTerminalInfo.getModelOfTerminal());
                userResponse.setLibraryVersion(getTerminalInfo.getLibraryVersion());
                userResponse.setMakerTerminal(getTerminalInfo.getMakerTerminal());
                userResponse.setTimeZone(initialDataInfo.getTimeZone().getDisplayName());
                userSource.updateUserResponse(userResponse);
            }
        } catch (Exception e) {
            if (e instanceof TransactionException) {
                throw (TransactionException) e;
            } else {
                throw new TransactionException(ServiceErrorEnum.INCIALIZATION_ERROR);
            }
        } finally {
            CLog.emptyLine();
        }
    }

    /**
     * Runs at most once per calendar day in the configured time zone. It asks the gateway for
     * table changes, rewrites local tables, streams every CAPK and AID table to the terminal, then
     * stores products and the new timestamp.
     */
    @Override
    public void loadTable() throws TransactionException {
        try {
            super.loadTable();
            UserSource userSource = new UserSource(context);
            UserResponse userResponse = userSource.getUserResponse();
            // The day is written as year, month and day in the setup's time zone. If today's text
            // equals the stored one, the whole body is skipped.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setTimeZone(initialDataInfo.getTimeZone());
            java.util.Date date = new java.util.Date();
            if (userResponse.getDateTableLoad() == null || !userResponse.getDateTableLoad().equals(format.format(date))) {
                // The counter is reset before each gateway table request.
                userResponse.setCount(0);
                GateWayXml gateWayXml = new GateWayXml(context, initialDataInfo);
                Request.RequestTableLoad requestObject;
                // An empty timestamp, as after dropOldTables or an expired-table reset, lets the
                // gateway object build the request from the user record. Otherwise the request
                // lists the stored CAPK and AID tables.
                if (userResponse.getTimeStamp().equals("")) {
                    requestObject = (Request.RequestTableLoad) gateWayXml.makeTableObject(userResponse);
                } else {
                    TableSourceXml tableSourceXml = new TableSourceXml(context);
                    tableSourceXml.open();
                    requestObject = GWXmlUtil.makeTableObject(context, initialDataInfo, tableSourceXml.getCapkTables(), tableSourceXml.getAidTables(), userResponse);
                    tableSourceXml.close();
                }
                gateWayXml.setRequest(requestObject);
                gateWayXml.setClass(Request.RequestTableLoad.class);
                gateWayXml.setTag(TypeOfServiceGateway.SEND_RECEIVE);
                gateWayXml.executeOnExecutor(THREAD_POOL_EXECUTOR).get();
                Response response = (Response) gateWayXml.getObject();
                ServiceErrorEnum serviceErrorEnum = GWXmlUtil.convertGateWayResponse(response);
                // Only success touches the databases and the terminal. The branches below handle
                // other outcomes without sending tables.
                if (serviceErrorEnum.equals(ServiceErrorEnum.NO_ERROR)) {
                    Response.ResponseTableLoad responseTableLoad = (Response.ResponseTableLoad) response;
                    TableSourceXml tableSourceXml = new TableSourceXml(context);
                    ProductsSourceXml productsSourceXml = new ProductsSourceXml(context);
                    productsSourceXml.open();
                    tableSourceXml.open();
                    // The establishment is always saved. The public key is saved only when its
                    // value is not empty.
                    new EstablishmentSource(context).save(responseTableLoad.establishmentLoad);
                    if (!responseTableLoad.publicKey.value.equals("")) {
                        new PublicKeySource(context).save(responseTableLoad.publicKey);
                    }
                    // A new timestamp means a full replace: products and tables are deleted, then
                    // the full list is inserted. An equal timestamp merges with
                    // insertDifferentTables.
                    if (!userResponse.getTimeStamp().equals(responseTableLoad.timestamp)) {
                        CLog.d("\tDifferent timeStamp old: " + userResponse.getTimeStamp() + " new: " + responseTableLoad.timestamp);
                        productsSourceXml.deleteProducts();
                        tableSourceXml.deleteTables();
                        List<TableLoadInfoXml> tableLoadInfoXmlList = GWXmlUtil.convertToTableLoadXml(responseTableLoad);
                        if (tableLoadInfoXmlList != null && tableLoadInfoXmlList.size() > 0) {
                            CLog.d("\tTable size < 0");
                            tableSourceXml.insertTables(tableLoadInfoXmlList);
                        }
                    } else {
                        CLog.d("\tEquals timeStamp");
                        List<TableLoadInfoXml> tableLoadInfoXmlList = GWXmlUtil.convertToTableLoadXml(responseTableLoad);
                        if (tableLoadInfoXmlList != null && tableLoadInfoXmlList.size() > 0) {
                            CLog.d("\tTable size > 0");
                            tableSourceXml.insertDifferentTables(tableLoadInfoXmlList);
                        }
                    }
                    // The terminal stamp is ten characters: month, day, hour, minute and second,
                    // with no year. It is sent with the acquirer identifier in the load-init
                    // command.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddHHmmss");
                    simpleDateFormat.setTimeZone(initialDataInfo.getTimeZone());
                    userResponse.setTimeStampBc(simpleDateFormat.format(new java.util.Date()));
                    userResponse.setTradingName(responseTableLoad.establishmentLoad.tradingName);
                    String message = pinPadFunctions.tableLoadInit(userResponse.getTimeStampBc(),
                            initialDataInfo.getAcquire().getIdentifier());
                    String initResponse = communicate.sendAndWaitAnswer(message, BcCommands.PP_TABLE_LOAD_INIT);
                    CLog.d(pinPadFunctions.tableLoadInit(userResponse.getTimeStampBc(),
                            initialDataInfo.getAcquire().getIdentifier()));
                    CLog.d(initResponse);
                    ServiceErrorEnum initStatus = pinPadFunctions.convertTerminalResponse(initResponse);
                    // TABLE_EXPIRED is accepted here like NO_ERROR, because a fresh load is what
                    // follows. Any other status goes to testTerminalResponse.
                    if (initStatus.equals(ServiceErrorEnum.NO_ERROR) ||
                            initStatus.equals(ServiceErrorEnum.TABLE_EXPIRED)) {
                        CLog.d("TABLE EXPIRED");

                    } else {
                        testTerminalResponse(initStatus);
                    }
                    // All CAPK records are sent before all AID records, each as its own
                    // PP_TABLE_LOAD_REC. Every reply is checked before the next record is sent.
                    for (TableLoadInfoXml table : tableSourceXml.getCapkTables()) {
                        String recResponse = communicate.sendAndWaitAnswer(pinPadFunctions
                                        .loadTableEmv(table.getTable()),
                                BcCommands.PP_TABLE_LOAD_REC);
                        ServiceErrorEnum service = pinPadFunctions.convertTerminalResponse(recResponse);
                        testTerminalResponse(service);
                    }
                    for (TableLoadInfoXml table : tableSourceXml.getAidTables()) {
                        String recResponse = communicate.sendAndWaitAnswer(pinPadFunctions
                                        .loadTableEmv(table.getTable()),
                                BcCommands.PP_TABLE_LOAD_REC);
                        ServiceErrorEnum service = pinPadFunctions.convertTerminalResponse(recResponse);
                        testTerminalResponse(service);
                    }
                    // PP_TABLE_LOAD_END closes the sequence opened by PP_TABLE_LOAD_INIT. It is
                    // sent even when there are no records.
                    String endResponse = communicate.sendAndWaitAnswer(pinPadFunctions
                            .tableLoadEnd(), BcCommands.PP_TABLE_LOAD_END);
                    Log.e("TAG", endResponse);
                    ServiceErrorEnum service = pinPadFunctions.convertTerminalResponse(endResponse);
                    testTerminalResponse(service);
                    // The day is set only after the terminal load. An exception earlier leaves it
                    // unsaved, so the next call retries.
                    userResponse.setDateTableLoad(format.format(date));
                    showTerminalMessage(response.display.lines);
                    // Still compares with the old timestamp, which is only replaced on the next
                    // line. Swapping these two lines would stop products from ever being reloaded.
                    if (!userResponse.getTimeStamp().equals(responseTableLoad.timestamp)) {
                        this.loadProducts(productsSourceXml, responseTableLoad, gateWayXml);
                    }
                    userResponse.setTimeStamp(responseTableLoad.timestamp);
                    // A timestamp of "0" from the gateway is reported as INVALID_ERROR after the
                    // tables are loaded.
                    if (userResponse.getTimeStamp().equals("0")) {
                        this.testGateWayTableResponse(ServiceErrorEnum.INVALID_ERROR);
                    }
                    userSource.updateUserResponse(userResponse);
                    tableSourceXml.close();
                    productsSourceXml.close();
                } else if ((response.code == 301 || response.code == 302) && !userResponse.getTimeStamp().equals("")) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddHHmmss");
                    simpleDateFormat.setTimeZone(initialDataInfo.getTimeZone());
                    userResponse.setTimeStampBc(simpleDateFormat.format(new java.util.Date()));
                    userResponse.setDateTableLoad(format.format(date));
                    userSource.updateUserResponse(userResponse);
                } else if (serviceErrorEnum.equals(ServiceErrorEnum.TABLE_ALREADY_UPDATE)) {
                    userResponse.setDateTableLoad(format.format(date));
                    userSource.updateUserResponse(userResponse);
                } else {
                    this.testGateWayTableResponse(serviceErrorEnum, response.display.lines);
                }
            }
        } catch (Exception e) {
            // Any other exception, such as a failed database call, becomes TABLE_ERROR.
            if (e instanceof TransactionException) {
                throw (TransactionException) e;
            } else {
                throw new TransactionException(ServiceErrorEnum.TABLE_ERROR);
            }
        } finally {
            CLog.emptyLine();
        }
    }

    /**
     * Any exception counts as "no product", including a NullPointerException when
     * transactionDataInfo is null.
     */
    private boolean hasProduct() {
        try {
            return transactionDataInfo.hasProduct();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends PP_GET_CARD and turns the terminal status into a result. The result is a parsed card,
     * a dump marker card for fallback, a retry after an expired-table reload, or (in one case)
     * null. The product branch uses product flags; the other branch uses transaction permissions.
     */
    @Override
    public Card getCard(TransactionDataInfo transactionDataInfo, boolean isFallback) throws TransactionException {
        try {
            super.getCard(transactionDataInfo, isFallback);
            UserSource userSource = new UserSource(context);
            UserResponse userResponse = userSource.getUserResponse();
            if (hasProduct()) {
                GetCardInfo getCardInfo = main.getProductGetCard(initialDataInfo, transactionDataInfo, userResponse);
                CLog.e("\tGetcard message sent to terminal:" + pinPadFunctions.getCard(getCardInfo));
                messageResponse = communicate.sendAndWaitAnswer(pinPadFunctions.getCard(getCardInfo), BcCommands.PP_GET_CARD);
                ServiceErrorEnum serviceErrorEnum = pinPadFunctions.convertTerminalResponse(messageResponse);
                CLog.e("\tGetcard message response terminal:" + serviceErrorEnum);
                sendUserFeedBack(UserInteractionEnum.WAIT_RESPONSE);
                sendUserFeedBack(UserInteractionEnum.CARD_INSERTED);
                // The chip-error statuses (CARD_DUMP, PP_CARDAPPNAUT, PP_CARDAPPNAV, PP_ERRCARD)
                // or FALLBACK_ERROR become a stripe fallback when the product allows it. For
                // example, PP_ERRCARD with isFallbackStripe true returns a dump CardChip.
                if ((serviceErrorEnum.equals(ServiceErrorEnum.CARD_DUMP)
                        || serviceErrorEnum.equals(ServiceErrorEnum.PP_CARDAPPNAUT)
                        || serviceErrorEnum.equals(ServiceErrorEnum.PP_CARDAPPNAV)
                        || serviceErrorEnum.equals(ServiceErrorEnum.PP_ERRCARD)
                ) && product.isFallbackStripe()
                        || serviceErrorEnum.equals(ServiceErrorEnum.FALLBACK_ERROR) &&
                        product.isFallbackStripe()
                ) {
                    // A CardChip marked as dump is the signal selectProduct uses to remove the
                    // card and ask for a stripe read.
                    Card cardStripe = new CardChip();
                    cardStripe.setCardDump(true);
                    // The error text is shown only on the first read, not on a fallback re-read.
                    if (!isFallback) {
                        showTerminalMessage(serviceErrorEnum.toString(), 1000);
                    }
                    return cardStripe;
                } else if ((serviceErrorEnum.equals(ServiceErrorEnum.CARD_DUMP)
                        || serviceErrorEnum.equals(ServiceErrorEnum.PP_CARDAPPNAUT)
                        || serviceErrorEnum.equals(ServiceErrorEnum.PP_CARDAPPNAV)
                        || serviceErrorEnum.equals(ServiceErrorEnum.PP_ERRCARD)
                ) && product.isFallbackTyped()
                        || serviceErrorEnum.equals(ServiceErrorEnum.FALLBACK_ERROR) &&
                        product.isFallbackTyped()
                ) {
                    // A plain Card matches none of selectProduct's card-type checks. As a dump
                    // card that is not a chip, it leads to typed entry.
                    Card cardTyped = new Card();
                    cardTyped.setCardDump(true);
                    if (!isFallback) {
                        showTerminalMessage(serviceErrorEnum.toString(), 1000);
                    }
                    return cardTyped;
                }
                // Clears the stored day and every timestamp, so loadTable requests a full table
                // set and reloads the terminal. The card is then read again as a first attempt.
                if (serviceErrorEnum.equals(ServiceErrorEnum.TABLE_EXPIRED)) {
                    userResponse.setDateTableLoad("");
                    userResponse.setTimeStampAID("0");
                    userResponse.setTimeStampCapk("0");
                    userResponse.setTimeStampBc("");
                    userResponse.setTimeStamp("");
                    userSource.updateUserResponse(userResponse);
                    this.loadTable();
                    return getCard(transactionDataInfo, false);
                } else if (isFallback && serviceErrorEnum.equals(ServiceErrorEnum.NO_ERROR)) {
                    return pinPadFunctions.getCardResponse(messageResponse);
                } else {
                    testTerminalResponse(serviceErrorEnum);
                    return pinPadFunctions.getCardResponse(messageResponse);
                }
            } else {
                // Without a product flag, fallback depends on the FALLBACK_CARD permission in
                // transactionDataInfo instead of product settings.
                GetCardInfo getCardInfo = main.getDefaultGetCard(initialDataInfo, transactionDataInfo, userResponse);
                CLog.e("\tGetcard message sent to terminal:" + pinPadFunctions.getCard(getCardInfo));
                messageResponse = communicate.sendAndWaitAnswer(pinPadFunctions
                        .getCard(getCardInfo), BcCommands.PP_GET_CARD);
                ServiceErrorEnum serviceErrorEnum = pinPadFunctions.convertTerminalResponse(messageResponse);
                CLog.e("\tGetcard message response terminal:" + serviceErrorEnum);
                if ((serviceErrorEnum.equals(ServiceErrorEnum.CARD_DUMP)
                        || serviceErrorEnum.equals(ServiceErrorEnum.PP_CARDAPPNAUT)
                        || serviceErrorEnum.equals(ServiceErrorEnum.PP_CARDAPPNAV)
                        || serviceErrorEnum.equals(ServiceErrorEnum.PP_ERRCARD)
                ) && transactionDataInfo.hasPermission(CardPermissionEnum.FALLBACK_CARD)
                        || serviceErrorEnum.equals(ServiceErrorEnum.FALLBACK_ERROR) &&
                        transactionDataInfo.hasPermission(CardPermissionEnum.FALLBACK_CARD)
                ) {
                    // Always a plain dump Card here, whatever the failing status was. The error
                    // text is shown without checking isFallback.
                    Card cardStripe = new Card();
                    cardStripe.setCardDump(true);
                    showTerminalMessage(serviceErrorEnum.toString(), 1000);
                    return cardStripe;
                } else if (serviceErrorEnum.equals(ServiceErrorEnum.TABLE_EXPIRED)) {
                    userResponse.setDateTableLoad("");
                    userResponse.setTimeStampAID("0");
                    userResponse.setTimeStampCapk("0");
                    userSource.updateUserResponse(userResponse);
                    this.loadTable();
                    return getCard(transactionDataInfo, false);
                } else if (isFallback && serviceErrorEnum.equals(ServiceErrorEnum.NO_ERROR)) {
                    return pinPadFunctions.getCardResponse(messageResponse);
                } else if (isFallback && transactionDataInfo.hasPermission(CardPermissionEnum.FALLBACK_CARD_TYPED)) {
                    CLog.e("\tFallback typed requested");
                    return null;
                } else {
                    testTerminalResponse(serviceErrorEnum);
                    return pinPadFunctions.getCardResponse(messageResponse);
                }
            }
        } catch (Exception e) {
            // A non-TransactionException first goes to testTerminalResponse as GET_CARD_ERROR,
            // then is rethrown as GET_CARD_ERROR.
            if (!(e instanceof TransactionException)) {
                this.testTerminalResponse(ServiceErrorEnum.GET_CARD_ERROR);
            }
            if (e instanceof TransactionException) {
                // An INVALID_PAN error shows its text and asks for card removal before it is
                // rethrown.
                if (((TransactionException) e).getError().equals(ServiceErrorEnum.INVALID_PAN)) {
                    showTerminalMessage(String.valueOf(ServiceErrorEnum.INVALID_PAN), 1000);
                    removeCard();
                }
                throw (TransactionException) e;
            } else {
                throw new TransactionException(ServiceErrorEnum.GET_CARD_ERROR);
            }
        } finally {
            CLog.emptyLine();
        }
    }

    /**
     * Stores the products from the table response. An empty or null list is NO_PRODUCTS, and other
     * failures become PRODUCT_ERROR. The source is closed in every case.
     */
    private void loadProducts(ProductsSourceXml productsSourceXml, Response.ResponseTableLoad responseTableLoad, GateWayXml gateWayXml) throws TransactionException {
        try {
            List<Product> products = GWXmlUtil.convertToProducts(responseTableLoad);
            if (products != null && products.size() > 0) {
                productsSourceXml.insertProducts(products);
            } else {
                throw new TransactionException(ServiceErrorEnum.NO_PRODUCTS);
            }
        } catch (Exception e) {
            if (e instanceof TransactionException) {
                throw (TransactionException) e;
            } else {
                throw new TransactionException(ServiceErrorEnum.PRODUCT_ERROR);
            }
        } finally {
            productsSourceXml.close();
        }
    }

    /**
     * Reloads every stored product and requires at least one. It then rejects split mode when the
     * stored establishment forbids it. Flows without transaction data skip the split check.
     */
    private void verifyProducts() throws TransactionException {
        try {
            Log.e("PRODUCTS", "getProducts");
            getProducts();
            Log.e("PRODUCTS", "validateProducts");
            validateProducts(products);
            Log.e("PRODUCTS", "EstablishmentSource");
            Response.ResponseTableLoad.EstablishmentLoad establishmentLoad = new EstablishmentSource(context).load();
            Log.e("PRODUCTS", "!establishmentLoad.allowSplit && transactionDataInfo.getSplitMode()");
            // transactionDataInfo is null in flows such as initialization, so the null test must
            // come before getSplitMode.
            if (!establishmentLoad.allowSplit && transactionDataInfo != null && transactionDataInfo.getSplitMode()) {
                throw new TransactionException(ServiceErrorEnum.SPLIT_PERMISSION_ERROR);
            }
        } catch (Exception e) {
            if (e instanceof TransactionException) {
                throw (TransactionException) e;
            } else {
                // For example, a null establishment from load causes a NullPointerException, which
                // is reported as VERIFY_PRODUCTS_ERROR.
                throw new TransactionException(ServiceErrorEnum.VERIFY_PRODUCTS_ERROR);
            }
        }
    }

    /**
     * Drops the tables of both database helpers and stores a new UserResponse over the old record.
     * This empties the table day and timestamps, so the next loadTable does a full request.
     */
    private void dropOldTables() {
        new DataBaseHelperCSV(context).dropTables();
        new DataBaseHelperXml(context).dropTables();
        UserResponse userResponse = new UserResponse();
        UserSource userSource = new UserSource(context);
        userSource.updateUserResponse(userResponse);
        CLog.e("\tLocal data base are clear");
    }

    @Override
    protected Communicate openCommunication(PinPadFunctions pinPadFunctions, Object socket) throws TransactionException, ExecutionException, InterruptedException {
        // Chooses the transport from the communication type, opens it and sends the port-open
        // command. The status is checked before the link is returned to the caller.
        super.openCommunication(pinPadFunctions, socket);
        Communicate<String, String> communicate;
        // Any type other than BLUETOOTH_PAX requires the socket to be a garbeno_2 instance, because
        // it is cast without a check.
        if (initialDataInfo.getTypeOfCommunication().equals(TypeOfCommunicationEnum.BLUETOOTH_PAX)) {
            communicate = new CommunicateBluetooth(socket);
        } else {
            communicate = new CommunicateSerial((garbeno_2) socket);
        }
        // The socket must be open before the first command. Every later sendAndWaitAnswer goes
        // over this connection.
        communicate.openSocketConnection();
        Log.e("TAG", pinPadFunctions.portOpen());
        messageResponse = communicate.sendAndWaitAnswer(pinPadFunctions.portOpen(), BcCommands
                .PP_OPEN);
        // The port-open reply is checked, so a link the terminal refused never reaches
        // configureInternalCommunication.
        ServiceErrorEnum error = pinPadFunctions.convertTerminalResponse(messageResponse);
        testTerminalResponse(error);
        return communicate;
    }

    /**
     * Builds the shared options without transaction data or product, because cancellation works
     * from the stored transaction response.
     */
    private void setupCancellation() {
        TransactionOptions options = new TransactionOptions.Builder()
                .with(card)
                .with(context)
                .with(initialDataInfo)
                .with(main)
                .with(getTerminalResponse)
                .with(getDataCardInfo)
                .with(communicate)
                .with(pinPadFunctions).build();
        // Matching ignores case: "pagseguro" and "PagSeguro" both select the PagSeguro class, and
        // any other text selects the default class. A null acquirer throws from toUpperCase.
        switch (getTransactionResponse().getAcquirer().toUpperCase()) {
            case "PAGSEGURO":
                baseCancellation = new Cancellation_PagSeguro(options);
                break;
            default:
                baseCancellation = new Cancellation_Default(options);
        }
    }

    /**
     * Builds options from the current card, product and link, then picks the acquirer class from
     * the chosen product. Called only after product selection, so product.acquirer comes from the
     * stored product.
     */
    private void setupTransaction() {
        TransactionOptions options = new TransactionOptions.Builder()
                .with(card)
                .with(context)
                .with(initialDataInfo)
                .with(transactionDataInfo)
                .with(main)
                .with(product)
                .with(getTerminalResponse)
                .with(getDataCardInfo)
                .with(communicate)
                .with(pinPadFunctions).build();
        // Same case-insensitive choice as in cancellation, but keyed on product.acquirer.
        switch (product.acquirer.toUpperCase()) {
            case "PAGSEGURO":
                baseTransaction = new Transaction_PagSeguro(options);
                break;
            default:
                baseTransaction = new Transaction_Default(options);
        }
        // The acquirer transaction calls this to restart product selection with the given fallback
        // flag. selectProduct then builds a new baseTransaction, replacing this one.
        baseTransaction.setCallbackFallback(new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean fallback) {
                // Failures from the re-entry cannot be thrown out of invoke. Instead,
                // communication is closed, the error is recorded, the response cleared, and onFail
                // is called only if a callback is still set.
                try {
                    selectProduct(fallback);
                } catch (TransactionException e) {
                    finishCommunication();
                    main.addError(e);
                    main.setTransactionResponse(null);
                    if (main.callback != null) {
                        main.callback.onFail(e);
                    }
                    CLog.emptyLine(e.getMessage());
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Sends the split request to the gateway and waits for it. It checks the result, shows a
     * confirmation, closes communication and reports success.
     */
    private void splitTransaction() throws ExecutionException, InterruptedException, TransactionException {
        GateWayXml gateWayXml = new GateWayXml(context, initialDataInfo);
        gateWayXml.setClass(Request.RequestSplit.class);
        gateWayXml.setRequest(GWXmlUtil.makeSplit(context, splitDataInfo));
        gateWayXml.setTag(TypeOfServiceGateway.SEND_RECEIVE);
        gateWayXml.executeOnExecutor(THREAD_POOL_EXECUTOR).get();
        Response response = (Response) gateWayXml.getObject();
        ServiceErrorEnum serviceErrorEnum = GWXmlUtil.convertGateWayResponse(response);
        // Error check before the confirmation, so a failed split never shows the success message
        // or calls onSuccess.
        this.testGateWayTableResponse(serviceErrorEnum, response.display.lines);
        showTerminalMessage("SPLIT REALIZADO", 2000);
        this.finishCommunication();
        main.callback.onSuccess();
        main.callback = null;
    }

    /**
     * Chooses a product for the card just read and starts the acquirer transaction. Dump cards go
     * to stripe or typed fallback, and fallback cards come back in recursively with isFallback
     * true.
     */
    protected void selectProduct(boolean isFallback) throws TransactionException {
        super.readCardData(isFallback);
        if (hasProduct()) {
            ProductsSourceXml productsSourceXml = new ProductsSourceXml(context);
            // Keeps only products that allow this card type. A plain dump Card matches none of the
            // three types, so the list stays unfiltered.
            if (card instanceof CardChip) {
                products = productsSourceXml.getProductByAllowChip(true, products);
            } else if (card instanceof CardStripe) {
                products = productsSourceXml.getProductByAllowStripe(true, products);
            } else if (card instanceof CardTyped) {
                products = productsSourceXml.getProductByAllowTyped(true, products);
            }
            validateProducts(products);
            //card dump
            if (card.isCardDump()) {
                if (card instanceof CardChip) {
                    removeCard();
                }
                // The stripe-fallback list must be non-empty here. The full list is kept so typed
                // fallback can filter it on its own terms later.
                List<Product> fallbackStripeProducts = productsSourceXml.getProductByFallBackStripe(true, products);
                validateProducts(fallbackStripeProducts);
                List<Product> originalProducts = products;
                products = fallbackStripeProducts;
                // Only a chip failure retries as stripe. The re-read must return a non-dump
                // CardStripe to continue, with isFallback true so the stripe branch accepts a card
                // that has a chip.
                if (fallbackStripeProducts.size() > 0 && card instanceof CardChip) {
                    product.setFallbackStripe(true);
                    card = getCard(transactionDataInfo, true);
                    if (!card.isCardDump()) {
                        if (card instanceof CardStripe) {
                            selectProduct(true);
                            return;
                        }
                    }
                } else if (productsSourceXml.getProductByFallBackTyped(true, products).size() > 0) {
                    // Typed fallback is available, so the chip error is only shown as a message
                    // and the flow continues toward typed entry.
                    showTerminalMessage(ServiceErrorEnum.GO_ON_CHIP_ERROR.toString(), 2000);
                } else {
                    testTerminalResponse(ServiceErrorEnum.GO_ON_CHIP_ERROR);
                }
                validateProducts(products);
                // The flag is set right before it is read, so the typed test depends only on the
                // card not being a CardChip.
                product.setFallbackTyped(true);
                if (product.isFallbackTyped() && !(card instanceof CardChip)) {
                    // Typed fallback filters the list kept before stripe narrowing, not the
                    // stripe-fallback list.
                    products = originalProducts;
                    products = productsSourceXml.getProductByFallBackTyped(true, products);
                    card = getTypedCard(true);
                    if (!card.isCardDump()) {
                        // A typed card went through, so stripe is turned off on the chosen product
                        // before re-entering with isFallback true.
                        product.setAllowStripe(false);
                        selectProduct(true);
                        return;
                    }
                } else {
                    testTerminalResponse(ServiceErrorEnum.INVALID_MODE);
                }
                throw new TransactionException(ServiceErrorEnum.INVALID_CARD);
            } else if (card instanceof CardChip) {
                sendUserFeedBack(UserInteractionEnum.CHIP_CARD);
                products = productsSourceXml.getProductByRange(card.getPan(), products);
                products = productsSourceXml.getProductByApplication(card.getApplicationSelected(), products);
                product = (Product) requestUserInterator(UserInteractionEnum.CHOOSE_PRODUCT, products);
                validateProduct(product);
                if (product.isAllowChip()) {
                    this.setupTransaction();
                    baseTransaction.start((CardChip) card, isFallback);
                    return;
                }
                testTerminalResponse(ServiceErrorEnum.INVALID_MODE);
            } else if (card instanceof CardStripe) {
                sendUserFeedBack(UserInteractionEnum.STRIPE_CARD);
                // A stripe card with a chip is refused unless this is a fallback read. Example:
                // hasChip true and isFallback false leads to the CARD_CHIP and INVALID_CARD
                // checks.
                if (!((CardStripe) card).hasChip() || isFallback) {
                    products = productsSourceXml.getProductByRange(card.getPan(), products);
                    products = productsSourceXml.getProductByApplication(card.getApplicationSelected(), products);
                    product = (Product) requestUserInterator(UserInteractionEnum.CHOOSE_PRODUCT, products);
                    validateProduct(product);
                    ((CardStripe) card).setFallback(isFallback);
                    this.setupTransaction();
                    baseTransaction.start((CardStripe) card);
                } else {
                    if (((CardStripe) card).hasChip()) {
                        testTerminalResponse(ServiceErrorEnum.CARD_CHIP);
                    }
                    testTerminalResponse(ServiceErrorEnum.INVALID_CARD);
                }
            } else if (card instanceof CardTyped) {
                ((CardTyped) card).setFallback(isFallback);
                // The product was already chosen and validated in getTypedCard, so no range
                // filtering happens here.
                setupTransaction();
                baseTransaction.start((CardTyped) card);
            }
            else {
                testTerminalResponse(ServiceErrorEnum.INVALID_CARD);
            }
        } else {
            // Without a product flag in the transaction data, product selection is reported as
            // PRODUCT_ERROR.
            testTerminalResponse(ServiceErrorEnum.PRODUCT_ERROR);
        }
    }

    /**
     * A null product or one with a null label counts as a cancelled choice. The product must equal
     * the stored record with its id, or it is a PRODUCT_ERROR. The source is closed before each
     * check.
     */
    private void validateProduct(Product product) throws TransactionException {

        if (product != null) {
            CLog.wtf(
                    "Product flow defined :" +
                            (product.isAllowChip() ? " |Chip allowed| " : "") +
                            (product.isAllowStripe() ? " |Stripe allowed| " : "") +
                            (product.isAllowTyped() ? " |Typed allowed| " : "") +
                            (product.isAllowNullCvv() ? " |Accept Null Cvv or unreadable| " : "") +
                            (product.isFallbackStripe() ? " |Accept Fallback by Stripe| " : "") +
                            (product.isFallbackTyped() ? " |Accept Fallback by Typed| " : "") +
                            (product.isNeedEncriptPan() ? " |Service need encrypt Pan| " : "") +
                            (product.isStripeRequestPin() ? " |Stripe request pin| " : "") +
                            (product.isStripeRequestLastDigits() ? " |Stripe request last digits| " : "") +
                            (product.isStripeRequestCvv() ? " |Stripe request cvv| " : ""));
            ProductsSourceXml productsSourceXml = new ProductsSourceXml(context);
            productsSourceXml.open();
            if (product.getLabelName() == null) {
                productsSourceXml.close();
                testTerminalResponse(ServiceErrorEnum.USER_CANCEL);
            }
            if (!product.equals(productsSourceXml.getProductById(product.getProductIdAutoIncrement()))) {
                productsSourceXml.close();
                testTerminalResponse(ServiceErrorEnum.PRODUCT_ERROR);
            }
            productsSourceXml.close();
        } else {
            testTerminalResponse(ServiceErrorEnum.USER_CANCEL);
        }
    }

    /**
     * An empty list is a PRODUCT_ERROR. A null list would throw a NullPointerException here.
     */
    private void validateProducts(List<Product> products) throws TransactionException {
        if (products.size() == 0) {
            throw new TransactionException(ServiceErrorEnum.PRODUCT_ERROR);
        }
    }

    /**
     * The order matters: filter typed products, ask for PAN, filter by range, choose and validate
     * a product, then ask for expiry and CVV. The CVV prompt is told whether this product accepts
     * an empty CVV.
     */
    private Card getTypedCard(boolean fallback) throws TransactionException {
        ProductsSourceXml productsSourceXml = new ProductsSourceXml(context);
        products = productsSourceXml.getProductByAllowTyped(true, products);
        validateProducts(products);
        CardTyped cardTyped = new CardTyped();
        cardTyped.setPan((String) requestUserInterator(UserInteractionEnum.CARD_NUMBER, null));
        products = productsSourceXml.getProductByRange(cardTyped.getPan().trim(), products);
        // The length comes from the trimmed PAN, but the PAN is stored as entered. An entry with
        // one trailing space gives a length one less than its text.
        cardTyped.setLengthPan(cardTyped.getPan().trim().length());
        validateProducts(products);
        product = (Product) requestUserInterator(UserInteractionEnum.CHOOSE_PRODUCT, products);
        validateProduct(product);
        cardTyped.setAplicationExpirationData((String) requestUserInterator
                (UserInteractionEnum.CARD_EXPIRATION_DATE, null));
        cardTyped.setCvv((String) requestUserInterator(UserInteractionEnum.CVV_REQUESTED,
                product.isAllowNullCvvInt()));
        cardTyped.setFallback(fallback);

        return cardTyped;
    }

    @Override
    public void removeCard() throws TransactionException {
        // A TransactionException from the removal command is printed and not rethrown, so the
        // calling flow carries on.
        super.removeCard();
        try {
            communicate.sendAndWaitAnswer(pinPadFunctions.removeCard(), BcCommands
                    .PP_REMOVE_CARD);
        } catch (TransactionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the receipt through the gateway with the stored user record. It waits for the reply
     * and checks it before confirming on the terminal.
     */
    @Override
    protected void sendSmsReceiptData(ReceiptInfo receiptInfo) throws TransactionException,
            ExecutionException, InterruptedException {
        super.sendSmsReceiptData(receiptInfo);
        UserResponse userResponse = new UserSource(context).getUserResponse();
        GateWayXml gateWayXml = new GateWayXml(context, initialDataInfo);
        gateWayXml.setClass(Request.RequestReceipt.class);
        gateWayXml.setRequest(GWXmlUtil.makeReceiptObject(initialDataInfo, receiptInfo, userResponse));
        gateWayXml.setTag(TypeOfServiceGateway.SEND_RECEIVE);
        gateWayXml.executeOnExecutor(THREAD_POOL_EXECUTOR).get();
        Response response = (Response) gateWayXml.getObject();
        ServiceErrorEnum serviceErrorEnum = GWXmlUtil.convertGateWayResponse(response);
        this.testGateWayTableResponse(serviceErrorEnum, response.display.lines);
        showTerminalMessage("RECIBO ENVIADO", 2000);
    }

    /**
     * Replaces the working list with every stored product, undoing any earlier filtering.
     */
    private void getProducts() {
        ProductsSourceXml productsSourceXml = new ProductsSourceXml(context);
        productsSourceXml.open();
        products = productsSourceXml.getProducts();
        productsSourceXml.close();
    }

    /**
     * Validation only needs PAN and expiry, so no CVV prompt or product filtering happens here.
     */
    private Card getTypedCardForValidation() throws TransactionException {
        CardTyped cardTyped = new CardTyped();
        cardTyped.setPan((String) requestUserInterator(UserInteractionEnum.CARD_NUMBER, null));
        cardTyped.setLengthPan(cardTyped.getPan().trim().length());
        cardTyped.setAplicationExpirationData((String) requestUserInterator(UserInteractionEnum.CARD_EXPIRATION_DATE, null));
        cardTyped.setFallback(false);
        return cardTyped;
    }

    /**
     * The string "100" goes straight to the constructor. The product flag is set so this generic
     * transaction can be used for the validation card read.
     */
    private TransactionDataInfo getGenericTransactionInfo() {
        TransactionDataInfo transactionInfo = new TransactionDataInfo("100");
        transactionInfo.setProduct(true);
        return transactionInfo;
    }
}
