package garbeno;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.usb.UsbManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.usb.BulkDevice;
import standin.usb.ShadowBulkConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBulkConnection.class)
public class Garbeno2Test {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets its own garbeno_2.
     */
    private final garbeno_2 usb = new garbeno_2((UsbManager) app.getSystemService(Context.USB_SERVICE));

    private int connect(BulkDevice device, boolean permitted) {
        return usb.connect(device.attach(app, permitted));
    }

    @Test
    public void noPermission() {
        assertEquals(-1, connect(new BulkDevice(true), false));
    }

    @Test
    public void noBulkInEndpoint() {
        assertEquals(-2, connect(new BulkDevice(false), true));
    }

    @Test
    public void statusQueryFails() {
        BulkDevice device = new BulkDevice(true);
        device.silent = true;
        assertEquals(-3, connect(device, true));
    }

    @Test
    public void readRejectsWrongChecksumAndWrongSequence() {
        BulkDevice device = new BulkDevice(true);
        assertEquals(0, connect(device, true));
        device.badChecksum = true;
        assertEquals(-3, usb.read(new byte[508], 508));
        // badChecksum is cleared first so that the -4 below comes from badSeq alone, not from a
        // leftover checksum fault.
        device.badChecksum = false;
        device.badSeq = true;
        assertEquals(-4, usb.read(new byte[508], 508));
    }

    @Test
    public void readRejectsAnEmptyReply() {
        BulkDevice device = new BulkDevice(true);
        // Each read test first asserts that connect returned 0, so a read failure cannot come from
        // a failed connect.
        assertEquals(0, connect(device, true));
        device.empty = true;
        assertEquals(-2, usb.read(new byte[508], 508));
    }
}
