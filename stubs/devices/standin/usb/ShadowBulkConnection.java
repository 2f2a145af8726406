/*
 * Stands in for the USB host stack under android.hardware.usb.UsbDeviceConnection: Robolectric's
 * ShadowUsbDeviceConnection writes every bulk transfer, IN or OUT, into one pipe and cannot hand
 * a reply to a bulk IN; this shadow passes both directions to the attached BulkDevice.
 */
package standin.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowBulkConnection extends ShadowUsbDeviceConnection {
    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return BulkDevice.attached.transfer(endpoint, buffer, length);
    }
}
