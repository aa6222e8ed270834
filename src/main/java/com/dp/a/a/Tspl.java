/*
 * Builds TSPL label commands as GBK text lines, each ending in CR LF. A label opens with begin,
 * which sets the size, gap and reference and clears the buffer, and closes with print. Images
 * reuse EscPos.draw for painting and EscPos.bits with inversion for packing.
 */
package com.dp.a.a;

import android.graphics.Bitmap;
import android.view.View;

/* Label commands: text lines, each ending in CR LF */
public class Tspl {
    private static byte[] line(String command) {
        return (command + "\r\n").getBytes(EscPos.GBK);
    }

    public static byte[] begin(int x, int y, int widthMm, int heightMm, int gapMm) {
        // Four commands share one line() call, so the first three carry their CR LF inline and
        // only CLS gets it from line.
        return line("SIZE " + widthMm + " mm," + heightMm + " mm\r\nGAP " + gapMm + " mm,0 mm\r\nREFERENCE "
                + x + "," + y + "\r\nCLS");
    }

    public static byte[] qr(int x, int y, int cell, int ecc, int rotation, int mode, String data) {
        // ecc indexes "LMQH", so 0 to 3 give L, M, Q and H, and any other value throws
        // StringIndexOutOfBoundsException. Mode 0 writes A and any other mode writes M.
        return line("QRCODE " + x + "," + y + "," + "LMQH".charAt(ecc) + "," + cell + ","
                + (mode == 0 ? "A" : "M") + "," + rotation + ",\"" + data + "\"");
    }

    public static byte[] text(int x, int y, int xMul, int yMul, String text) {
        // The default font is TSS24.BF2.
        return text(x, y, "TSS24.BF2", xMul, yMul, text);
    }

    public static byte[] text(int x, int y, int font, int xMul, int yMul, String text) {
        return text(x, y, String.valueOf(font), xMul, yMul, text);
    }

    private static byte[] text(int x, int y, String font, int xMul, int yMul, String text) {
        // Rotation is always written as 0.
        return line("TEXT " + x + "," + y + ",\"" + font + "\",0," + xMul + "," + yMul + ",\"" + text + "\"");
    }

    /* In TSPL a 0 bit prints. */
    public static byte[] bitmap(int x, int y, int mode, Bitmap bitmap) {
        // The width is written in bytes, rounded up, so a 10-dot width gives 2. The image row C0
        // 40 is sent inverted as 3F BF.
        byte[] head = ("BITMAP " + x + "," + y + "," + (bitmap.getWidth() + 7) / 8 + "," + bitmap.getHeight() + ","
                + mode + ",").getBytes(EscPos.GBK);
        // The binary rows have no terminator of their own; line("") closes the command with a bare
        // CR LF.
        return EscPos.cat(head, EscPos.bits(bitmap, true), line(""));
    }

    public static byte[] barcode(int x, int y, int font, int height, int narrow, int rotation, String value) {
        // The symbology is always Code 128. Any font above 0 turns the human-readable line on, and
        // narrow is used for both the narrow and the wide bar widths.
        return line("BARCODE " + x + "," + y + ",\"128\"," + height + "," + (font > 0 ? 1 : 0) + "," + rotation
                + "," + narrow + "," + narrow + ",\"" + value + "\"");
    }

    public static byte[] view(int x, int y, int height, View view) {
        return bitmap(x, y, 0, EscPos.draw(view, height, 0));
    }

    public static byte[] textImage(int x, int y, int height, int textSize, String str) {
        return bitmap(x, y, 0, EscPos.draw(str, textSize, height));
    }

    public static byte[] print() {
        return line("PRINT 1");
    }
}
