package br.com.midenor.easypayment.functions.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import br.com.midenor.easypayment.enummeration.BcCommands;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.error.TransactionException;

import java.io.IOException;

import garbeno.garbeno_2;

public class CommunicateSerial extends Communicate<String, String> {

    private garbeno_2 usbDevice;

    public CommunicateSerial(garbeno_2 usbDevice) {
        this.usbDevice = usbDevice;
    }

    @Override
    public void openSocketConnection() throws TransactionException {
    }

    @Override
    public void finishSocketConnection() throws TransactionException {
        try {
            usbDevice.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String readBluetoothData() throws IOException {
        String msg = "";


        Log.e("TAG", Thread.currentThread().getStackTrace()[4].getMethodName());
        int lenght = 0;
        // poll the USB device until an ETB and the two CRC bytes after it arrive
        while (!msg.contains("\u0017") || msg.length() < msg.indexOf("\u0017") + 3) {

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
            if (lenght == -1){
                Log.e("TAG",String.valueOf(lenght));
                return "798";
            }
            if (usbDevice == null) {
                Log.e("TAG", "null");
                break;
            }
            Log.e("TAG", "read");
            byte[] buffer = new byte[1024];
            lenght = usbDevice.read(buffer, buffer.length);
            // only the bytes read: a chunk may end with the ETB or with CRC bytes that trim would drop
            msg = msg + new String(buffer, 0, Math.max(lenght, 0), "ISO-8859-1");
            for (int i = 0; i < 15; i++) {
                Log.e("TAG", "buffer per pos " + buffer[i]);
            }
            Log.e("TAG", String.valueOf(!msg.contains("\u0017")));
            Log.e("TAG", String.valueOf(msg.contains("\u0017")));
            Log.e("TAG", "message received rcv " + msg.length() + " chars");
        }

        int indexEtxFinish = msg.indexOf("\u0017");
        // keep what precedes ETX (the CRC bytes follow it)
        msg = msg.substring(0, indexEtxFinish);
        msg = msg.trim()
                .replace("\u0006", "")
                .replace("\u0016", "")
                .replace("\u0004", "")
                .replace("\u0015", "")
                .replace("\u0017", "")
                .replace("\u0018", "");
        Log.e("TAG", "retornou");
        return msg;
    }

    @Override
    public boolean writeBluetoothData(String msg) throws TransactionException {
        boolean result;
        try {
            byte[] buffer = msg.getBytes("ISO-8859-1");
            usbDevice.write(buffer, buffer.length);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    public String sendAndWaitAnswer(String msg, BcCommands bcCommand) throws TransactionException {
        try {
            String response = "";
            writeBluetoothData(msg);

            while (!response.contains(bcCommand.toString())) {
                response = readBluetoothData();
                Log.e("TAG", "response received for bcCommand " + bcCommand);
                if (!response.contains(bcCommand.toString()) && response.equals("798")
                ) {
                    throw new TransactionException(ServiceErrorEnum.TERMINAL_CONNECTION);
                }
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TransactionException(ServiceErrorEnum.TERMINAL_CONNECTION);
        }
    }

    private void verifyBluetoothConnection(BluetoothSocket bluetoothSocket) throws TransactionException {
        if (bluetoothSocket == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            throw new TransactionException(ServiceErrorEnum.TERMINAL_CONNECTION);
        }
    }
}
