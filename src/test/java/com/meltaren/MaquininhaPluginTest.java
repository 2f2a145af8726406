package com.meltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.pinpad.PaxPinpad;

/** Each action through the plugin as Cordova calls it; every message sent to the callback is kept. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaxPinpad.DeviceShadow.class)
public class MaquininhaPluginTest {
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    private final CallbackContext callback = new CallbackContext("Maquininha1", null) {
        @Override public void sendPluginResult(PluginResult result) { sent.add(result.getMessage()); }
    };
    private final MaquininhaPlugin plugin = new MaquininhaPlugin();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final PaxPinpad pinpad = new PaxPinpad();
    private BluetoothDevice pax;

    @Before
    public void setUp() {
        plugin.privateInitialize("Maquininha", new CordovaInterfaceImpl(Robolectric.buildActivity(Activity.class).setup().get()), null, null);
        pax = pinpad.attachBluetooth("PAX-D195-0001", "00:11:22:33:44:01");
    }

    private BluetoothDevice device(String name, String mac) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    private void execute(String action, Object... args) throws Exception {
        assertTrue(plugin.execute(action, new JSONArray(args), callback));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void found(BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && sent.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return sent.get(count - 1);
    }

    @Test
    public void listsOnlyPaxTerminals() throws Exception {
        execute("listarMaquininhas");
        found(device("JBL Flip 5", "00:11:22:33:44:02"));
        found(pax);
        assertEquals("[{\"nome\":\"PAX-D195-0001\",\"endereco\":\"00:11:22:33:44:01\",\"action\":\"listarMaquininhas\"}]", sent.toString());
    }

    @Test
    public void connectsToTheChosenTerminal() throws Exception {
        execute("listarMaquininhas");
        found(pax);
        execute("conectarMaquininha", 0);
        assertEquals("{\"nome\":\"PAX-D195-0001\",\"endereco\":\"00:11:22:33:44:01\",\"erro\":\"sucesso\",\"action\":\"respostaConexaoMaquininha\"}", waitFor(2));
    }

    @Test
    public void aFailedConnectionReportsErroAndScansAgain() throws Exception {
        pinpad.setReachable(false);
        execute("listarMaquininhas");
        found(pax);
        execute("conectarMaquininha", 0);
        assertTrue(waitFor(2), sent.get(1).contains("\"erro\":\"erro\""));
        found(pax);
        assertEquals(sent.get(0), waitFor(3));
    }

    @Test
    public void tellsWhetherAMacIsPaired() throws Exception {
        execute("maquininhaPreviamenteConectada", pax.getAddress());
        shadowOf(adapter).setBondedDevices(Collections.singleton(pax));
        execute("maquininhaPreviamenteConectada", pax.getAddress());
        execute("maquininhaPreviamenteConectada", "00:11:22:33:44:09");
        assertEquals("[\"0\", \"1\", \"0\"]", sent.stream().map(m -> m.replaceAll(".*\"resposta\":(\"\\d\").*", "$1")).toList().toString());
    }

    @Test
    public void reportsAnErrorCodeKnownOrNot() throws Exception {
        execute("informarErro", 12);
        execute("informarErro", 99);
        assertEquals("[{\"action\":\"informarStatusMaquininha\",\"resposta\":\"Tempo expirado de conexão com a maquininha\",\"tipo\":\"repetir_processo\"},"
                + " {\"action\":\"informarStatusMaquininha\",\"resposta\":\"Erro inesperado, Erro: 99\",\"tipo\":\"repetir_processo\"}]", sent.toString());
    }
}
