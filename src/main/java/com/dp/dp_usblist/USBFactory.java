/*
 * Singleton front end for a USB printer: callers get the instance with getUsbFactory, open a
 * device with connectUsb, then send commands whose bytes come from EscPos, Tspl or fixed arrays.
 * All instances share one static connection; the reader thread started on connect pulls replies
 * and posts them to the internal UsbHandler and to the caller's callback handler. Paper checks are
 * asynchronous: a 0x31 message makes the handler send a query, and the next reply becomes a
 * CHECKPAGE_RESULT for the callback.
 */
package com.dp.dp_usblist;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.view.View;

import com.dp.a.a.EscPos;
import com.dp.a.a.Tspl;
import com.dp.dp_usblist.a.a;
import com.dp.dp_usblist.a.d;
import com.dp.dp_usblist.a.UsbConnection;

import java.util.Random;

public class USBFactory {
    public static final int BACKDATA = 0x21;
    public static final int CONNECTSTATE = 0x91;

    public static final int CONNECT_STATE = 0x9;
    public static final int CHECKPAGE_RESULT = 0x19;

    /**
     * Set true by the reader thread whenever bytes arrive and reset to false by connectUsb before
     * each open; getconnectstate just returns it.
     */
    public static boolean connectstate = false;
    public static ReadThread mReadThread;
    /**
     * One connection shared by every instance, the reader thread and UsbHandler, all reaching it
     * statically.
     */
    static final UsbConnection usbConnection = new UsbConnection();
    private static final d dataHelper = new d();
    private static USBFactory instance;
    /**
     * Drawn once, on the first getUsbFactory call, in the range 1 to 250, since nextInt(250)
     * yields 0 to 249 before the +1.
     */
    public static int randomprintcount = 0;
    /**
     * Overwritten on every getUsbFactory call, so only the last caller's handler receives BACKDATA
     * copies and CHECKPAGE_RESULT messages.
     */
    public static Handler mcallbackHandler = null;

    /**
     * Built with Handler's no-argument constructor, so it binds to the Looper of the thread that
     * first creates the factory; that thread needs a Looper or construction fails.
     */
    Handler handler = new UsbHandler(this);
    /* 正在等待纸张状态查询的返回 */
    boolean checkingPaper = false;

    /**
     * Creates the instance only on the first call; the handler argument replaces the callback
     * handler every time, even when the instance already exists.
     */
    public static USBFactory getUsbFactory(Handler handler) {
        mcallbackHandler = handler;
        if (instance == null) {
            instance = new USBFactory();
            randomprintcount = new Random().nextInt(250) + 1;
        }
        return instance;
    }

    /**
     * Creates the reader thread without starting it; connectUsb starts it once a connection opens.
     */
    private USBFactory() {
        mReadThread = new ReadThread(this);
        dataHelper.getClass();
        usbConnection.getClass();
    }

