/*
 * Checks MainActivity against a shadowed USB bulk connection. A BulkDevice is filled with bytes
 * for the host and attached before the activity is built, because the activity connects during
 * creation. Button clicks start and stop an echo loop or send a burst of data. The tests then poll
 * the device's received count with short sleeps before checking the log text, the echoed bytes,
 * that the loop's task was cleared, or how much of a burst got through.
 */
package com.example.usbtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.usb.BulkDevice;
import standin.usb.ShadowBulkConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBulkConnection.class)
public class MainActivityTest {
    @Test
    public void connectsOnCreateAndEchoesWhatTheDeviceSends() throws Exception {
        BulkDevice device = new BulkDevice(true);
        device.toHost().write("ping".getBytes());
        device.attach(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.button1).performClick();
        // Polls up to 1000 times at 5 ms each, about five seconds, until all four bytes of "ping"
        // have come back.
        for (int i = 0; i < 1000 && device.received() < 4; i++) Thread.sleep(5);
        activity.findViewById(R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String log = ((EditText) activity.findViewById(R.id.EditText1)).getText().toString();
        assertTrue(log, log.contains("garbeno ver:101\n") && log.contains("connect success!\n"));
        // The bytes echoed back to the device must be exactly the four it sent.
        assertArrayEquals("ping".getBytes(), device.lastReceived(8));
    }

    @Test
    public void stopEndsTheEchoLoopWhileDataKeepsArriving() throws Exception {
        BulkDevice device = new BulkDevice(true);
        // One mebibyte queued for the host keeps data arriving, so the stop has to end the loop
        // mid-stream. A received count below 1 << 20 shows that not all of it was echoed.
        device.toHost().write(new byte[1 << 20]);
        device.attach(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.button1).performClick();
        for (int i = 0; i < 1000 && device.received() == 0; i++) Thread.sleep(5);
        activity.findViewById(R.id.button2).performClick();
        // looptask is set to null once the loop has ended, which is the condition polled here and
        // asserted below.
        for (int i = 0; i < 1000 && activity.looptask != null; i++) Thread.sleep(5);
        assertTrue(activity.looptask == null && device.received() < 1 << 20);
    }

    @Test
    public void dataEndsTheBurstAtAFailedWrite() {
        BulkDevice device = new BulkDevice(true);
        device.attach(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        device.silent = true;

        activity.findViewById(R.id.button4).performClick();
        // runOneTask runs just the first task queued on the main looper, so the check happens
        // right after it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // At most three 508-byte packets may reach the device, so the burst must stop soon after
        // writes fail rather than send everything.
        assertTrue(device.received() <= 3 * 508);
    }
}
