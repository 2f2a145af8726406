package br.com.midenor.easypayment.util;

import java.util.Timer;
import java.util.TimerTask;

import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.error.TransactionException;

/**
 * Time window of an operation, in seconds. Once it runs out the listener is told, on the timer's
 * thread, and every later verify throws TIME_OUT until the timer is restarted.
 */
public class CTimer {

    public interface OnTimeExceed {
        void onTimeExceed();
    }

    private final long timeOut;
    private OnTimeExceed listener;
    private Timer timer;
    private volatile boolean exceeded;

    public CTimer(int seconds) {
        this.timeOut = seconds * 1000L;
    }

    public void setListener(OnTimeExceed listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        stop();
        exceeded = false;
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                exceeded = true;
                if (listener != null) listener.onTimeExceed();
            }
        }, timeOut);
    }

    public void restartTimer() {
        start();
    }

    /**
     * Stops the countdown; a timeout that already happened stays known to timeExceeded.
     */
    public synchronized void stop() {
        if (timer != null) timer.cancel();
        timer = null;
    }

    public boolean timeExceeded() {
        return exceeded;
    }

    public void verify() throws TransactionException {
        if (exceeded) throw new TransactionException(ServiceErrorEnum.TIME_OUT);
    }
}
