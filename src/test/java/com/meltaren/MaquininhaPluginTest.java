/*
 * Drives MaquininhaPlugin through execute as Cordova would, with a terminal attached as a shadowed
 * Bluetooth device and a local Backend that records posted forms. The actions list nearby
 * terminals from ACTION_FOUND broadcasts, connect to one by index, tell whether an address is
 * paired, pay an amount and post the order form, and report error codes. Each test reads back the
 * JSON messages the callback captured. Work that finishes off the main thread is awaited by
 * waitFor, which idles the main looper and rescans the messages until one matches. Each test gets
 * a new plugin, terminal and backend, and tearDown stops the backend.
 */
package com.meltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import br.com.midenor.easypayment.PaymentApp;
import com.evdanor.meuentregador.HTTPRequest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.backend.Backend;
import standin.pinpad.PaxPinpad;

/** Each action through the plugin as Cordova calls it; every message sent to the callback is kept. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaxPinpad.DeviceShadow.class)
public class MaquininhaPluginTest {
    /**
     * Synchronized because results can be added from worker threads while waitFor reads the list.
     */
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    private final CallbackContext callback = new CallbackContext("Maquininha1", null) {
        @Override public void sendPluginResult(PluginResult result) { sent.add(result.getMessage()); }
    };
    private final MaquininhaPlugin plugin = new MaquininhaPlugin();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final PaxPinpad pinpad = new PaxPinpad();
    private BluetoothDevice pax;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // The plugin needs a set-up Activity behind CordovaInterfaceImpl before execute can run
        // any action.
        plugin.privateInitialize("Maquininha", new CordovaInterfaceImpl(Robolectric.buildActivity(Activity.class).setup().get()), null, null);
        // Gives the device with the name and address that the listing, connection and pairing
        // assertions expect.
        pax = pinpad.attachBluetooth("PAX-D195-0001", "00:11:22:33:44:01");
        // A new Backend per test, so backend.forms starts empty each time.
        backend = new Backend(0, 50000);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void execute(String action, Object... args) throws Exception {
        // Every action must be accepted. Idling the main looper afterwards runs whatever the
        // action posted there.
        assertTrue(plugin.execute(action, new JSONArray(args), callback));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void found(BluetoothDevice device) {
        // Simulates discovery by broadcasting ACTION_FOUND carrying the device, then idles so the
        // plugin's receiver handles it before the next step.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first message from index on that is wanted. */
    private String waitFor(int from, Predicate<String> wanted) throws InterruptedException {
        // Tries 12000 rounds of 5 ms, about a minute, before failing with the full message list.
        // Only messages at index from or later are considered.
        for (int i = 0; i < 12000; i++) {
            for (int m = from; m < sent.size(); m++) if (wanted.test(sent.get(m))) return sent.get(m);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        throw new AssertionError("not sent: " + sent);
    }

    /** Pays on the paired terminal with a chip card; the sale's last message. */
    private String pay(String pan, int amount, String form) throws Exception {
        return pay(PaxPinpad.Card.chip(pan, "2812", "MARIA DA SILVA"), amount, form, 1);
    }

    private String pay(PaxPinpad.Card card, int amount, String form, int type) throws Exception {
        pinpad.setCard(card);
        // The gateway URL is stored in the default shared preferences before the sale, and the
        // terminal is made the only bonded device so the paired check succeeds.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("gateway_url", PaymentApp.gateway().url()).commit();
        shadowOf(adapter).setBondedDevices(Collections.singleton(pax));
        execute("maquininhaPreviamenteConectada", pax.getAddress());
        // Earlier messages belong to the pairing check, so the search for the sale's result starts
        // after them.
        int from = sent.size();
        execute("pagar", amount, backend.url(), form, type);
        // The sale ends at the first informarStatusMaquininha message whose tipo is not status;
        // progress messages are skipped.
        return waitFor(from, m -> m.contains("informarStatusMaquininha") && !m.contains("\"tipo\":\"status\""));
    }

    @Test
    public void listsOnlyPaxTerminals() throws Exception {
        execute("listarMaquininhas");
        // A device with another name is found first and must be left out. Only the terminal's
        // entry, with its name, address and action, is sent.
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(other).setName("JBL Flip 5");
        found(other);
        found(pax);
        assertEquals("[{\"nome\":\"PAX-D195-0001\",\"endereco\":\"00:11:22:33:44:01\",\"action\":\"listarMaquininhas\"}]", sent.toString());
    }

    @Test
    public void connectsToTheChosenTerminal() throws Exception {
        execute("listarMaquininhas");
        found(pax);
        // Index 0 picks the first terminal in the listing.
        execute("conectarMaquininha", 0);
        assertEquals("{\"nome\":\"PAX-D195-0001\",\"endereco\":\"00:11:22:33:44:01\",\"erro\":\"sucesso\",\"action\":\"respostaConexaoMaquininha\"}",
                waitFor(1, m -> m.contains("respostaConexaoMaquininha")));
    }

    @Test
    public void aFailedConnectionReportsErroAndScansAgain() throws Exception {
        pinpad.setReachable(false);
        execute("listarMaquininhas");
        found(pax);
        execute("conectarMaquininha", 0);
        // After the failed connection the plugin scans again. A second ACTION_FOUND for the same
        // device gives a listing message at index 2, after the listing and the error, equal to the
        // first.
        assertTrue(waitFor(1, m -> m.contains("respostaConexaoMaquininha")).contains("\"erro\":\"erro\""));
        found(pax);
        assertEquals(sent.get(0), sent.get(2));
    }

    @Test
    public void destruirDuringAConnectionStillReportsItsSuccess() throws Exception {
        execute("listarMaquininhas");
        found(pax);
        // Called without idling, so destruir runs while the connection is under way; the
        // connection's success must still be reported.
        assertTrue(plugin.execute("conectarMaquininha", new JSONArray("[0]"), callback));
        execute("destruir");
        assertTrue(waitFor(1, m -> m.contains("respostaConexaoMaquininha")).contains("\"erro\":\"sucesso\""));
    }

    @Test
    public void tellsWhetherAMacIsPaired() throws Exception {
        // Asked before pairing, after pairing, and for an unknown address. The regex pulls out
        // each message's resposta digit, giving 0, 1, 0.
        execute("maquininhaPreviamenteConectada", pax.getAddress());
        shadowOf(adapter).setBondedDevices(Collections.singleton(pax));
        execute("maquininhaPreviamenteConectada", pax.getAddress());
        execute("maquininhaPreviamenteConectada", "00:11:22:33:44:09");
        assertEquals("[\"0\", \"1\", \"0\"]", sent.stream().map(m -> m.replaceAll(".*\"resposta\":(\"\\d\").*", "$1")).toList().toString());
    }

    @Test
    public void paysAnOrderOnceAndPostsItToTheBackend() throws Exception {
        assertEquals("{\"action\":\"informarStatusMaquininha\",\"resposta\":\"Transação aprovada com sucesso!\",\"tipo\":\"sucesso\"}",
                pay("4111111111111111", 1500, "idPedido=42"));
        List<standin.gateway.Gateway.Sale> sales = PaymentApp.gateway().getSales();
        // The posted form keeps the order field and adds isOnline, the last gateway sale's
        // transaction id, the amount and the provider.
        assertEquals("{idPedido=42, isOnline=1, localTransactionId=" + sales.get(sales.size() - 1).tid + ", amount=1500, provedor=celerpay}",
                backend.forms.get(0).toString());
        // Paying the same idPedido again gets the already-paid error with erro_code 3 instead of a
        // second sale.
        assertEquals("{\"action\":\"informarStatusMaquininha\",\"resposta\":\"Pedido já pago: {idPedido=42}\",\"erro_code\":\"3\",\"acao\":\"erro\"}",
                pay("4111111111111111", 1500, "idPedido=42"));
    }

    @Test
    public void aSaleTheBackendDeniesIsReportedDenied() throws Exception {
        // The form is still posted with amount 60000, so this denial follows the post, in line
        // with the test name.
        assertTrue(pay("4111111111111111", 60000, "idPedido=43").contains("\"resposta\":\"Transação NEGADA pelo emissor de cartão!\",\"tipo\":\"erro\""));
        assertEquals("60000", backend.forms.get(0).get("amount"));
    }

    @Test
    public void aSaleTheGatewayRefusesEndsInOnFail() throws Exception {
        // This card is refused before any form is posted, so backend.forms stays empty.
        assertTrue(pay("4000000000000002", 1500, "idPedido=44").contains("\"resposta\":\"Transação NEGADA pelo emissor de cartão!\",\"tipo\":\"erro\""));
        assertTrue(backend.forms.isEmpty());
    }

    @Test
    public void aSaleWhoseTerminalCannotBeReachedIsReported() throws Exception {
        pinpad.setReachable(false);
        assertTrue(pay("4111111111111111", 1500, "idPedido=45").contains("\"resposta\":\"Erro na transação, tente refazer a operação!\",\"tipo\":\"erro\""));
    }

    @Test
    public void aSaleIsPostedEvenIfTheTerminalIsNotReachedAgain() throws Exception {
        // A thread waits until the terminal has received its first command and then makes it
        // unreachable. The sale must still be approved and its form posted.
        new Thread(() -> {
            while (pinpad.getCommands().isEmpty()) Thread.onSpinWait();
            pinpad.setReachable(false);
        }).start();
        assertTrue(pay("4111111111111111", 1500, "idPedido=46").contains("aprovada"));
        assertEquals("1500", backend.forms.get(0).get("amount"));
    }

    @Test
    public void aSwipedCardOfferingCreditAndDebitPaysTheTypeAskedFor() throws Exception {
        // Type 2 with a stripe card, and the gateway's last sale must carry productId 2.
        assertTrue(pay(PaxPinpad.Card.stripe("4111111111111111", "2812", "MARIA DA SILVA"), 1500, "idPedido=47", 2).contains("aprovada"));
        List<standin.gateway.Gateway.Sale> sales = PaymentApp.gateway().getSales();
        assertEquals("2", sales.get(sales.size() - 1).productId);
    }

    @Test
    public void aPostThatKeepsFailingEndsInNull() throws Exception {
        // Posts to a path the backend does not serve. Post must end by returning null within 30
        // seconds.
        FutureTask<String> post = new FutureTask<>(() -> new HTTPRequest().Post(backend.url() + "nada", "a=1"));
        new Thread(post).start();
        assertNull(post.get(30, TimeUnit.SECONDS));
    }

    @Test
    public void reportsAnErrorCodeKnownOrNot() throws Exception {
        // Code 12 has its own timeout text, while 99 gets the generic text with the code appended.
        // Both carry tipo repetir_processo.
        execute("informarErro", 12);
        execute("informarErro", 99);
        assertEquals("[{\"action\":\"informarStatusMaquininha\",\"resposta\":\"Tempo expirado de conexão com a maquininha\",\"tipo\":\"repetir_processo\"},"
                + " {\"action\":\"informarStatusMaquininha\",\"resposta\":\"Erro inesperado, Erro: 99\",\"tipo\":\"repetir_processo\"}]", sent.toString());
    }
}
