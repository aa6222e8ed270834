/*
 * Writes length bytes from offset as two-digit uppercase hex, each followed by a space.
 */
package com.dp.dp_usblist.a;

public class Hex {
    /* "12 00 00 " */
    public static String format(byte[] data, int offset, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            hex.append(String.format("%02X ", data[i]));
        }
        return hex.toString();
    }
}
