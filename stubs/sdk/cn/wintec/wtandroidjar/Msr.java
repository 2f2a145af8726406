package cn.wintec.wtandroidjar;

/**
 * Stand-in for the Wintec device SDK's magnetic stripe reader port. wintecfunctions only opens and
 * closes it (swiped tracks arrive as keyboard text in a CardReader view), so it holds no data.
 */
public class Msr {

    private final String port;

    public Msr(String port, ComIO.Baudrate baudrate) {
        this.port = port;
    }

    public void MSR_Close() {
    }
}
