/*
 * Unlike a real UsbDeviceConnection, this touches no hardware: claimInterface always succeeds, OUT
 * transfers always report the full length, and IN transfers only return queued replies.
 */
package com.dp.dp_usblist.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.*;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/*
 * Stand-in for the USB printer, a device: it takes the place of UsbDeviceConnection under Robolectric,
 * keeps what is sent and answers DLE EOT n with its status (12 with paper, 1A without), GS I n with its ID.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinter {
    public static volatile boolean paper = true;
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();

    public static UsbDevice attach(UsbManager manager, boolean permission) {
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        int bulk = UsbConstants.USB_ENDPOINT_XFER_BULK;
        printer.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, bulk, 64, 0), new UsbEndpoint(0x81, bulk, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "stand-in",
                "printer", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    public static void reset() {
        paper = true;
        answers.clear();
        received.reset();
    }

    public static byte[] received() {
        return received.toByteArray();
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
            throws InterruptedException {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            received.write(buffer, offset, length);
            for (int i = offset; i + 2 < offset + length; i++) {
                if (buffer[i] == 0x10 && buffer[i + 1] == 0x04) {
                    answers.add(new byte[]{(byte) (paper ? 0x12 : 0x1A)});
                } else if (buffer[i] == 0x1D && buffer[i + 1] == 0x49) {
                    answers.add(new byte[]{0x20});
                }
            }
            return length;
        }
        byte[] answer = answers.poll(timeout, TimeUnit.MILLISECONDS);
        if (answer == null) {
            return -1;
        }
        System.arraycopy(answer, 0, buffer, offset, answer.length);
        return answer.length;
    }
}
