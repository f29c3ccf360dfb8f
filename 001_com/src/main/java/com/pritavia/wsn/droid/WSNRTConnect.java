/*
 * Passes SRTConnect's callbacks to the thread that constructed this object. initZCloud registers
 * sSRTClientListener, which turns each event into a numbered message (1 connected, 2 lost, 3 data)
 * for mUIHandler, and mUIHandler calls the listener. The other methods call SRTConnect directly on
 * the caller's thread.
 */
package com.pritavia.wsn.droid;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.welrivia.wsn.sclient.realtime.SRTClientListener;
import com.welrivia.wsn.sclient.realtime.SRTConnect;

import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class WSNRTConnect{
	
	private WSNRTConnectListener sWSNRTConnectListener;
	/**
	 * Events arrive only after this registers the listener; field initialisers have already run,
	 * so sSRTClientListener is not null here.
	 */
	public void initZCloud(String myZCloudID, String myZCloudKey){
		SRTConnect.init(myZCloudID, myZCloudKey);
		SRTConnect.setListener(sSRTClientListener);
	}
	
	public void setRTConnectListener(WSNRTConnectListener li){sWSNRTConnectListener = li;}
	public void connect(){SRTConnect.connect();}
	public void disconnect(){SRTConnect.disconnect();}
	public void sendMessage(String mac,byte[] dat){SRTConnect.sendMessage(mac, dat);}
	public void freeZCloud(){SRTConnect.free();}
	public void setServerAddr(String sa){SRTConnect.setServerAddr(sa);}
	
	private Handler mUIHandler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg){
			// Events that arrive while no listener is set are dropped.
			if(sWSNRTConnectListener == null)
				return;
			if(msg.what == 1)
				sWSNRTConnectListener.onConnect();
			if(msg.what == 2)
				sWSNRTConnectListener.onConnectLost((Throwable)msg.obj);
			if(msg.what == 3){
				HashMap<String,Object> m = (HashMap<String,Object>)msg.obj;
				String mac = (String) m.get("mac");
				byte[] dat = (byte[]) m.get("dat");
				sWSNRTConnectListener.onMessageArrive(mac, dat);
			}
		}
	};
	
	private SRTClientListener sSRTClientListener = new SRTClientListener(){
		public void connected(){
			mUIHandler.obtainMessage(1).sendToTarget();
		}
		public void connectionLost(Throwable cause) {
			mUIHandler.obtainMessage(2, cause).sendToTarget();
		}
		public void messageArrived(String mac, byte[] dat) {
			// mac and data share one map because a Message carries a single obj.
			HashMap<String,Object> m = new HashMap<String,Object>();
			m.put("mac", mac);
			m.put("dat", dat);
			mUIHandler.obtainMessage(3,m).sendToTarget();
		}
	};
}
