/*
 * Writes command bytes whole through a UsbConnection; a(byte[], ...) and b do the same thing.
 * a(UsbConnection) sets b_2 and sends GS I 1, and a(String, ...) parses spaced hex back into bytes
 * before sending.
 */
package com.dp.dp_usblist.a;

/* Sends receipt and label commands; the handshake after connecting */
public class a {
    /* true while the reply to the handshake is awaited */
    public static boolean b_2 = false;
    public static int a_3 = 0;

    public static void a(byte[] cmd, UsbConnection connection) {
        connection.write(cmd, 0, cmd.length);
    }

    public static void b(byte[] cmd, UsbConnection connection) {
        connection.write(cmd, 0, cmd.length);
    }

    /* GS I 1: transmit printer ID */
    public static void a(UsbConnection connection) {
        b_2 = true;
        a(new byte[]{0x1D, 0x49, 0x01}, connection);
    }

    /* hex as Hex.format writes it */
    public static void a(String hex, UsbConnection connection) {
        // Each byte takes three characters, with the final space optional, so both "12 00 00 " (9
        // characters) and "12 00 00" (8) give 3 bytes.
        byte[] cmd = new byte[(hex.length() + 1) / 3];
        for (int i = 0; i < cmd.length; i++) {
            cmd[i] = (byte) Integer.parseInt(hex.substring(3 * i, 3 * i + 2), 16);
        }
        a(cmd, connection);
    }
}
