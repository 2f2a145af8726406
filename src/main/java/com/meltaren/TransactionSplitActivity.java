/*
 * Runs one card payment on a Bluetooth terminal and reports its stages to the Cordova callback
 * through MaquininhaResponse. The constructor connects to the terminal asynchronously. On success,
 * startTransaction builds the setup and a credit or debit transaction for dinheiro, then starts
 * TransactionMain with this object as its Response. TransactionMain then calls
 * onInformationRequested for prompts, which are answered through setObjectRequested, and ends in
 * onSuccess or onFail. After a charge succeeds the terminal is reconnected, and sendReceipt posts
 * the result to the server and turns its JSON reply into the final message; startTransaction sets
 * transactionMain and initialDataInfo, which these later callbacks read.
 */
package com.meltaren;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.midenor.easypayment.controller.TransactionBuilder;
import br.com.midenor.easypayment.controller.TransactionMain;
import br.com.midenor.easypayment.data.DAO.products.ProductsSourceXml;
import br.com.midenor.easypayment.data.domain.request.InitialDataInfo;
import br.com.midenor.easypayment.data.domain.request.ReceiptInfo;
import br.com.midenor.easypayment.data.domain.request.TransactionDataInfo;
import br.com.midenor.easypayment.data.domain.response.server.Product;
import br.com.midenor.easypayment.enummeration.AcquireEnum;
import br.com.midenor.easypayment.enummeration.EnvironmentOfTkpp;
import br.com.midenor.easypayment.enummeration.MainMethodsEnum;
import br.com.midenor.easypayment.enummeration.TypeOfCommunicationEnum;
import br.com.midenor.easypayment.enummeration.TypeOfTransactionEnum;
import br.com.midenor.easypayment.enummeration.UserInteractionEnum;
import br.com.midenor.easypayment.enummeration.WichGateWayEnum;
import br.com.midenor.easypayment.error.TransactionException;
import br.com.midenor.easypayment.listeners.Response;
import br.com.midenor.easypayment.util.TerminalConnectionUtil;