    /**
     * Closes any open connection first and waits 300 ms, then opens the given device. On success
     * it posts message 0x36 after 500 ms, which UsbHandler turns into its startup step followed by
     * a paper-status query, and makes sure a reader thread is running.
     */
    public boolean connectUsb(UsbManager usbManager, UsbDevice deviceInfo) {
        if(usbConnection.isOpen()){
            usbConnection.close();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        connectstate = false;
        boolean ret =  usbConnection.open(usbManager, deviceInfo);


        if(ret){

            handler.sendEmptyMessageDelayed(0x36,500);
            if (mReadThread != null) {
                if (!mReadThread.isAlive()) {
                    // A Thread can be started only once, so a finished reader is replaced; a
                    // reader still in NEW state, such as the one from the constructor, is started
                    // as it is.
                    if (mReadThread.getState() != Thread.State.NEW) mReadThread = new ReadThread(this);
                    mReadThread.start();
                }
            } else {
                mReadThread = new ReadThread(this);
                mReadThread.start();
            }

        }
        return ret;
    }

    /**
     * Posts 0x31 at once, which makes UsbHandler send the status query and treat the next reply as
     * a paper-check result.
     */
    public void is_connectdevice( ) {
        handler.sendEmptyMessageDelayed(0x31, 0);
    }

    public boolean getconnectstate() {
        return connectstate;
    }


    /**
     * 打印状态自测页
     */
    public void PrintTestPage() {
        byte[] cmd;
        cmd = new byte[]{0x1b, 0x40, 0x12, 0x54};
        USBFactory.usbConnection.write(cmd, 0, cmd.length);
    }

    /**
     * 打印后走纸切纸
     */
    public void GapCut() {
        byte[] cmd;
        cmd = new byte[]{0x1D, 0x56, 0x42,0};
        USBFactory.usbConnection.write(cmd, 0, cmd.length);
    }

    /*校正打印机*/
    public void Calibration() {
        byte[] cmd = new byte[]{0x1F,0x63};
        USBFactory.usbConnection.write(cmd, 0, cmd.length);
    }


    public void Check_Paper()
    {
        // Removing any pending 0x31 first collapses repeated calls within 200 ms into a single
        // query.
        handler.removeMessages(0x31);
        handler.sendEmptyMessageDelayed(0x31, 200);
    }

    /**
     * Writes the bytes straight to the connection, without going through a.a or a.b as most of the
     * other send methods do.
     */
    public  void Sendbyte(final byte[] dat)
    {
        USBFactory.usbConnection.write(dat, 0, dat.length);
    }



    /*---------------------新指令----------------------*/
    /*选择文本对齐方式*/
    public void Align_Type(String mode) {
        byte[] cmd = new byte[]{0x1b, 0x61, 0x00};//缺省值
        byte[] about_left = new byte[]{0x1b, 0x61, 0x01};//居中
        byte[] about_right = new byte[]{0x1b, 0x61, 0x02};//居右
        // Mode "3" sends a last byte of 0x02, "2" sends 0x01, and null or any other value, such as
        // "1", keeps 0x00.
        if (mode != null) {
            if (mode.equals("3")) {
                cmd = about_right;
            } else if (mode.equals("2")) {
                cmd = about_left;
            }
        }
        a.a(cmd, usbConnection);
    }

    /**
     * Same mode mapping as Align_Type, but returns the three bytes instead of sending them, so a
     * caller can join them into a larger command.
     */
    public static byte[] Align(String mode) {
        byte[] cmd = new byte[]{0x1b, 0x61, 0x00};
        byte[] about_left = new byte[]{0x1b, 0x61, 0x01};
        byte[] about_right = new byte[]{0x1b, 0x61, 0x02};
        if (mode != null) {
            if (mode.equals("3")) {
                cmd = about_right;
            } else if (mode.equals("2")) {
                cmd = about_left;
            }
        }
        return cmd;
    }




    /*打印输出文本*/
    public void PrintText(String str, int posMode, int lang, int size) {
        // Like the other Print methods below, the command bytes are built by EscPos and handed
        // with the shared connection to a.a.
        byte[] cmd = EscPos.text(str, posMode, lang, size);
        a.a(cmd, usbConnection);
    }

    /*打印输出条形码*/
    public void PrintBarcode(String code, int type, int codewidth, int codeheight, int posMode, int option) {
        byte[] cmd = EscPos.barcode(code, type, codewidth, codeheight, posMode, option);
        a.a(cmd, usbConnection);
    }

    /*打印输出二维码  起始化宽度*/
    public void PrintQR(String code,int type,int posMode) {
        byte[] cmd = EscPos.qr(code,type,posMode);
        a.a(cmd, usbConnection);
    }

    /*打印输出二维码默认QR码尺寸*/
    public void PrintQR(String code,int type) {
        // Equivalent to the three-argument overload with posMode fixed at 2.
        byte[] cmd = EscPos.qr(code,type,2);
        a.a(cmd, usbConnection);
    }
    /***
     * 打印二维码
     * @param pData  二维码数据
     * @param x       显示位置
     * @param y
     * @param ROSmode  旋转角度
     */
    public void  PrintQR(String pData, int x, int y, int ROSmode) {
        // Unlike the other PrintQR overloads, this uses EscPos.pageQr, which takes an x, y
        // position and a rotation.
        byte[] cmd = EscPos.pageQr(pData, x, y,ROSmode);
        a.a(cmd, usbConnection);
    }

    /***
     * 打印输出图片
     * @param img 图片
     * @param x   显示位置
     * @param y
     * @param ROSmode  旋转角度 0,90,180,270
     */
    public void PrintImage(Bitmap img, int x, int y, int ROSmode) {
        byte[] cmd = EscPos.pageImage(img, x, y,ROSmode);
        a.a(cmd, usbConnection);
    }

    /***
     * 打印输出图片
     * @param img 图片
     * @param model   居左居中居右
     */
    public void PrintImage(Bitmap img, int model) {
        // Passes 0 as the third argument to EscPos.image; PrintPicture below uses a four-argument
        // form that also takes the enlargement mode.
        byte[] cmd = EscPos.image(img, model,0);
        a.a(cmd, usbConnection);
    }


    /***
     * 打印输出图片(32*32)
     * @param img 图片
     * @param mode   1 倍宽 2 倍高 100倍宽高
     */
    public void PrintPicture(Bitmap img, int ali,int mode) {
        byte[] cmd = EscPos.image(img, ali,0,mode);
        a.a(cmd, usbConnection);
    }




    /*打印输出View图片*/
    public void PrintViewImage(View view,int BarcodeHeight, int padding) {
        byte[] cmd = EscPos.view(view, BarcodeHeight,padding);
        a.a(cmd, usbConnection);
    }



    /*如果有英文条形码，则文字与图片合成打印*/
    public void PrintTextImage(String str, int posMode, int lang, int ZW) {
        byte[] cmd = EscPos.textImage(str, posMode, lang, ZW);
        a.a(cmd, usbConnection);

    }

    /*多列打印*/
    public void Printcolumncontent(
            String col1, int col1len, String col2,
            int col2len, String col3, int col3len,
            String col4, int col4len
    ) {

        // Up to four columns, each with its own length, go to EscPos.columns, and the result is
        // written through Sendbyte rather than a.a.
        byte[] cmd = EscPos.columns(col1,col1len,col2,col2len,col3,col3len,col4,col4len);
        Sendbyte(cmd);

    }

    public void Printcolumncontent(
            String col1, int col1len, String col2,
            int col2len, String col3, int col3len,
            String col4, int col4len,

            int coldivider
    ) {

        // Same as the overload above, but coldivider is passed on to EscPos.columns as well.
        byte[] cmd = EscPos.columns(col1,col1len,col2,col2len,col3,col3len,col4,col4len,coldivider);
        Sendbyte(cmd);

    }

    /*关闭USB*/
    public void CloseUSB () {
        // Only closes the connection; connectstate and the reader thread are left as they are.
        usbConnection.close();
    }

    /*走纸切纸*/
    public void PaperCut() {
        byte[] cmd = {0x1b, 0x6D};
        a.a(cmd, usbConnection);
    }

    /*走纸半切纸指令*/
    public void PaperAllCut() {
        byte[] cmd = {0x1b, 0x69};
        a.a(cmd, usbConnection);
    }


    /*标签打印*/
    public void LabelBegin(int lablewidth, int lableheight) {
        // Label methods build their bytes with Tspl and send them through a.b instead of a.a; this
        // overload passes a gap of 0.
        byte[] cmd = Tspl.begin(0, 0, lablewidth, lableheight, 0x00);
        a.b(cmd, usbConnection);
    }
    public void LabelBegin(int lablewidth, int lableheight, int Gap) {
        byte[] cmd = Tspl.begin(0, 0, lablewidth, lableheight, Gap);
        a.b(cmd, usbConnection);
    }
    public void LabelQRCode(int x, int y, int ROSmode, String DataString) {
        // Passes fixed multipliers 4 and 3; the overloads below let the caller set the first one
        // or both.
        byte[] cmd = Tspl.qr(x, y, 4,3 , ROSmode,0, DataString);
        a.b(cmd, usbConnection);
    }

    public void LabelQRCode(int x, int y,int MultipX,int MultipY, int ROSmode, String DataString) {
        byte[] cmd = Tspl.qr(x, y, MultipX,MultipY , ROSmode,0, DataString);
        a.b(cmd, usbConnection);
    }

    public void LabelQRCode(int x, int y,int MultipX, int ROSmode, String DataString) {
        // The second multiplier stays 3, as in the four-argument overload.
        byte[] cmd = Tspl.qr(x, y, MultipX,3 , ROSmode,0, DataString);
        a.b(cmd, usbConnection);
    }

    public void LableText(int x, int y, int xtimes, int ytimes, String Tscdata) {
        byte[] cmd = Tspl.text(x, y, xtimes, ytimes, Tscdata);
        a.b(cmd, usbConnection);
    }


    public void LableText(int x, int y, int fontindex, int xtimes, int ytimes, String Tscdata) {

        byte[] cmd = Tspl.text(x, y, fontindex, xtimes, ytimes, Tscdata);
        a.b(cmd, usbConnection);
    }
    public void LableImage(int x, int y, int outbit, Bitmap bitData) {
        byte[] cmd = Tspl.bitmap(x, y, outbit, bitData);
        a.b(cmd, usbConnection);
    }
    public void LableBarcode(int x, int y, int hsale, int wscale, int ROSmode, String barcodeValue) {

        // Passes 12 where the seven-argument overload passes fontindex, so this equals that
        // overload called with fontindex 12.
        byte[] cmd = Tspl.barcode(x, y, 12, hsale,wscale,ROSmode, barcodeValue);
        a.b(cmd, usbConnection);
    }

    public void LableViewImage(int x, int y,int BarcodeHeight,View view) {
        byte[] cmd = Tspl.view(x, y,BarcodeHeight, view);
        a.b(cmd, usbConnection);
    }

    /*如果有英文条形码，则文字与图片合成打印*/
    public void  LableTextImage(int x, int y,int BarcodeHeight,int ZW,String str){
        byte[] cmd = Tspl.textImage(x, y,BarcodeHeight, ZW,str);
        a.b(cmd, usbConnection);
    }

    public void LableBarcode(int x, int y, int fontindex, int hsale, int wscale, int ROSmode, String barcodeValue) {

        byte[] cmd = Tspl.barcode(x, y, fontindex, hsale,wscale,ROSmode, barcodeValue);
        a.b(cmd, usbConnection);
    }


    public void Labelend() {
        // Sends the command built by Tspl.print after the label items.
        byte[] cmd = Tspl.print();
        a.b(cmd, usbConnection);
    }

}
