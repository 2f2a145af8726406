/*
 * Drives the SDK the way a client app would, inside a Robolectric test. The constructor fills
 * InitialDataInfo and wires the PaxPinpad either to a USB BulkDevice or to a Bluetooth device. run
 * connects, builds a TransactionMain from the builder, starts it on the thread pool and pumps the
 * main looper until a callback sets done. The Response from listener logs every callback, keeps
 * the last failure, and answers each information request from the public answer fields through
 * main.setObjectRequested. So main must be set by run before requests arrive.
 */
package br.com.midenor.easypayment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

import br.com.midenor.easypayment.controller.TransactionBuilder;
import br.com.midenor.easypayment.controller.TransactionMain;
import br.com.midenor.easypayment.data.domain.request.InitialDataInfo;
import br.com.midenor.easypayment.data.domain.request.InterestInstallment;
import br.com.midenor.easypayment.data.domain.request.InterestInstallmentContainer;
import br.com.midenor.easypayment.data.domain.request.SplitDataInfo;
import br.com.midenor.easypayment.data.domain.response.server.Product;
import br.com.midenor.easypayment.enummeration.AcquireEnum;
import br.com.midenor.easypayment.enummeration.EnvironmentOfTkpp;
import br.com.midenor.easypayment.enummeration.MainMethodsEnum;
import br.com.midenor.easypayment.enummeration.TypeOfCommunicationEnum;
import br.com.midenor.easypayment.enummeration.UserInteractionEnum;
import br.com.midenor.easypayment.enummeration.WichGateWayEnum;
import br.com.midenor.easypayment.error.TransactionException;
import br.com.midenor.easypayment.listeners.Response;
import br.com.midenor.easypayment.util.TerminalConnectionUtil;
import garbeno.garbeno_2;
import standin.gateway.Gateway;
import standin.pinpad.PaxPinpad;
import standin.usb.BulkDevice;

/**
 * What an app using the SDK does: it opens the link to the pinpad (a Bluetooth socket through
 * TerminalConnectionUtil, or garbeno_2 on a USB device), runs one operation through
 * TransactionBuilder, answers the SDK's requests the way its user would, and waits for
 * onSuccess or onFail. The pinpad and the gateway are the stand-ins in stubs/devices; runs need
 * {@code @Config(shadows = {PaxPinpad.DeviceShadow.class, ShadowBulkConnection.class})}.
 */
public class PaymentApp {

    /**
     * Static, so every PaymentApp and every test class in the JVM shares one gateway; created
     * lazily by gateway().
     */
    private static Gateway gateway;

    /**
     * Public so tests can read stored data through the same context, steer the pinpad's behaviour
     * and change info between runs, as AfterSaleTest does with setNeedReceipt.
     */
    public final Context context = RuntimeEnvironment.getApplication();
    public final PaxPinpad pinpad = new PaxPinpad();
    public final InitialDataInfo info = new InitialDataInfo();
    /** Every request, feedback and result, in order. */
    public final List<String> log = new ArrayList<>();
    /** The user's answers: product label, instalments, typed card number, expiry and CVV. */
    public String product, instalments = "2", cardNumber, expiry, cvv = "123";
    /** Split data, which apps hand to TransactionMain itself (the builder has no option for it). */
    public SplitDataInfo split;

    /**
     * Either the BulkDevice for the USB link or the object attachBluetooth returns; connect picks
     * its path by instanceof and casts the latter to BluetoothDevice.
     */
    private final Object device;
    /**
     * The operation currently running; answers to information requests are written to it.
     */
    private TransactionMain main;
    /**
     * Set by onFail and cleared only at the start of run, so a failure from connect and from the
     * operation end up in the same place.
     */
    private TransactionException failure;
    /**
     * Written by the callbacks and polled by waitUntilDone; volatile so a write from another
     * thread is seen by the loop.
     */
    private volatile boolean done;

    /** The gateway stand-in, one per process: GateWayXml keeps the first URL it is given. */
    public static synchronized Gateway gateway() {
        // synchronized with a null check, so only the first call in the process starts the
        // gateway.
        if (gateway == null) {
            // Android's default key manager; the desktop JVM's SunX509 refuses GateWayXml's
            // empty key store.
            Security.setProperty("ssl.KeyManagerFactory.algorithm", "PKIX");
            try {
                gateway = new Gateway().start();
            } catch (Exception e) {
                // Wraps the checked start failure, so the constructor can call gateway() without
                // declaring exceptions.
                throw new IllegalStateException(e);
            }
        }
        return gateway;
    }

    public PaymentApp(TypeOfCommunicationEnum link, String userRegister, String url) {
        info.setAcquire(AcquireEnum.GENERAL);
        info.setWichGateWayEnum(WichGateWayEnum.TKPP_XML_GATEWAY);
        // A null url points the SDK at the shared gateway; any other value is passed through as it
        // stands.
        info.setEnvironmentOfTkpp(EnvironmentOfTkpp.DEV, url == null ? gateway().url() : url);
        info.setTypeOfCommunication(link);
        info.setUserRegister(userRegister);
        info.setCompanyName("LOJA EXEMPLO");
        // InitializationTest reads this zone back to work out the expected table date.
        info.setTimeZone(TimeZone.getTimeZone("GMT-3:00"));
        info.setLanguage(new Locale("pt", "BR"));
        info.setNeedReceipt(true);
        // Over USB the pinpad serves the bulk device's two streams: it reads what the host writes
        // (fromHost) and writes what the host reads (toHost). Otherwise it is reached as a
        // Bluetooth device named "PAX-D230-0001".
        if (link == TypeOfCommunicationEnum.USB_PAX) {
            BulkDevice usb = new BulkDevice(true);
            usb.attach(context, true);
            pinpad.serve(usb.fromHost(), usb.toHost());
            device = usb;
        } else {
            device = pinpad.attachBluetooth("PAX-D230-0001", "00:11:22:33:44:55");
        }
    }

