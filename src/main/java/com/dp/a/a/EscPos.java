/*
 * Builds ESC/POS byte sequences for receipts, and every method is static with no shared state.
 * Most public methods join an alignment prefix from USBFactory.Align, the command bytes and the
 * data, then a line feed. Images go through draw, which paints a View or text onto a white ARGB
 * bitmap, and then through bits, which packs the dots into rows. The page methods wrap content in
 * page mode at an absolute position. Tspl reuses cat, bits, draw and GBK.
 */
package com.dp.a.a;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.dp.dp_usblist.USBFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/* Receipt commands; text goes in GBK. */
public class EscPos {
    /**
     * This is package-visible so that Tspl encodes its label lines with the same charset.
     */
    static final Charset GBK = Charset.forName("GBK");
    private static final byte[] LF = {0x0A};

    /**
     * Joins the parts in argument order, so cat({1}, {2, 3}) gives {1, 2, 3}; a null part throws.
     */
    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Align takes text, so the mode is passed as its decimal string; the tests expect posMode 2 to
     * give ESC a 1 and 3 to give ESC a 2.
     */
    private static byte[] align(int posMode) {
        return USBFactory.Align(String.valueOf(posMode));
    }

    /**
     * GS ! takes the size byte as is, and 0x11 doubles both width and height. Lang 0 selects
     * Chinese mode (FS &) and encodes in GBK, so "A中" becomes 41 D6 D0. Any other lang cancels
     * that mode (FS .) and encodes ISO-8859-1, where é is E9 and unmappable characters become '?'.
     */
    public static byte[] text(String str, int posMode, int lang, int size) {
        return cat(align(posMode), new byte[]{0x1D, 0x21, (byte) size},
                lang == 0 ? new byte[]{0x1C, 0x26} : new byte[]{0x1C, 0x2E},
                str.getBytes(lang == 0 ? GBK : StandardCharsets.ISO_8859_1), LF);
    }

    /**
     * Type 73 is CODE128, which needs a code-set prefix, so "12" is sent as "{B12" with a length
     * byte of 4. A code that already starts with "{" is kept as given. The length is a single
     * byte, so data longer than 255 bytes wraps it.
     */
    public static byte[] barcode(String code, int type, int width, int height, int posMode, int hri) {
        if (type == 73 && !code.startsWith("{")) {
            code = "{B" + code;
        }
        byte[] data = code.getBytes(GBK);
        return cat(align(posMode), new byte[]{0x1D, 0x48, (byte) hri, 0x1D, 0x77, (byte) width,
                0x1D, 0x68, (byte) height, 0x1D, 0x6B, (byte) type, (byte) data.length}, data, LF);
    }

