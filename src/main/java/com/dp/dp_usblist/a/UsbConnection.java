/*
 * Opens the first interface of a USB device that has a bulk OUT endpoint and claims it. It then
 * writes in chunks and reads single bulk transfers. Before a successful open, and after close,
 * read returns -1 and write sends nothing. Each method reads the volatile connection only once, so
 * a close on another thread cannot null it halfway through a call.
 */
package com.dp.dp_usblist.a;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/* The reader and the main thread use it at once: each call takes its own copy. */
public class UsbConnection {
    private volatile UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint bulkOut;
    private UsbEndpoint bulkIn;

    public boolean isOpen() {
        return connection != null;
    }

    /**
     * Returns false when permission is missing, when no interface has a bulk OUT endpoint, or when
     * openDevice or claimInterface fails. Claiming with force true detaches any kernel driver
     * bound to the interface.
     */
    public boolean open(UsbManager usbManager, UsbDevice device) {
        if (!usbManager.hasPermission(device)) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint out = null;
            UsbEndpoint in = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint endpoint = intf.getEndpoint(j);
                // When an interface has several bulk endpoints in one direction, the last one
                // wins. in may stay null, and read then returns -1.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        out = endpoint;
                    } else {
                        in = endpoint;
                    }
                }
            }
            // Only the first interface that has a bulk OUT endpoint is tried; a failure there
            // returns false without trying later ones.
            if (out != null) {
                UsbDeviceConnection conn = usbManager.openDevice(device);
                if (conn != null && !conn.claimInterface(intf, true)) {
                    conn.close();
                    conn = null;
                }
                if (conn == null) {
                    return false;
                }
                usbInterface = intf;
                bulkOut = out;
                bulkIn = in;
                // connection is written last; because it is volatile, a thread that sees it
                // non-null also sees the interface and endpoints set above.
                connection = conn;
                return true;
            }
        }
        return false;
    }

    public int read(byte[] buffer, int offset, int length, int timeout) {
        UsbDeviceConnection conn = connection;
        UsbEndpoint in = bulkIn;
        // Returns -1 when not open or when there is no IN endpoint; otherwise it returns
        // bulkTransfer's result, which is negative on failure or timeout.
        return conn == null || in == null ? -1 : conn.bulkTransfer(in, buffer, offset, length, timeout);
    }

    /* 16384 bytes a transfer at most: Android's limit before API 28 */
    public void write(byte[] data, int offset, int length) {
        UsbDeviceConnection conn = connection;
        // This stops early when a transfer returns 0 or less, and nothing is reported to the
        // caller. A 40000-byte write goes as 16384, 16384 and 7232 bytes, each with a 1000 ms
        // timeout.
        for (int sent = 0, n = 1; conn != null && sent < length && n > 0; sent += n) {
            n = conn.bulkTransfer(bulkOut, data, offset + sent, Math.min(16384, length - sent), 1000);
        }
    }

    public void close() {
        UsbDeviceConnection conn = connection;
        // Clearing the field before releasing makes calls on other threads see the connection as
        // closed from then on.
        connection = null;
        if (conn != null) {
            conn.releaseInterface(usbInterface);
            conn.close();
        }
    }
}
