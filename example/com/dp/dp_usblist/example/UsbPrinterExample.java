/*
 * Runs the library the way an app would, under Robolectric with ShadowUsbPrinter in place of the
 * device connection. It attaches a printer with permission, connects to it and runs both clocks so
 * the handshake can finish. It then asks for the paper state and sends a receipt and a label job.
 * Last, it closes the connection and prints every byte the printer received, as hex.
 */
package com.dp.dp_usblist.example;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbManager;
import android.os.*;

import com.dp.dp_usblist.USBFactory;
import com.dp.dp_usblist.a.Hex;
import com.dp.dp_usblist.stubs.ShadowUsbPrinter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

/* The library used as an app would, on the stand-in printer */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPrinter.class)
public class UsbPrinterExample {
    @Test
    public void run() throws InterruptedException {
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // Permission must be granted here, because UsbConnection.open returns false without it.
        ShadowUsbPrinter.attach(manager, true); // the host's part
        // The handler runs on the main looper, so its messages are only delivered when runFor
        // idles that looper.
        USBFactory factory = USBFactory.getUsbFactory(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == USBFactory.CHECKPAGE_RESULT) {
                    System.out.println("paper state: " + msg.getData().getString("state"));
                }
            }
        });
        // The device list holds only the printer attached above, so the first value is that
        // printer.
        System.out.println("connected: " + factory.connectUsb(manager, manager.getDeviceList().values().iterator().next()));
        // This gives the reader thread real time to get the handshake reply, and gives the looper
        // time for any delayed steps.
        runFor(1000);
        factory.Check_Paper();
        runFor(500);
        factory.PrintText("Receipt 小票", 2, 0, 0x11);
        factory.Printcolumncontent("Tea 绿茶", 8, "2", 4, "9.00", 6, "", 0);
        factory.PrintBarcode("12345678", 73, 2, 60, 2, 2);
        factory.PrintQR("12345678", 6, 2);
        factory.PaperCut();
        factory.LabelBegin(40, 30);
        factory.LableText(10, 10, 1, 1, "Label 标签");
        factory.LableBarcode(10, 50, 60, 2, 0, "12345678");
        factory.LabelQRCode(200, 10, 0, "12345678");
        factory.Labelend();
        factory.CloseUSB();
        // This holds every byte written to a bulk OUT endpoint, in order, since the last reset.
        byte[] received = ShadowUsbPrinter.received();
        System.out.println("received: " + Hex.format(received, 0, received.length));
    }

    /* Real time and the looper's clock go on together */
    private static void runFor(long ms) throws InterruptedException {
        // The loop works in 10 ms steps, so runFor(1000) sleeps and idles 100 times; the sleep
        // lets the real reader thread make progress between idles.
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
