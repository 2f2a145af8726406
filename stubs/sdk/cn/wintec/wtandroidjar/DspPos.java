package cn.wintec.wtandroidjar;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Wintec device SDK's serial customer display. There is no display here: each
 * message is decoded with the encoding it was sent in, written to standard output and kept, in
 * order, in {@link #shown}.
 */
public class DspPos {

    public static final List<String> shown = new ArrayList<>();

    private final String port;
    private boolean open;

    public DspPos(String port, ComIO.Baudrate baudrate) {
        this.port = port;
    }

    public boolean DSP_Init() {
        open = true;
        return true;
    }

    public boolean DSP_Dispay(String message, String encoding) {
        if (!open) return false;
        String text = new String(message.getBytes(Charset.forName(encoding)), Charset.forName(encoding));
        System.out.println("[display " + port + "] " + text);
        synchronized (shown) {
            shown.add(text);
        }
        return true;
    }

    public void DSP_Close() {
        open = false;
    }
}
