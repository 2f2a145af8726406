/*
 * Finds Bluetooth terminals, reports each to the Cordova callback as JSON, and connects to the one
 * picked by its list position. showDevices empties devices, registers mReceiver for found devices
 * and adapter state changes, turns the adapter on and starts discovery. The receiver appends each
 * matching device to devices and sends a listarMaquininhas message, so the UI's list order is the
 * order of the indexes selecionarItem takes. selecionarItem tries a TerminalConnectionUtil
 * connection: on success it stores connectedBluetoothDevice and stops listening, and on failure it
 * reports the error and restarts discovery through showDevices. registeredReceiverBool records
 * whether mReceiver is registered, and each unregister call checks it first.
 */
package com.meltaren;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import br.com.midenor.easypayment.enummeration.TypeOfCommunicationEnum;
import br.com.midenor.easypayment.enummeration.UserInteractionEnum;
import br.com.midenor.easypayment.error.TransactionException;
import br.com.midenor.easypayment.listeners.Response;
import br.com.midenor.easypayment.util.TerminalConnectionUtil;

import com.flybuy.cordova.location.BackgroundLocationServicesPlugin;

import java.util.ArrayList;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class ConexaoBluetooth {
    /**
     * Matching terminals in the order discovery found them; showDevices empties it, so positions
     * sent to the UI hold only until the next showDevices.
     */
    public ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    /**
     * Set on a successful selecionarItem, and by bluetoothConectado whenever at least one device
     * is bonded; null until one of these runs.
     */
    public BluetoothDevice connectedBluetoothDevice = null;
    private Context ctx = null;
    /**
     * True while mReceiver is registered on ctx; Android throws IllegalArgumentException when
     * unregistering a receiver that is not registered.
     */
    private boolean registeredReceiverBool = false;
    private BackgroundLocationServicesPlugin backgroundLocationPlugin = null;
    private CallbackContext backgroundUpdatesCallback = null;
    /**
     * Gets discovery results while showDevices has it registered. A device is kept only if its
     * name is non-null and starts with "PAX-", so the positions given to selecionarItem count only
     * these devices. When the adapter that showDevices turned on reports STATE_ON, it starts the
     * discovery.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if(device.getName() != null) {
                    if (device.getName().startsWith("PAX-")) {
                        System.out.println("FSD: DEVICE "+device.getName()+","+device.getAddress());
                        devices.add(device);

                        atualizarListaNoUI(device.getName(), device.getAddress());
                    }
                }
            } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            }
        }
    };
    public ConexaoBluetooth(Context ctx, CallbackContext backgroundUpdatesCallback) {
        this.ctx = ctx;
        this.backgroundUpdatesCallback = backgroundUpdatesCallback;
    }
    /**
     * Only unregisters the receiver, so a running discovery or a pending connection attempt goes
     * on. Calling it twice, or before showDevices, does nothing.
     */
    public void destruir() {
        if(registeredReceiverBool) {
            ctx.unregisterReceiver(mReceiver);
            registeredReceiverBool = false;
        }
    }
    /**
     * Copies devices and reads index posicao: with device A found before device B, 1 picks B. An
     * index outside the list throws IndexOutOfBoundsException before any connection starts.
     */
    public void selecionarItem(int posicao) {
        final BluetoothDevice device = new ArrayList<>(devices).get(posicao);

        System.out.println("FSD Position selected: " + posicao + ", Name: " + device.getName() + ", Addr: " + device.getAddress());


        // The attempt runs as an AsyncTask on the thread pool, so this method returns before any
        // outcome; results come only through the listener below.
        final TerminalConnectionUtil terminalConnectionUtil = new TerminalConnectionUtil(ctx, device, TypeOfCommunicationEnum.BLUETOOTH_PAX);

        // Hardcoded 10 attempts
        terminalConnectionUtil.setAttempts(10);

        terminalConnectionUtil.setListener(new Response() {
            @Override
            public void onSuccess() {
                connectedBluetoothDevice = device;
                // Only the device is kept; the connection opened for the check is closed at once.
                terminalConnectionUtil.close();
                System.out.println("FSD: Selected PAX!");
                // destruir may have unregistered it while the attempt ran.
                if (registeredReceiverBool) {
                    ctx.unregisterReceiver(mReceiver);
                }
                registeredReceiverBool = false;
                comunicarTentativaConexaoMaquininhaUI(device.getName(), device.getAddress(), "sucesso");
            }

            @Override
            public void onFail(TransactionException te) {
                System.out.println("FSD ERROR ON CONNECTION");
                comunicarTentativaConexaoMaquininhaUI(device.getName(), device.getAddress(), "erro");
                // A failed attempt empties devices and starts a new discovery, so every position
                // the UI showed before now points into a fresh list.
                showDevices();
            }

            @Override
            public void onInformationRequested(final UserInteractionEnum userInteractionEnum, final Object o) {
            }

            private void reset() {

            }
        });
        terminalConnectionUtil.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        System.out.println("FSD: Terminal name "+device.getName());
    }

    /**
     * Only bluetoothConectado calls this: resposta is "1" when the address is bonded and "0"
     * otherwise.
     */
    private void comunicarMaquininhaPreviamenteConectada(final String qual) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("action", "respostaMaquininhaPreviamenteConectada");
            ret.put("resposta", qual);
        } catch (Exception e) {
            System.out.println("REQURL ERROR JSON CALLBACK: " + e.getMessage());
        }
        System.out.println("FSD: "+ ret.toString());
        if (backgroundUpdatesCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, ret);
            // Keeping the callback lets this and every later message reach the same JavaScript
            // callback; without it Cordova drops the callback after one result.
            result.setKeepCallback(true);
            backgroundUpdatesCallback.sendPluginResult(result);
        } else {
            System.out.println("REQURL: NULL BACKGROUND UPDATE CALLBACK");
        }
    }
    /**
     * The erro key carries the outcome text, "sucesso" from onSuccess or "erro" from onFail,
     * together with the device's name and MAC address.
     */
    private void comunicarTentativaConexaoMaquininhaUI(final String nome, final String enderecoMac, final String qual) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("nome", nome);
            ret.put("endereco", enderecoMac);
            ret.put("erro", qual);
            ret.put("action", "respostaConexaoMaquininha");
        } catch (Exception e) {
            System.out.println("REQURL ERROR JSON CALLBACK: " + e.getMessage());
        }
        System.out.println("FSD: "+ ret.toString());
        if (backgroundUpdatesCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, ret);
            result.setKeepCallback(true);
            backgroundUpdatesCallback.sendPluginResult(result);
        } else {
            System.out.println("REQURL: NULL BACKGROUND UPDATE CALLBACK");
        }
    }
    /**
     * Sends one message per matching device as it is found, so the UI builds its list in the same
     * order as devices.
     */
    private void atualizarListaNoUI(final String nome, final String enderecoMac) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("nome", nome);
            ret.put("endereco", enderecoMac);
            ret.put("action", "listarMaquininhas");
        } catch (Exception e) {
            System.out.println("REQURL ERROR JSON CALLBACK: " + e.getMessage());
        }
        System.out.println("FSD: "+ ret.toString());
        if (backgroundUpdatesCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, ret);
            result.setKeepCallback(true);
            backgroundUpdatesCallback.sendPluginResult(result);
        } else {
            System.out.println("REQURL: NULL BACKGROUND UPDATE CALLBACK");
        }
    }

    /**
     * Compares enderecoMac to each bonded address with exact string equality, so letter case must
     * match what getAddress returns.
     */
    public void bluetoothConectado(String enderecoMac) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.isEmpty()) {
            comunicarMaquininhaPreviamenteConectada("0");
        } else {
            // Set before the bonded check, so it holds this address even when the reply is "0";
            // getRemoteDevice throws IllegalArgumentException for a malformed address.
            connectedBluetoothDevice = mBluetoothAdapter.getRemoteDevice(enderecoMac);
            System.out.println("FSD BLUETOOTH INFO: "+connectedBluetoothDevice);
            for (BluetoothDevice device : pairedDevices) {
                if (enderecoMac.equals(device.getAddress())) {
                    comunicarMaquininhaPreviamenteConectada("1");
                    return;
                }
            }
            comunicarMaquininhaPreviamenteConectada("0");
        }
    }
    /**
     * Unregistering first keeps the receiver registered only once when discovery restarts, for
     * example after a failed selecionarItem.
     */
    public void showDevices() {
        if (registeredReceiverBool) {
            ctx.unregisterReceiver(mReceiver);
            registeredReceiverBool = false;
            System.out.println("FSD UNREGISTER AND REGISTER NEW!");
        }
        devices.clear();
        System.out.println("FSD STARTED SHOW DEVICES!");
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Besides found devices the receiver sees only adapter state changes: enable is
        // asynchronous, so with the adapter off the discovery below fails and starts on STATE_ON.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered before enable, so the STATE_ON broadcast that starts a postponed discovery is
        // not missed.
        ctx.registerReceiver(mReceiver, filter);
        registeredReceiverBool = true;
        //Ligar Bluetooth
        mBluetoothAdapter.enable();
        mBluetoothAdapter.startDiscovery();
    }
}
