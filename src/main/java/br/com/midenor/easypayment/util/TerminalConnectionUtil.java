package br.com.midenor.easypayment.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.UUID;

import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.enummeration.TypeOfCommunicationEnum;
import br.com.midenor.easypayment.error.TransactionException;
import br.com.midenor.easypayment.listeners.Response;

/**
 * Opens the serial (RFCOMM) link to a Bluetooth terminal, trying up to the given number of times,
 * and reports on the main thread: onSuccess with the connected socket in getResult, or onFail with
 * TERMINAL_CONNECTION once every attempt failed.
 */
public class TerminalConnectionUtil extends AsyncTask<Void, Void, BluetoothSocket> {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private int attempts = 1;
    private Response listener;
    private BluetoothSocket result;

    /**
     * Callers pass BLUETOOTH_PAX, the only link this opens.
     */
    public TerminalConnectionUtil(Context context, BluetoothDevice device, TypeOfCommunicationEnum typeOfCommunication) {
        this.device = device;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public void setListener(Response listener) {
        this.listener = listener;
    }

    @Override
    protected BluetoothSocket doInBackground(Void... voids) {
        for (int attempt = 1; attempt <= attempts; attempt++) {
            BluetoothSocket socket = null;
            try {
                socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                socket.connect();
                return socket;
            } catch (IOException e) {
                CLog.w("Connection attempt " + attempt + " to " + device.getAddress() + " failed: " + e.getMessage());
                closeQuietly(socket);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(BluetoothSocket socket) {
        result = socket;
        if (listener == null) return;
        if (socket != null) {
            listener.onSuccess();
        } else {
            listener.onFail(new TransactionException(ServiceErrorEnum.TERMINAL_CONNECTION));
        }
    }

    /**
     * The connected socket, or null before the connection succeeded.
     */
    public Object getResult() {
        return result;
    }

    public void close() {
        closeQuietly(result);
    }

    private void closeQuietly(BluetoothSocket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            CLog.e("Close failed: " + e.getMessage());
        }
    }
}
