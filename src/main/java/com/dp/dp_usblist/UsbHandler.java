/*
 * Handles factory messages on the handler's Looper: a BACKDATA reply either answers a pending
 * paper check, reported to the callback as CHECKPAGE_RESULT, or is passed on through a.a while
 * a.b_2 is set. 0x31 sends the status query, and 0x36 runs a startup step before scheduling that
 * query.
 */
package com.dp.dp_usblist;

import android.os.Handler;
import android.os.Message;

import com.dp.dp_usblist.a.a;

final class UsbHandler extends Handler{
	private USBFactory factory;
	
	UsbHandler(USBFactory factory){
		this.factory = factory;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch(msg.what){
		case USBFactory.BACKDATA:
			
			int status = msg.arg1;
			byte[] buffer = (byte[])msg.obj;
			if(status>0){
				USBFactory.connectstate = true;
				// The whole 80-byte buffer is formatted, not just the arg1 bytes read, so the text
				// can end in zero padding; the later cut at the first "00 00 00" drops it, and the
				// whole text is kept when there is no match.
				String datastring = com.dp.dp_usblist.a.Hex.format(buffer,0,buffer.length);


				if(!factory.checkingPaper){
					if(a.b_2)
					{
						a.b_2 = false;
						int index = datastring.indexOf("00 00 00");
						if (index < 0) index = datastring.length();
						String senddata = datastring.substring(0,index);
						a.a(senddata, USBFactory.usbConnection);

					}
				}
				else {



					Message messageresult = new Message();
					messageresult.what = USBFactory.CHECKPAGE_RESULT;
					if (datastring.trim().indexOf("12") >= 0) {
						messageresult.getData().putString("state", "1");
					} else {
						messageresult.getData().putString("state", "0");
					}

					if(USBFactory.mcallbackHandler != null)
					{
						USBFactory.mcallbackHandler.sendMessage(messageresult);
					}



					factory.checkingPaper = false;
				}

			}
			else{
				USBFactory.connectstate = false;
			}
			
			break;
			
		case 0x31:


			factory.checkingPaper = true;
			byte[] cmd = new byte[]{0x1b,0x40,0x10,0x4,0x1};
			factory.Sendbyte(cmd);
			break;
			
		case 0x36:

			a.a_3 = -1;
			a.a(USBFactory.usbConnection);
			factory.handler.sendEmptyMessageDelayed(0x31,200);
			break;
		
		}
	}
	
	
	
	
	
}
