/*
 * Polls the shared USB connection in a loop, reading up to 80 bytes with a 200 ms timeout, posting
 * each non-empty read as BACKDATA and pausing 50 ms; an interrupt or any thrown error ends the
 * loop.
 */
package com.dp.dp_usblist;

public final class ReadThread extends Thread {

	private USBFactory factory;
	public ReadThread(USBFactory factory) {
		super();
		this.factory = factory;
	}

	@Override
	public final void run() {
		super.run();
		for (;;) {
			
			if (this.isInterrupted()) {
				return;
			}
			
			try {	
				if(USBFactory.usbConnection != null){
					
					// A fresh array each pass keeps earlier posted messages from being overwritten
					// by the next read.
					byte[] content = new byte[80];
					int ret = USBFactory.usbConnection.read(content, 0,content.length, 200);

					if(factory.handler != null&& ret>0){
						if (USBFactory.mcallbackHandler != null) {
							USBFactory.mcallbackHandler.obtainMessage(USBFactory.BACKDATA, ret, -1, content).sendToTarget();
						}
						factory.handler.obtainMessage(USBFactory.BACKDATA,ret, -1, content).sendToTarget();

						USBFactory.connectstate = true;
					}
					
					try {
						sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				} else {
					return;
				}
				
			} catch (Throwable e) {
				e.printStackTrace();
				return;
			}
		}
	}



}
