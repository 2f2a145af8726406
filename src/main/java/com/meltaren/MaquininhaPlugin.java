package com.meltaren;

import android.content.Context;

import com.evdanor.meuentregador.MaquininhaResponse;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The delivery app's Cordova plugin (feature "Maquininha" in res/xml/config.xml): hands each
 * JavaScript action to ConexaoBluetooth, TransactionSplitActivity or MaquininhaResponse. The one
 * ConexaoBluetooth keeps the callback of the first call and sends its later messages to it.
 */
public class MaquininhaPlugin extends CordovaPlugin {
    private ConexaoBluetooth conexao = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Context ctx = cordova.getActivity().getApplicationContext();
        if (conexao == null) conexao = new ConexaoBluetooth(ctx, callbackContext);
        switch (action) {
            case "listarMaquininhas": conexao.showDevices(); break;
            // args: posição na lista enviada por listarMaquininhas
            case "conectarMaquininha": conexao.selecionarItem(args.getInt(0)); break;
            // args: endereço MAC
            case "maquininhaPreviamenteConectada": conexao.bluetoothConectado(args.getString(0)); break;
            // args: valor, url do servidor (terminada em "/"), campos do formulário, 1 crédito / 2 débito
            case "pagar":
                new TransactionSplitActivity(ctx, conexao.connectedBluetoothDevice, callbackContext,
                        args.getInt(0), args.getString(1), args.getString(2), args.getInt(3));
                break;
            // args: código de erro
            case "informarErro": new MaquininhaResponse(ctx, callbackContext).informarErro(args.getInt(0)); break;
            case "destruir": conexao.destruir(); break;
            default: return false;
        }
        return true;
    }
}
