package br.com.midenor.easypayment.functions.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import br.com.midenor.easypayment.enummeration.BcCommands;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.error.TransactionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class CommunicateBluetooth extends Communicate<String, String> {

    private InputStream inputStream;
    private OutputStream outputStream;
    private AtomicBoolean ativo = new AtomicBoolean(true);
    private BluetoothSocket bluetoothSocket;
    private Scanner scanner;

    public CommunicateBluetooth(Object object) {
        this.bluetoothSocket = (BluetoothSocket) object;

    }

    @Override
    public void openSocketConnection() throws TransactionException {
        verifyBluetoothConnection(bluetoothSocket);
    }

    @Override
    public void finishSocketConnection() throws TransactionException {
        try {
            bluetoothSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String readBluetoothData() throws IOException {
        String msg;
        try {

            // One scanner per link, so bytes it read past a reply stay for the next one. Read up to
            // ETB, skip the two CRC bytes after it, then strip the protocol control characters.
            if (scanner == null) {
                inputStream = bluetoothSocket.getInputStream();
                scanner = new Scanner(inputStream, "ISO-8859-1");
                scanner.useDelimiter(Pattern.compile("\u0017[\\s\\S]{2}"));
            }
            msg = scanner.next().trim();
            msg = msg.replace("\u0006", "")
                    .replace("\u0016", "")
                    .replace("\u0004", "")
                    .replace("\u0015", "")
                    .replace("\u0017", "")
                    .replace("\u0018", "");

        } catch (Exception e) {
            e.printStackTrace();
            msg = "798";
        }
        return msg;
    }

    @Override
    public boolean writeBluetoothData(String msg) throws TransactionException {
        verifyBluetoothConnection(bluetoothSocket);
        boolean result;
        try {
            outputStream = bluetoothSocket.getOutputStream();
            outputStream.write(msg.getBytes("ISO-8859-1"));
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
                if (!ativo.get()) {
                    break;
                }
                response = readBluetoothData();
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
