package cn.wintec.wtandroidjar;

/**
 * Stand-in for the Wintec device SDK's serial port settings: only the baud rates that
 * wintecfunctions passes to the devices it opens.
 */
public class ComIO {

    public enum Baudrate {
        BAUD_9600, BAUD_38400
    }
}
