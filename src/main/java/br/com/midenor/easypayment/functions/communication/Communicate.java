/*
 * Generic pinpad link contract with message type T and reply type R: open, write, read, send and
 * wait for a reply naming a command, then finish. Every method here is an empty default returning
 * false or null; the Bluetooth and serial classes override them with String frames.
 */
package br.com.midenor.easypayment.functions.communication;

import br.com.midenor.easypayment.enummeration.BcCommands;
import br.com.midenor.easypayment.error.TransactionException;

import java.io.IOException;

public class Communicate<T,R> {

    private Object device;

    public void openSocketConnection() throws TransactionException {
    }

    public boolean writeBluetoothData(T msg) throws TransactionException {
        return false;
    }

    public R readBluetoothData() throws IOException, InterruptedException {
        return null;
    }

    public R sendAndWaitAnswer(T msg,BcCommands bcCommands) throws TransactionException {
        return null;
    }

    public void finishSocketConnection() throws TransactionException {
    }

    public Object getDevice(){
        return device;
    }

}
