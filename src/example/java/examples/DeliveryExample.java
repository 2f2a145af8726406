package examples;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import br.com.midenor.easypayment.PaymentApp;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.backend.Backend;
import standin.pinpad.PaxPinpad;

import static org.robolectric.Shadows.shadowOf;

/**
 * The delivery app's native side driven as its JavaScript drives it, through Cordova's PluginManager
 * with the plugins of res/xml/config.xml; every message sent to a callback is printed.
 * mvn -q test -Dtest=DeliveryExample -Dterminals="PAX-D195-0001,JBL Flip 5,PAX-A910-0002" -Dposition=1 [-Dfail=true]
 *     -Damount=1500 -Dtype=1 [-Dpan=4111111111111111] [-Dbackend=http://127.0.0.1:8080/] -Dform="idPedido=42&idEntregador=7"
 *     [-Dmac=00:11:22:33:44:03] -Dcodes=12,99 -Dpackage=com.example.usbtest -Dactivity=MainActivity
 * terminals: names of the devices nearby (MACs 00:11:22:33:44:01, :02... in this order; PAX- ones are pinpad
 * stand-ins); position: the PAX terminal chosen, as listed; fail: its connection fails. Once connected (and
 * paired) it pays: amount in cents, type 1 credit / 2 debit, pan of the chip card held to the pinpad, backend
 * URL (the backend stand-in listens there; default any port), form: the app's fields before the sale's.
 * mac: the MAC to check (default the chosen terminal's); codes: terminal error codes to report; package and
 * activity: for ToForeground.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaxPinpad.DeviceShadow.class)
public class DeliveryExample {
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    private PluginManager plugins;
    private int calls;

    @Test
    public void run() throws Exception {
        List<String> names = Arrays.asList(System.getProperty("terminals", "PAX-D195-0001,JBL Flip 5,PAX-A910-0002").split(","));
        int position = Integer.getInteger("position", 1);
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(activity);
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
            if (method.getName().equals("getPreferences")) return config.getPreferences();
            if (!method.getName().equals("sendPluginResult")) return null;
            PluginResult result = (PluginResult) args[0];
            System.out.println("  -> " + args[1] + " " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
            sent.add(result.getMessage());
            return null;
        });
        plugins = new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries());
        plugins.init();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<BluetoothDevice> nearby = new ArrayList<>();
        List<PaxPinpad> pinpads = new ArrayList<>();
        for (String name : names) {
            String mac = String.format("00:11:22:33:44:%02X", nearby.size() + 1);
            if (name.startsWith("PAX-")) pinpads.add(new PaxPinpad());
            BluetoothDevice device = name.startsWith("PAX-") ? pinpads.get(pinpads.size() - 1).attachBluetooth(name, mac) : adapter.getRemoteDevice(mac);
            shadowOf(device).setName(name);
            nearby.add(device);
        }
        exec("Maquininha", "listarMaquininhas");
        found(nearby);

        List<BluetoothDevice> pax = nearby.stream().filter(d -> d.getName().startsWith("PAX-")).toList();
        pinpads.get(position).setReachable(!Boolean.getBoolean("fail"));
        int before = sent.size();
        exec("Maquininha", "conectarMaquininha", position);
        waitFor(() -> new ArrayList<>(sent).stream().skip(before).anyMatch(m -> m.contains("respostaConexaoMaquininha")));
        if (sent.get(sent.size() - 1).contains("\"erro\":\"sucesso\"")) {
            shadowOf(adapter).setBondedDevices(Collections.singleton(pax.get(position)));
            pay(pinpads.get(position));
        } else found(nearby); // the new scan
        exec("Maquininha", "maquininhaPreviamenteConectada", System.getProperty("mac", pax.get(position).getAddress()));

        for (String code : System.getProperty("codes", "12,99").split(",")) exec("Maquininha", "informarErro", Integer.parseInt(code.trim()));

        shadowOf(app).checkActivities(true);
        exec("ToForeground", System.getProperty("activity", "MainActivity"), System.getProperty("package", "com.example.usbtest"));
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("  started: " + (started == null ? "nothing" : started.getComponent().flattenToShortString()));
        exec("Maquininha", "destruir");
    }

    /** A sale on the connected terminal: the card is held to the pinpad, the gateway and backend stand-ins answer. */
    private void pay(PaxPinpad pinpad) throws Exception {
        int type = Integer.getInteger("type", 1);
        PaxPinpad.Card card = PaxPinpad.Card.chip(System.getProperty("pan", "4111111111111111"), "2812", "MARIA DA SILVA");
        if (type == 2) { card.appIndex = "02"; card.label = "DEBITO"; }
        pinpad.setCard(card);
        standin.gateway.Gateway gateway = PaymentApp.gateway();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("gateway_url", gateway.url()).commit();
        String url = System.getProperty("backend", "");
        Backend backend = new Backend(url.isEmpty() ? 0 : URI.create(url).getPort(), 50000);
        int before = sent.size();
        exec("Maquininha", "pagar", Integer.getInteger("amount", 1500), url.isEmpty() ? backend.url() : url, System.getProperty("form", "idPedido=42&idEntregador=7"), type);
        waitFor(() -> new ArrayList<>(sent).stream().skip(before).anyMatch(m -> m.contains("informarStatusMaquininha") && !m.contains("\"tipo\":\"status\"")));
        System.out.println("  gateway sales: " + gateway.getSales());
        backend.stop();
    }

    private void exec(String service, String action, Object... args) {
        String rawArgs = new JSONArray(Arrays.asList(args)).toString();
        System.out.println("== " + service + "." + action + " " + rawArgs);
        plugins.exec(service, action, service + (++calls), rawArgs);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Bluetooth stack's part: one ACTION_FOUND broadcast per device nearby. */
    private void found(List<BluetoothDevice> nearby) {
        for (BluetoothDevice device : nearby) {
            System.out.println("  found: " + device.getName() + " " + device.getAddress());
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 24000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
