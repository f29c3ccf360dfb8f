/*
 * Bridges an RTConnect client to a WSNRTConnectListener. RTConnect events reach sRTClientListener,
 * which packs them into messages for mUIHandler, and that handler calls the listener on the thread
 * that created this object. connect, disconnect, sendMessage and the setting calls go straight to
 * mRTConnect.
 */
package com.pritavia.wsn.droid;

import android.os.Handler;
import android.os.Message;

import com.welrivia.wsn.client.realtime.RTClientListener;
import com.welrivia.wsn.client.realtime.RTConnect;

import java.util.HashMap;

public class WSNRTConnect {
	RTConnect mRTConnect = new RTConnect();
	private WSNRTConnectListener sWSNRTConnectListener;

	/**
	 * 实时连接初始化
	 */
	public WSNRTConnect() {
		// sRTClientListener is already set here, because field initializers run before the
		// constructor body even though the field is declared lower down.
		mRTConnect.setListener(sRTClientListener);
	}

	/**
	 * 实时连接初始化
	 * @param myZCloudID
	 * 							客户端用户名
	 * @param myZCloudKey
	 * 							客户端密码
	 */
	public WSNRTConnect(String myZCloudID, String myZCloudKey) {
		mRTConnect.setIdKey(myZCloudID, myZCloudKey);
		mRTConnect.setListener(sRTClientListener);
	}
	/**
	 * 设置手机客户端用户名和密码
	 * 
	 * @param myZCloudID
	 * @param myZCloudKey
	 */
	public void setIdKey(String myZCloudID, String myZCloudKey) {
		mRTConnect.setIdKey(myZCloudID, myZCloudKey);
	}

	/**
	 * 设置回调监听对象
	 * @param li 回调接口对象WSNRTConnectListener
	 */
	public void setRTConnectListener(WSNRTConnectListener li) {
		sWSNRTConnectListener = li;
	}

	/**
	 * 服务器连接
	 */
	public void connect() {
		mRTConnect.start();

	}

	/**
	 * 服务器断开
	 */
	public void disconnect() {
		mRTConnect.stop();

	}

	/**
	 * 数据报文发送
	 * 
	 * @param mac
	 * @param dat
	 */
	public void sendMessage(String mac, byte[] dat) {
		mRTConnect.sendMessage(mac, dat);

	}

	/**
	 * mRTConnect服务器地址设置
	 * 
	 * @param sa
	 */
	public void setServerAddr(String sa) {
		mRTConnect.setServerAddr(sa);
	}

	/**
	 * 界面消息处理
	 */
	private Handler mUIHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Events that arrive while no listener is set are dropped.
			if (sWSNRTConnectListener == null)
				return;
			if (msg.what == 1) {
				sWSNRTConnectListener.onConnect();
			}
			if (msg.what == 2) {
				// The Throwable from connectionLost is carried unchanged in obj.
				sWSNRTConnectListener.onConnectLost((Throwable) msg.obj);
			}
			if (msg.what == 3) {
				HashMap<String, Object> m = (HashMap<String, Object>) msg.obj;
				String mac = (String) m.get("mac");
				byte[] dat = (byte[]) m.get("dat");
				sWSNRTConnectListener.onMessageArrive(mac, dat);
			}

		}
	};


	/**
	 * 回调函数
	 */
	private RTClientListener sRTClientListener = new RTClientListener() {

		public void connected() {

			mUIHandler.obtainMessage(1).sendToTarget();
		}

		public void connectionLost(Throwable err) {

			mUIHandler.obtainMessage(2, err).sendToTarget();
		}

		public void messageArrived(String mac, byte[] dat) {

			// mac and the byte array travel together in one map, under the keys case 3 reads back.
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("mac", mac);
			m.put("dat", dat);
			mUIHandler.obtainMessage(3, m).sendToTarget();
		}
	};

}
