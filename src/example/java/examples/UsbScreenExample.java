package examples;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.EditText;
import com.example.usbtest.MainActivity;
import com.example.usbtest.R;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.usb.BulkDevice;
import standin.usb.ShadowBulkConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * The USB test screen with the stand-in device attached: mvn -q test -Dtest=UsbScreenExample -Dbytes="hello pinpad"
 * (bytes: what the device sends, taken as ISO-8859-1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBulkConnection.class)
public class UsbScreenExample {
    private MainActivity activity;

    @Test
    public void run() throws Exception {
        // ISO-8859-1 gives one byte per character, so the default hello pinpad queues 12 bytes.
        byte[] bytes = System.getProperty("bytes", "hello pinpad").getBytes(StandardCharsets.ISO_8859_1);
        Context app = RuntimeEnvironment.getApplication();
        UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        BulkDevice device = new BulkDevice(true);
        // Queued for the host before the device is attached and before the screen exists.
        device.toHost().write(bytes);
        UsbDevice usb = device.attach(app, true);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("on create");

        click(R.id.button1);
        // Proceeds once the device has received at least as many bytes as it was given to send.
        waitFor(() -> device.received() >= bytes.length);
        show("Start (device got back \"" + new String(device.lastReceived(bytes.length), StandardCharsets.ISO_8859_1) + "\")");
        click(R.id.button2);
        waitFor(() -> log().contains("onCancelled"));
        show("Stop");

        long before = device.received();
        click(R.id.button4);
        // Waits for 3,072,000 more bytes than were counted before the click; waitFor gives up
        // after 2000 rounds of 5 ms sleeps, about 10 s plus idling, so the printed count can be
        // lower.
        waitFor(() -> device.received() - before >= 3072000);
        show("Data (device received " + (device.received() - before) + " bytes, " + device.received() + " in all)");
        click(R.id.button3);
        show("Clear");

        // The device is removed from the UsbManager shadow before the detach broadcast, so the
        // screen no longer finds it in the device list.
        shadowOf(manager).removeUsbDevice(usb);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        show("detach broadcast");
        device.attach(app, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        show("attach broadcast (permission asked)");
        answer(manager, usb, false);
        show("permission broadcast, denied");
        manager.grantPermission(usb);
        answer(manager, usb, true);
        show("permission broadcast, granted");
    }

    /** The system's answer to requestPermission, sent through the PendingIntent the screen gave. */
    private void answer(UsbManager manager, UsbDevice usb, boolean granted) throws Exception {
        Intent fill = new Intent().putExtra(UsbManager.EXTRA_DEVICE, usb).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        // With FLAG_NO_CREATE this returns the PendingIntent the screen registered for this action
        // with request code 0, or null if it registered none; sending merges the fill extras into
        // that intent.
        PendingIntent.getBroadcast(activity, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE)
                .send(activity, 0, fill);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String log() {
        // Idles the main looper first so that text the screen posted reaches the EditText before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((EditText) activity.findViewById(R.id.EditText1)).getText().toString();
    }

    private void show(String step) {
        System.out.println("== " + step + " ==\n" + log());
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