    /** Opens the link as the app does before each operation; false when it cannot. */
    public boolean connect() {
        // The USB link opens synchronously, and the code counts a return of 0 from connect as
        // success.
        if (device instanceof BulkDevice) {
            garbeno_2 usb = new garbeno_2((UsbManager) context.getSystemService(Context.USB_SERVICE));
            info.setSocket(usb);
            return usb.connect(((BulkDevice) device).device) == 0;
        }
        TerminalConnectionUtil connection = new TerminalConnectionUtil(context,
                (android.bluetooth.BluetoothDevice) device, TypeOfCommunicationEnum.BLUETOOTH_PAX);
        // Reset before starting, or a true left from an earlier operation would end the wait at
        // once.
        done = false;
        connection.setListener(listener("connection"));
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of on AsyncTask's default serial
        // executor.
        connection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitUntilDone();
        // Read after the wait because onPostExecute sets the result; after a failed connection the
        // socket handed to info is null.
        info.setSocket(connection.getResult());
        return failure == null;
    }

    /** Connects and runs the operation; the builder gets the operation's inputs from setup. */
    public TransactionMain run(MainMethodsEnum type, Consumer<TransactionBuilder> setup) {
        // Cleared here so failure() reports only this run, connection included.
        failure = null;
        // A failed connection returns null before any operation is built; failure then holds
        // TERMINAL_CONNECTION, as anUnreachableTerminalFailsToConnect checks.
        if (!connect()) return null;
        // The callback is labelled with the operation's name, so log entries read like
        // "START_TRANSACTION: onSuccess".
        TransactionBuilder builder = new TransactionBuilder(context).withType(type)
                .withInitialDataInfo(info).withCallback(listener(type.name()));
        setup.accept(builder);
        main = builder.build();
        // Set after build. It stays on the app for later runs until a test replaces it.
        if (split != null) main.setSplitDataInfo(split);
        done = false;
        main.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitUntilDone();
        return main;
    }

    public TransactionException failure() {
        return failure;
    }

    private Response listener(String what) {
        return new Response() {
            @Override
            public void onSuccess() {
                log.add(what + ": onSuccess");
                done = true;
            }

            @Override
            public void onFail(TransactionException exception) {
                // getErrorDisplay is a list, so the whole list is appended after the error name.
                log.add(what + ": onFail " + exception.getError().name() + " " + exception.getErrorDisplay());
                failure = exception;
                done = true;
            }

            @Override
            public void onInformationRequested(UserInteractionEnum type, Object data) {
                // Logs the request type, plus the data when it is neither null nor empty; a
                // product list appears as its toString, e.g. "CHOOSE_PRODUCT [CREDITO A VISTA,
                // ...]".
                log.add(type.name() + (data == null || "".equals(data) ? "" : " " + data));
                Object answer = answer(type, data);
                // A null answer sends nothing, so the SDK gets no reply from this app for that
                // request.
                if (answer != null) {
                    log.add("  answer: " + answer);
                    main.setObjectRequested(answer);
                }
            }
        };
    }

    private Object answer(UserInteractionEnum type, Object data) {
        switch (type) {
            case CHOOSE_PRODUCT:
                // Picks the first product whose label matches, or simply the first product when
                // product is null; with no match an empty Product is sent.
                for (Product p : (List<Product>) data) {
                    if (product == null || product.equals(p.getLabelName())) return p;
                }
                return new Product();
            case SELECT_INSTALLMENT:
                // The instalment count as a string, "2" unless a test sets it.
                return instalments;
            case SELECT_INTEREST_INSTALLMENT:
                // Matches the offered instalment number, as text, against instalments; with no
                // match the request stays unanswered.
                for (InterestInstallment i : ((InterestInstallmentContainer) data).getInterestInstallments()) {
                    if (String.valueOf(i.getInstallment()).equals(instalments)) return i;
                }
                return null;
            case CARD_NUMBER:
                return cardNumber;
            case CARD_NUMBER_CONFIRMATION:
                // Confirmation takes the last four digits, e.g. "4761739001010010" gives "0010".
                return cardNumber.substring(cardNumber.length() - 4);
            case CARD_EXPIRATION_DATE:
                return expiry;
            case CVV_REQUESTED:
                return cvv;
            // Any other request type is left unanswered.
            default:
                return null;
        }
    }

    private void waitUntilDone() {
        // Waits at most 120 seconds for a callback.
        long end = System.currentTimeMillis() + 120_000;
        while (!done && System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main looper, where AsyncTask delivers onPostExecute;
            // without this the callbacks posted there would not run on this thread.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait silently, without the log entry below.
                return;
            }
        }
        // On timeout done stays false, and failure keeps whatever value it had.
        if (!done) log.add("no answer from the SDK");
    }
}