import com.evdanor.meuentregador.HTTPRequest;
import com.evdanor.meuentregador.MaquininhaResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class TransactionSplitActivity implements Response {
    InitialDataInfo initialDataInfo;
    TransactionMain transactionMain;
    private Context ctx = null;
    private BluetoothDevice btConnected = null;
    CallbackContext backgroundUpdatesCallback = null;
    /**
     * 1 asks for credit and 2 for debit; startTransaction treats any other value as credit, and
     * handleProducts likewise wants debit only for 2.
     */
    private int creditoOuDebito = 1;
    private MaquininhaResponse mrp = null;
    /**
     * Form-encoded fields placed before the isOnline, localTransactionId, amount and provedor
     * fields that sendReceipt appends.
     */
    private String pre_post_string = "";
    private int dinheiro = 0;
    /**
     * Server base address; sendReceipt appends the endpoint path directly, so it needs its
     * trailing slash.
     */
    private String url = "";
    /**
     * Refilled by handleProducts on each product request with the transaction types the offered
     * products cover.
     */
    List<TypeOfTransactionEnum> types = new ArrayList<TypeOfTransactionEnum>();
    /**
     * Construction starts the terminal connection at once, and from then on the object is driven
     * only by callbacks. A failed connection ends with a retry message and no transaction.
     */
    public TransactionSplitActivity(Context ctx, BluetoothDevice btConnected, CallbackContext backgroundUpdatesCallback, int dinheiro, String url, String pre_post_string, int creditoOuDebito) {
        mrp = new MaquininhaResponse(ctx, backgroundUpdatesCallback);

        this.pre_post_string = pre_post_string;
        this.url = url;
        this.creditoOuDebito = creditoOuDebito;
        this.dinheiro = dinheiro;

        this.ctx = ctx;
        this.backgroundUpdatesCallback = backgroundUpdatesCallback;
        this.btConnected = btConnected;
        System.out.println("FSD STARTED TRANSACTION SPLIT!");
        System.out.println("URL: "+url);
        final TerminalConnectionUtil terminalConnectionUtil = new TerminalConnectionUtil(getApplicationContext(), btConnected, TypeOfCommunicationEnum.BLUETOOTH_PAX);
        terminalConnectionUtil.setListener(new Response() {
            @Override
            public void onSuccess() {
                // Hands over this connection so the transaction runs on it; its getResult()
                // becomes the socket in InitialDataInfo.
                startTransaction(terminalConnectionUtil);
            }
            @Override
            public void onFail(TransactionException te) {
                System.out.println("FSD Connection Fail");
                mrp.informarOperacaoMaquininha("Erro na transação, tente refazer a operação!", "erro");
            }
            @Override
            public void onInformationRequested(final UserInteractionEnum userInteractionEnum, final Object o) {}
        });
        terminalConnectionUtil.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Returns the stored ctx itself, not the Context's application context.
     */
    private Context getApplicationContext() {
        return ctx;
    }
    private void startTransaction(TerminalConnectionUtil terminalConnectionUtil) {
        initialDataInfo = new InitialDataInfo();
        initialDataInfo.setAcquire(AcquireEnum.GENERAL);
        initialDataInfo.setTypeOfCommunication(TypeOfCommunicationEnum.BLUETOOTH_PAX);
        initialDataInfo.setWichGateWayEnum(WichGateWayEnum.TKPP_XML_GATEWAY);
        initialDataInfo.setCompanyName("FS ENTREGADOR");
        initialDataInfo.setTimeOftimeOut(40);
        initialDataInfo.setTypeOfCommunication(TypeOfCommunicationEnum.BLUETOOTH_PAX);
        initialDataInfo.setTimeZone(TimeZone.getTimeZone("GMT-3:00"));
        initialDataInfo.setLanguage(new Locale("pt", "BR"));
        // The socket from the connection whose onSuccess led here.
        initialDataInfo.setSocket(terminalConnectionUtil.getResult());
        initialDataInfo.setUserRegister("00000000000");
        // The gateway address is read from default shared preferences under gateway_url, with a
        // fixed fallback when the key is unset.
        initialDataInfo.setEnvironmentOfTkpp(EnvironmentOfTkpp.DEV, PreferenceManager.getDefaultSharedPreferences(ctx).getString("gateway_url", "https://203.0.113.10:1447"));
        TransactionDataInfo firstTransaction = new TransactionDataInfo();

        // Sent as a plain integer string, e.g. dinheiro 2500 gives "2500".
        firstTransaction.setAmmount(""+dinheiro);

        if(creditoOuDebito == 1){
            System.out.println("FSD SELECIONADO CREDITO");
            firstTransaction.setTypeOfTransaction(TypeOfTransactionEnum.CREDIT);
        } else if(creditoOuDebito == 2){
            System.out.println("FSD SELECIONADO DEBITO");
            firstTransaction.setTypeOfTransaction(TypeOfTransactionEnum.DEBIT);
        } else {
            firstTransaction.setTypeOfTransaction(TypeOfTransactionEnum.CREDIT);
        }


        firstTransaction.setProduct(true);
        System.out.println("FSD ALL FINING!");
        // Passing this as the callback routes the transaction's prompts and outcome to
        // onInformationRequested, onSuccess and onFail below.
        transactionMain = new TransactionBuilder(getApplicationContext())
                .withType(MainMethodsEnum.START_TRANSACTION)
                .withInitialDataInfo(initialDataInfo)
                .withTransactionParams(firstTransaction)
                .withCallback(this)
                .build();
        System.out.println("FSD ALL FINING 2!");
        // Starts the transaction on the thread pool; its results arrive later only through the
        // callbacks.
        transactionMain.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        System.out.println("FSD ALL FINING 3!");
    }

    @Override
    public void onFail(TransactionException te) {
        System.out.println("FSD Transaction Fail");

        mrp.informarOperacaoMaquininha("Transação NEGADA pelo emissor de cartão!", "erro");


        System.out.println("FSD ERROR1: "+te.getMessage());
        System.out.println("FSD ERROR2: "+te.getLocalizedMessage());
        te.printStackTrace();
    }
    @Override
    public void onSuccess() {
        System.out.println("FSD Transaction Success");
        // Reconnect to the terminal so the receipt can be sent
        final TerminalConnectionUtil terminalConnectionUtil = new TerminalConnectionUtil(getApplicationContext(), btConnected, TypeOfCommunicationEnum.BLUETOOTH_PAX);
        terminalConnectionUtil.setListener(new Response() {
            // Both run on the main thread, where the post may not run. The post needs no
            // terminal, so a failed reconnection still tells the server of the charged payment.
            @Override
            public void onFail(TransactionException te) {
                System.out.println("FSD Reconnection Fail");
                new Thread() {
                    @Override
                    public void run() {
                        sendReceipt(null);
                    }
                }.start();
            }

            @Override
            public void onSuccess() {
                System.out.println("FSD ALL FINEX!");
                new Thread() {
                    @Override
                    public void run() {
                        sendReceipt(terminalConnectionUtil.getResult());
                    }
                }.start();
            }

            @Override
            public void onInformationRequested(UserInteractionEnum userInteractionEnum, Object o) {
            }
        });
        System.out.println("FSD EXECUTION");
        terminalConnectionUtil.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        System.out.println("FSD EXECUTION AFTERWARDS ");
    }

    @Override
    public void onInformationRequested(final UserInteractionEnum userInteractionEnum, final Object o) {
        System.out.println("FSD ONINFORMATION REQUESTED!");
        new Thread() {
            @Override
            public void run() {

                System.out.println("FSD SELECTIBLE: "+String.valueOf(userInteractionEnum));
                mrp.informarOperacaoMaquininha(userInteractionEnum.toString(), "status");

                // Enum values without a case here get only the status message above.
                switch (userInteractionEnum) {
                    case SHOW_MESSAGE:
                        // For SHOW_MESSAGE, o carries the text, which is only logged.
                        String message = o.toString();
                        System.out.println("FSD: "+message);
                        break;
                    case CVV_REQUESTED:
                        mrp.informarOperacaoMaquininha("Por favor insira o código de segurança do cartão (3 ou 4 dígitos que ficam atrás do cartão)", "status");
                        break;
                    case CHOOSE_PRODUCT:
                        // For CHOOSE_PRODUCT, o is the list of offered products; the cast is
                        // unchecked, so another element type would fail only when an element is
                        // read.
                        List<Product> products = (List<Product>) o;
                        handleProducts(products);
                        break;
                    case SELECT_INSTALLMENT:
                        // The installment answer is always "2", whatever the terminal offers.
                        transactionMain.setObjectRequested("2");
                        break;
                }
            }
        }.start();
    }
    /**
     * Runs after the reconnection, whether it worked or not (socket is then null). The same
     * transaction response feeds the receipt and localTransactionId. The server reply counts as
     * approved only when erro is "0" and erro_transacao is "granted". Any other erro value is
     * passed on with its erro_code.
     */
    private void sendReceipt(Object socket) {
        System.out.println("FSD SEND RECEIPT: "+transactionMain.getTransactionResponse());
        ReceiptInfo receiptInfo = new ReceiptInfo(transactionMain.getTransactionResponse(), "11955550100");
        receiptInfo.setCopy(ReceiptInfo.CopyEnum.SEND);
        // Puts the reconnected socket, or null after a failed reconnection, into the
        // InitialDataInfo that started the transaction.
        initialDataInfo.setSocket(socket);
        System.out.println("FSD TID: "+transactionMain.getTransactionResponse().getTransactionId());
        // For example, pre_post_string "a=1", transaction id 77 and dinheiro 1500 give
        // "a=1&isOnline=1&localTransactionId=77&amount=1500&provedor=" followed by the provider
        // name.
        String postBody = pre_post_string + "&isOnline=1&localTransactionId=" + transactionMain.getTransactionResponse().getTransactionId() + "&amount=" +dinheiro + "&provedor=celerpay";
        Log.d("Abecs", "POst: " + postBody);
        HTTPRequest req = new HTTPRequest();
        String received = req.Post(url + "pagamentos/gateway/iniciarTransacaoViaMaquininha.php", postBody);
        Log.d("Abecs", "FS RESPONSE: " + received);
        System.out.println("FSD RESPONSE: "+received);
        try {
            // A reply that is not JSON, or that lacks a key read here, throws and lands in the
            // catch, which sends the generic retry message.
            JSONObject jObject = new JSONObject(received);
            String erro = jObject.getString("erro");
            // For example, {"erro":"0","erro_transacao":"granted"} is approved, while "erro":"0"
            // with any other erro_transacao is declined.
            if (erro.equals("0")) {
                String erro_transacao = jObject.getString("erro_transacao");
                Log.d("Abecs", "erro_transacao => " + erro_transacao + ", erro => " + erro);

                if (erro_transacao.equals("granted")) {
                    mrp.informarOperacaoMaquininha("Transação aprovada com sucesso!", "sucesso");
                } else {
                    mrp.informarOperacaoMaquininha("Transação NEGADA pelo emissor de cartão!", "erro");
                }
            } else {

                String error_code = jObject.getString("erro_code");
                // Here the server's erro text itself is the message, with erro_code passed as a
                // third argument.
                mrp.informarOperacaoMaquininha(erro, "erro", error_code);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("FSD ERRO CATCHABLE: "+ex.getMessage());
            mrp.informarOperacaoMaquininha("Erro na transação, tente refazer a operação!", "erro");
        }
    }
    /**
     * A single debit product is chosen at once. Otherwise the types field is refilled with the
     * detected types. With exactly one the first product is picked; with both, the first product
     * of the type creditoOuDebito asked for.
     */
    private void handleProducts(final List<Product> products){
        System.out.println("FSD HANDLE PRODUCTS: ");
        // Starts a further thread inside the one onInformationRequested already runs on; the
        // chosen product goes back to transactionMain through setObjectRequested.
        new Thread() {
            @Override
            public void run() {
                // Only a lone debit product skips the type scan; a lone credit product goes
                // through it and ends in listProducts.
                if(products.size() == 1){
                    if(products.get(0).getType() == TypeOfTransactionEnum.DEBIT){
                        transactionMain.setObjectRequested(products.get(0));
                        return;
                    }
                }
                ProductsSourceXml productsSourceXml = new ProductsSourceXml(getApplicationContext());
                types.clear();
                if(productsSourceXml.hasDebitProduct(products))
                    types.add(TypeOfTransactionEnum.DEBIT);
                if(productsSourceXml.hasCreditProduct(products)){
                    types.add(TypeOfTransactionEnum.CREDIT);
                }
                // For example, products that are all credit give types [CREDIT], size 1, so
                // listProducts picks the first product.
                if (types.size() == 1){
                    listProducts(products);
                }else {
                    // Reached with both types, or with none if neither check matches; if no
                    // product has the wanted type, setObjectRequested is not called.
                    System.out.println("FSD TYPES TO CLICK: "+types);
                    // creditoOuDebito 2 wants DEBIT; 1 or any other value, such as 3, wants
                    // CREDIT.
                    TypeOfTransactionEnum wanted = creditoOuDebito == 2 ? TypeOfTransactionEnum.DEBIT : TypeOfTransactionEnum.CREDIT;
                    for (Product product : products) {
                        if (product.getType() == wanted) {
                            transactionMain.setObjectRequested(product);
                            return;
                        }
                    }
                }
            }
        }.start();
    }
    /**
     * Takes the first product, so with one type the order of products decides which one is used.
     */
    private void listProducts(final List<Product> products) {
        System.out.println("FSD PRODUCTS, SELECT INSTALLMENTS: "+products);
        transactionMain.setObjectRequested(products.get(0));
    }
    /**
     * @param message - String with message to be showed
     */
    public void showMessage(final String message) {
        // The message is only logged, on a new thread; nothing reaches the Cordova callback.
        new Thread() {
            @Override
            public void run() {
                System.out.println("FSD SHOW MESSAGE: "+message);
            }
        }.start();
    }
}
