/*
 * Tests USBFactory under Robolectric, with ShadowUsbPrinter standing in for the device connection.
 * setUp resets the shadow's static state, builds a factory whose handler records messages in got,
 * and connects with the handshake checked. Each test then calls factory methods and compares the
 * bytes the shadow received, as hex or as decoded text. Handler messages only arrive when the main
 * looper is idled, and the reader is a real thread, so await idles in a loop and ends at a
 * wall-clock deadline.
 */
package com.dp.dp_usblist;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.hardware.usb.UsbManager;
import android.os.*;
import android.view.View;

import com.dp.dp_usblist.a.Hex;
import com.dp.dp_usblist.stubs.ShadowUsbPrinter;

import java.nio.charset.Charset;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPrinter.class)
public class USBFactoryTest {
    /**
     * This is the expected raster of image(): GS v 0, m 0, 2 bytes wide and 2 rows high. Row 0 is
     * C0 40 (dots at x 0, 1 and 9) and row 1 is blank.
     */
    private static final String IMAGE = " 1D 76 30 00 02 00 02 00 C0 40 00 00";
    /* The caller's handler got: each BACKDATA's first byte, each CHECKPAGE_RESULT state */
    private final List<Object> got = new ArrayList<>();
    private final UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    private USBFactory factory;

    @Before
    public void setUp() {
        // The shadow's paper flag, pending replies and received bytes are static, so without this
        // reset they would carry over between tests.
        ShadowUsbPrinter.reset();
        factory = USBFactory.getUsbFactory(new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any message other than BACKDATA is read through its "state" bundle entry.
                got.add(msg.what == USBFactory.BACKDATA ? ((byte[]) msg.obj)[0] : msg.getData().getString("state"));
            }
        });
        connect();
    }

    /* The reader is a real thread. */
    private void await(BooleanSupplier done) {
        // This allows 5 s of real time; each pass runs the posted messages, then parks 5 ms before
        // checking again.
        long end = System.currentTimeMillis() + 5000;
        for (shadowOf(getMainLooper()).idle(); !done.getAsBoolean(); shadowOf(getMainLooper()).idle()) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            LockSupport.parkNanos(5_000_000);
        }
    }

    private void idleFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /* The handshake's answer is echoed, then the paper checked. */
    private void connect() {
        // A connect adds three entries to got: the ID byte, the paper status byte and the paper
        // state.
        int answers = got.size() + 3;
        assertTrue(factory.connectUsb(manager, ShadowUsbPrinter.attach(manager, true)));
        idleFor(500);
        // Four bytes means GS I 1 plus the one-byte ID reply sent back.
        await(() -> ShadowUsbPrinter.received().length == 4);
        // The looper is advanced 200 ms further before the paper-check bytes are expected.
        idleFor(200);
        await(() -> got.size() == answers);
        assertSent("1D 49 01 20 1B 40 10 04 01");
    }

    private static void assertSent(String hex) {
        byte[] sent = ShadowUsbPrinter.received();
        // The reset comes before the comparison, so even a failed assertion leaves received empty.
        // An expected "" matches only when nothing was sent.
        ShadowUsbPrinter.reset();
        assertEquals(hex, Hex.format(sent, 0, sent.length).trim());
    }

    private static void assertText(String text, String charset) {
        assertEquals(text, new String(ShadowUsbPrinter.received(), Charset.forName(charset)));
        ShadowUsbPrinter.reset();
    }

    /* 10 x 2, white but for: black, grey 127, grey 128, black at alpha 127, black at x 9 */
    private static Bitmap image() {
        int[] pixels = new int[20];
        Arrays.fill(pixels, Color.WHITE);
        pixels[0] = pixels[9] = Color.BLACK;
        pixels[1] = Color.rgb(127, 127, 127);
        pixels[2] = Color.rgb(128, 128, 128);
        pixels[3] = Color.argb(127, 0, 0, 0);
        return Bitmap.createBitmap(pixels, 10, 2, Bitmap.Config.ARGB_8888);
    }

    /* 8 x 2, black, not laid out */
    private static View view() {
        View view = new View(RuntimeEnvironment.getApplication());
        // With UNSPECIFIED measuring, these minimums are what make the view 8 x 2.
        view.setMinimumWidth(8);
        view.setMinimumHeight(2);
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Test
    public void connectHandshakesAndReportsPaper() {
        assertTrue(factory.getconnectstate());
        assertEquals("[32, 18, 1]", got.toString()); // the ID, the paper status and its state
    }

    @Test
    public void paperStateFollowsThePrinter() {
        ShadowUsbPrinter.paper = false;
        // Two checks in a row are expected to put only one ESC @ DLE EOT 1 on the wire, and got
        // grows from 3 to 5 entries. Those entries are 26 (0x1A, no paper) and state 0, against 18
        // and 1 when paper is present.
        factory.Check_Paper();
        factory.Check_Paper();
        idleFor(200);
        await(() -> got.size() == 5);
        assertSent("1B 40 10 04 01");
        ShadowUsbPrinter.paper = true;
        factory.is_connectdevice();
        await(() -> got.size() == 7);
        assertEquals("[32, 18, 1, 26, 0, 18, 1]", got.toString());
    }

    @Test
    public void printerCommands() {
        factory.PrintTestPage();
        factory.Calibration();
        factory.GapCut();
        factory.PaperCut();
        factory.PaperAllCut();
        factory.Align_Type("2");
        factory.Align_Type("3");
        factory.Align_Type(null);
        // In call order: test page, calibration, gap cut, cut, full cut, then alignment "2", "3"
        // and null as ESC a 1, 2 and 0.
        assertSent("1B 40 12 54 1F 63 1D 56 42 00 1B 6D 1B 69 1B 61 01 1B 61 02 1B 61 00");
        // 40000 bytes exceed one 16384-byte transfer; setting the last byte makes any lost chunk
        // show in the comparison.
        byte[] data = new byte[40000];
        data[39999] = 1;
        factory.Sendbyte(data);
        assertArrayEquals(data, ShadowUsbPrinter.received());
    }

    @Test
    public void printTextAndBarcode() {
        factory.PrintText("A中", 2, 0, 0x11);
        factory.PrintText("é", 3, 1, 0);
        factory.PrintBarcode("12", 73, 2, 80, 0, 2);
        factory.PrintBarcode("{A1", 73, 2, 80, 2, 0);
        // "A中" in GBK is 41 D6 D0, and é in ISO-8859-1 is E9. "12" gets a {B prefix and a length
        // of 04, while "{A1" is kept with a length of 03.
        assertSent("1B 61 01 1D 21 11 1C 26 41 D6 D0 0A 1B 61 02 1D 21 00 1C 2E E9 0A"
                + " 1B 61 00 1D 48 02 1D 77 02 1D 68 50 1D 6B 49 04 7B 42 31 32 0A"
                + " 1B 61 01 1D 48 00 1D 77 02 1D 68 50 1D 6B 49 03 7B 41 31 0A");
    }

    @Test
    public void printQr() {
        // The store length is 5: the two data bytes "hi" (68 69) plus 31 50 30.
        String store = " 1D 28 6B 03 00 31 45 31 1D 28 6B 05 00 31 50 30 68 69 1D 28 6B 03 00 31 51 30";
        String qr = " 1D 28 6B 04 00 31 41 32 00 1D 28 6B 03 00 31 43 06" + store + " 0A";
        factory.PrintQR("hi", 6, 3);
        factory.PrintQR("hi", 6);
        // This goes through page mode: x 10 is 0A 00, y 300 is 2C 01, and rotation 90 gives
        // direction 01. No module-size command is sent.
        factory.PrintQR("hi", 10, 300, 90);
        assertSent("1B 61 02" + qr + " 1B 61 01" + qr
                + " 1B 4C 1B 54 01 1B 24 0A 00 1D 24 2C 01 1D 28 6B 04 00 31 41 32 00" + store + " 0C");
    }

    @Test
    public void printImagesOfDarkOpaquePixels() {
        factory.PrintImage(image(), 2);
        factory.PrintImage(image(), 8, 16, 180);
        factory.PrintPicture(image(), 0, 100);
        factory.PrintViewImage(view(), 0, 4);
        // PrintPicture mode 100 is expected as m 03. The view with padding 4 packs each row as 0F
        // F0.
        assertSent("1B 61 01" + IMAGE + " 1B 4C 1B 54 02 1B 24 08 00 1D 24 10 00" + IMAGE + " 0C"
                + " 1B 61 00 1D 76 30 03 02 00 02 00 C0 40 00 00"
                + " 1B 61 00 1D 76 30 00 02 00 02 00 0F F0 0F F0");
        factory.PrintTextImage("AB\nA", 2, 0, 24);
        byte[] sent = ShadowUsbPrinter.received();
        // two lines tall (48 to 79 dots), with some dots
        assertTrue(Hex.format(sent, 0, sent.length).matches("1B 61 01 1D 76 30 00 .. 00 [34]. 00 .*[1-9A-F].*"));
    }

    @Test
    public void printColumnsWrapByGbkWidth() {
        factory.Printcolumncontent("中文字", 4, "ab", 3, "x", 0, "c", 2);
        factory.Printcolumncontent("中文", 1, "a", 1, "", 0, "b", 1, 2);
        // Column 3 has width 0, so "x" never appears and no gap is added for it. With gap 2 the
        // second call gives 中, two spaces, a, two spaces, b; 中 overflows its width-1 column but
        // still goes out alone.
        assertText("中文ab c \n字       \n中  a  b\n文      \n", "GBK");
    }

    @Test
    public void closeThenConnectWithoutPermissionThenWithIt() {
        Thread reader = USBFactory.mReadThread;
        factory.CloseUSB();
        // Nothing should be written after the close, and opening without permission must fail;
        // assertSent("") checks both.
        factory.PaperCut();
        assertFalse(factory.connectUsb(manager, ShadowUsbPrinter.attach(manager, false)));
        idleFor(1000);
        assertSent("");
        connect();
        // The reconnect is expected to keep the same reader thread. After that thread is
        // interrupted and ends, connect must still receive the handshake answers.
        assertSame(reader, USBFactory.mReadThread);
        assertTrue(reader.isAlive());
        reader.interrupt();
        await(() -> !reader.isAlive());
        connect();
    }

    @Test
    public void labelCommands() {
        factory.LabelBegin(40, 30);
        factory.LabelBegin(40, 30, 2);
        factory.LableText(10, 20, 1, 2, "中");
        factory.LableText(10, 20, 3, 1, 1, "A");
        factory.LabelQRCode(1, 2, 90, "q");
        factory.LabelQRCode(1, 2, 5, 1, 0, "q");
        factory.LabelQRCode(1, 2, 6, 0, "q");
        factory.LableBarcode(5, 6, 50, 2, 0, "1");
        factory.LableBarcode(5, 6, 0, 50, 2, 90, "1");
        factory.Labelend();
        // LabelQRCode(1, 2, 90, "q") is expected to write cell 4, level H and rotation 90. In the
        // barcodes, font 50 turns the readable line on and font 0 turns it off.
        assertText("SIZE 40 mm,30 mm\r\nGAP 0 mm,0 mm\r\nREFERENCE 0,0\r\nCLS\r\n"
                + "SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nREFERENCE 0,0\r\nCLS\r\n"
                + "TEXT 10,20,\"TSS24.BF2\",0,1,2,\"中\"\r\nTEXT 10,20,\"3\",0,1,1,\"A\"\r\n"
                + "QRCODE 1,2,H,4,A,90,\"q\"\r\nQRCODE 1,2,M,5,A,0,\"q\"\r\nQRCODE 1,2,H,6,A,0,\"q\"\r\n"
                + "BARCODE 5,6,\"128\",50,1,0,2,2,\"1\"\r\nBARCODE 5,6,\"128\",50,0,90,2,2,\"1\"\r\nPRINT 1\r\n", "GBK");
    }

    @Test
    public void labelImagesInvertTheDots() {
        factory.LableImage(3, 4, 0, image());
        factory.LableViewImage(0, 0, 3, view());
        // In ISO-8859-1 each character is one byte: image() inverted is 3F BF FF FF. The 8 x 2
        // black view drawn 3 high gives two all-dot rows (00) and one white row (FF).
        assertText("BITMAP 3,4,2,2,0,?\u00BF\u00FF\u00FF\r\nBITMAP 0,0,1,3,0,\0\0\u00FF\r\n", "ISO-8859-1");
        factory.LableTextImage(0, 0, 30, 24, "AB");
        assertTrue(new String(ShadowUsbPrinter.received(), Charset.forName("ISO-8859-1"))
                .matches("(?s)BITMAP 0,0,\\d,30,0,.*[^\u00FF].*\r\n"));
    }
}