    /* model 2, the module size (if given), error correction M, store, print */
    private static byte[] qr(String code, byte[] moduleSize) {
        byte[] data = code.getBytes(GBK);
        // The store command's two-byte length counts the data plus its three header bytes (31 50
        // 30); for "hi", n is 5, which is sent as 05 00.
        int n = data.length + 3;
        return cat(new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00}, moduleSize,
                new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31,
                        0x1D, 0x28, 0x6B, (byte) n, (byte) (n >> 8), 0x31, 0x50, 0x30}, data,
                new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
    }

    public static byte[] qr(String code, int moduleSize, int posMode) {
        // Each call sets its own module size (GS ( k function C) ahead of the store and print
        // steps.
        return cat(align(posMode), qr(code, new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) moduleSize}), LF);
    }

    private static byte[] page(int x, int y, int rotation, byte[] content) {
        // ESC L enters page mode and ESC T takes rotation / 90, so 180 gives 2. ESC $ and GS $ set
        // x and y low byte first, so y 300 is 2C 01. FF (0x0C) prints the page and leaves page
        // mode.
        return cat(new byte[]{0x1B, 0x4C, 0x1B, 0x54, (byte) (rotation / 90), 0x1B, 0x24, (byte) x,
                (byte) (x >> 8), 0x1D, 0x24, (byte) y, (byte) (y >> 8)}, content, new byte[]{0x0C});
    }

    public static byte[] pageQr(String data, int x, int y, int rotation) {
        // The empty module size leaves out function C, so the printer keeps its current module
        // size.
        return page(x, y, rotation, qr(data, new byte[0]));
    }

    public static byte[] pageImage(Bitmap bitmap, int x, int y, int rotation) {
        return page(x, y, rotation, raster(bitmap, 0));
    }

    /* MSB leftmost; a bit is set for a dot (opaque and dark), or for a blank when inverted */
    static byte[] bits(Bitmap bitmap, boolean inverted) {
        int width = bitmap.getWidth();
        // Rows are rounded up to whole bytes, so a width of 10 needs 2 bytes. The pad columns are
        // read as white, so they stay 0, or 1 when inverted.
        int widthBytes = (width + 7) / 8;
        byte[] out = new byte[widthBytes * bitmap.getHeight()];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < widthBytes * 8; x++) {
                int p = x < width ? bitmap.getPixel(x, y) : Color.WHITE;
                // A pixel prints when alpha is at least 128 and the mean of red, green and blue is
                // below 128. Grey 127 prints, while grey 128 and black at alpha 127 do not. The !=
                // flips the result when inverted.
                if ((Color.alpha(p) >= 128 && (Color.red(p) + Color.green(p) + Color.blue(p)) / 3 < 128) != inverted) {
                    // Row 0 of the test image gives C0 40: x 0 and x 1 set 0x80 and 0x40 in the
                    // first byte, and x 9 sets 0x40 in the second.
                    out[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }

    private static byte[] raster(Bitmap bitmap, int m) {
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        int height = bitmap.getHeight();
        // GS v 0 takes m (0 normal, 1 double width, 2 double height, 3 both), then the width in
        // bytes and the height in dots, each low byte first.
        return cat(new byte[]{0x1D, 0x76, 0x30, (byte) m, (byte) widthBytes, (byte) (widthBytes >> 8),
                (byte) height, (byte) (height >> 8)}, bits(bitmap, false));
    }

    public static byte[] image(Bitmap bitmap, int align, int m) {
        return cat(align(align), raster(bitmap, m));
    }

    public static byte[] image(Bitmap bitmap, int align, int m, int mode) {
        // Modes 1 and 2 pass through and mode 100 becomes 3; any other mode falls back to m, so
        // PrintPicture with mode 100 sends m 03.
        return image(bitmap, align, mode == 1 ? 1 : mode == 2 ? 2 : mode == 100 ? 3 : m);
    }

    /* On white, padding on each side; the view's height when height is 0 or less */
    static Bitmap draw(View view, int height, int padding) {
        // A view that was never laid out is measured UNSPECIFIED, so it takes its natural size,
        // which is 8 x 2 for the test's minimum-size view.
        if (!view.isLaidOut()) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(unspecified, unspecified);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Padding 4 on an 8-wide black view gives a bitmap 16 wide, whose rows pack to 0F F0. A
        // height above 0 crops the view or leaves white below it.
        Bitmap bitmap = white(view.getWidth() + 2 * padding, height > 0 ? height : view.getHeight());
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(padding, 0);
        view.draw(canvas);
        return bitmap;
    }

    private static Bitmap white(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    public static byte[] view(View view, int height, int padding) {
        return image(draw(view, height, padding), 0, 0);
    }

    /* Black (Paint's default) on white, one line per \n */
    static Bitmap draw(String str, int textSize, int height) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        float lineHeight = paint.getFontSpacing();
        String[] lines = str.split("\n");
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        // The width is the widest line, rounded up, and the height is a whole number of
        // font-spacing lines unless a height is given.
        Bitmap bitmap = white((int) Math.ceil(width), height > 0 ? height : (int) Math.ceil(lineHeight * lines.length));
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            // ascent() is negative, so subtracting it puts each baseline below the top of its line
            // and the glyphs start at the line's top.
            canvas.drawText(lines[i], 0, i * lineHeight - paint.ascent(), paint);
        }
        return bitmap;
    }

    public static byte[] textImage(String str, int posMode, int lang, int textSize) {
        return image(draw(str, textSize, 0), posMode, 0);
    }

    public static byte[] columns(String c1, int w1, String c2, int w2, String c3, int w3, String c4, int w4) {
        return columns(c1, w1, c2, w2, c3, w3, c4, w4, 0);
    }

    /* Widths in GBK bytes; a longer text goes on in its column, at least a character a line */
    public static byte[] columns(String c1, int w1, String c2, int w2, String c3, int w3, String c4, int w4, int gap) {
        String[] texts = {c1, c2, c3, c4};
        int[] widths = {w1, w2, w3, w4};
        int[] done = new int[4];
        StringBuilder out = new StringBuilder();
        for (boolean more = true; more; out.append('\n')) {
            more = false;
            for (int i = 0, first = out.length(); i < 4; i++) {
                // The gap goes in only once this line already holds text, so no gap comes before
                // the first printed column.
                for (int k = 0; widths[i] != 0 && out.length() > first && k < gap; k++) {
                    out.append(' ');
                }
                int used = 0;
                for (int w; widths[i] != 0 && done[i] < texts[i].length(); done[i]++, used += w) {
                    w = texts[i].substring(done[i], done[i] + 1).getBytes(GBK).length;
                    // The used > 0 test lets a character wider than its whole column still go out
                    // alone, for example 中 in a column of width 1, so the loop always moves
                    // forward.
                    if (used + w > widths[i] && used > 0) {
                        more = true;
                        break;
                    }
                    out.append(texts[i].charAt(done[i]));
                }
                for (; used < widths[i]; used++) {
                    out.append(' ');
                }
            }
        }
        return out.toString().getBytes(GBK);
    }
}
