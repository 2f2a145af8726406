/*
 * Stand-in for the USB device that garbeno.garbeno_2 drives: a vendor-specific interface
 * (class 0xFF, subclass 0, protocol 0) with a bulk OUT and a bulk IN endpoint, speaking
 * garbeno_2's framing (4-byte header: seq and checksum high nibble, command id and checksum low
 * nibble, payload length LE). Commands: 0 data out (answered by status), 1 read request (answered
 * by a data frame with what it has to send, or by status), 2 status (20 bytes, rx_left LE at
 * 16-19). It is attached through Robolectric's ShadowUsbManager; its transfers go through
 * ShadowBulkConnection, so a test using it needs @Config(shadows = ShadowBulkConnection.class).
 * What the host writes can be read from fromHost(); what is written to toHost() is sent to the host.
 */
package standin.usb;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public class BulkDevice {
    static BulkDevice attached;

    public final UsbDevice device;
    /** Error switches: IN transfers time out; replies carry a wrong checksum; or the next seq; or no bytes. */
    public volatile boolean silent, badChecksum, badSeq, empty;
    private final int room = 4096;                  // rx_left: the device drains each data frame at once
    private final byte[] kept = new byte[65536];    // the most recent bytes received
    private long received, taken;
    private final ByteArrayOutputStream toSend = new ByteArrayOutputStream();
    private byte[] reply;

    /** withBulkIn false gives an interface with its bulk OUT endpoint only. */
    public BulkDevice(boolean withBulkIn) {
        UsbInterface intf = new UsbInterface(0, 0, "bulk", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        intf.setEndpoints(withBulkIn ? new UsbEndpoint[] {out, in} : new UsbEndpoint[] {out});
        UsbConfiguration conf = new UsbConfiguration(1, "bulk", 0x80, 50);
        conf.setInterfaces(new UsbInterface[] {intf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x0002, 0, 0, 0, "standin",
                "bulk device", "1.0", new UsbConfiguration[] {conf}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Plugs the device in, with or without the app's permission to use it. */
    public UsbDevice attach(Context context, boolean permitted) {
        attached = this;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    public synchronized long received() { return received; }

    /** The last n bytes received (n at most 65536). */
    public synchronized byte[] lastReceived(int n) {
        n = (int) Math.min(n, received);
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = kept[(int) ((received - n + i) % kept.length)];
        return b;
    }

    /** What the host wrote (older bytes are dropped once 65536 are waiting). */
    public InputStream fromHost() {
        return new InputStream() {
            @Override public int read() throws InterruptedIOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }
            @Override public int read(byte[] b, int off, int len) throws InterruptedIOException {
                synchronized (BulkDevice.this) {
                    try {
                        while (taken == received) BulkDevice.this.wait();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    taken = Math.max(taken, received - kept.length);
                    int n = (int) Math.min(len, received - taken);
                    for (int i = 0; i < n; i++) b[off + i] = kept[(int) (taken++ % kept.length)];
                    return n;
                }
            }
        };
    }

    /** What the device will send, on the host's next read requests. */
    public OutputStream toHost() {
        return new OutputStream() {
            @Override public void write(int b) { write(new byte[] {(byte) b}, 0, 1); }
            @Override public void write(byte[] b, int off, int len) {
                synchronized (BulkDevice.this) { toSend.write(b, off, len); }
            }
        };
    }

    /** One bulk transfer: OUT takes a host frame and prepares the answer, IN hands it over. */
    synchronized int transfer(UsbEndpoint ep, byte[] buf, int length) {
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
            reply = answer(buf, length);
            return length;
        }
        if (silent || reply == null) return -1;
        int n = empty ? 0 : Math.min(length, reply.length);
        System.arraycopy(reply, 0, buf, 0, n);
        reply = null;
        return n;
    }

    private byte[] answer(byte[] f, int length) {
        int len = (f[2] & 0xff) | (f[3] & 0xff) << 8;
        if (length != len + 4 || ((f[0] & 0xf0) | (f[1] >> 4 & 0x0f)) != checksum(f)) return null;
        int seq = f[0] & 0x0f, cmd = f[1] & 0x0f;
        if (cmd == 0) {
            for (int i = 0; i < len; i++) kept[(int) (received++ % kept.length)] = f[4 + i];
            notifyAll();
        } else if (cmd == 1) {
            byte[] all = toSend.toByteArray();
            int n = Math.min((f[4] & 0xff) | (f[5] & 0xff) << 8, all.length);
            toSend.reset();
            toSend.write(all, n, all.length - n);
            if (n > 0) return frame(seq, 1, Arrays.copyOf(all, n));
        }
        byte[] status = new byte[16];
        for (int i = 0; i < 4; i++) status[12 + i] = (byte) (room >> 8 * i);
        return frame(seq, 2, status);
    }

    private byte[] frame(int seq, int cmd, byte[] payload) {
        byte[] f = new byte[4 + payload.length];
        f[0] = (byte) ((badSeq ? seq + 1 : seq) & 0x0f);
        f[1] = (byte) cmd;
        f[2] = (byte) payload.length;
        f[3] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 4, payload.length);
        int c = checksum(f) ^ (badChecksum ? 0x11 : 0);
        f[0] |= c & 0xf0;
        f[1] |= c << 4 & 0xf0;
        return f;
    }

    /** XOR of bytes 2 to the frame's end, folded with the low nibbles of bytes 0 and 1. */
    private static int checksum(byte[] f) {
        int c = (f[0] ^ f[1]) & 0x0f, end = 4 + ((f[2] & 0xff) | (f[3] & 0xff) << 8);
        for (int i = 2; i < end; i++) c ^= f[i] & 0xff;
        return c;
    }
}
