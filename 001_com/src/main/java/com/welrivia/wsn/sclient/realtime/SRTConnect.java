/*
 * Keeps one static client that can hold two TCP links with the same credentials: one to the
 * configured remote server and one to a local server found over UDP. init stores the credentials
 * and starts the discovery thread. connect starts the remote receive thread, and also the local
 * one if discovery has already found a host; if discovery finishes after connect, it starts the
 * local thread itself. Each receive thread authenticates, splits the stream into NUL-terminated
 * JSON frames and passes them through a listener to the single SRTClientListener, which favours
 * the local link. sLock guards connect_flag and the thread fields shared by connect, disconnect
 * and discovery.
 */
package com.welrivia.wsn.sclient.realtime;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class SRTConnect {
	private static String	   TAG						  = "RTConnect";
	private static Object		sLock					   = new Object();
	private static String		sUid;
	private static String		sKey;
	private static String		sServerAddr				 = "iot-cloud.example";
	private static int		   sPort					   = 28081;

	private static SRTClientListener sSRTClientListener;
	private static RecvThread	sRemoteThread;
	private static RecvThread	sLocalThread;
	private static boolean	   sRunning					= false;
	private static String		sLocalServer				= null;

	/**
	 * Expects "host:port". Any other count of colon-separated parts leaves both values unchanged,
	 * and a non-numeric port makes parseInt throw. The port is used for both the remote and the
	 * local link.
	 */
	public static void setServerAddr(String sa) {
		String[] s = sa.split(":");
		if (s.length == 2) {
			sServerAddr = s[0];
			sPort = Integer.parseInt(s[1]);
		}
	}

	// Looks for a local server over UDP, first on loopback, then by broadcast.
	private static class LocCfgThread extends Thread {
		/**
		 * A single shared receive buffer; a reply longer than 256 bytes is cut to fit.
		 */
		static byte[] data  = new byte[256];
		static DatagramSocket mSocket;
		/**
		 * Incremented for each request, so only a reply that echoes the latest SEQ is accepted.
		 */
		static int mSeq=0;

		/**
		 * Sends one request to sip on UDP port 43789 and waits up to tm ms for a reply. It returns
		 * the replier's address only if the reply passes the checks below; a timeout or any other
		 * exception returns null.
		 */
		private static String search(String sip,int tm)
		{			
			try {
				DatagramPacket rvPack = new DatagramPacket(data, data.length);
				InetAddress addr = InetAddress.getByName(sip);
				if (mSocket == null) {
					mSocket = new DatagramSocket();
				}
				mSocket.setSoTimeout(tm);
				mSeq++;
				String req = String.format("{SEQ=%d,REQ=REQ_WSNSERVER_ADDR,APPLICATIONID=%s}",mSeq,sUid);
				DatagramPacket dp = new DatagramPacket(req.getBytes(),req.getBytes().length, addr,43789);
				mSocket.send(dp);
				mSocket.receive(rvPack);
				byte[] dat = rvPack.getData();
				int len = rvPack.getLength();
				String x = new String(dat,0,len).trim();
				// The reply is braces around comma-separated KEY=VALUE pairs. For example,
				// "{SEQ=3,APPLICATIONID=u1,MQTTPORT=1883}" with mSeq 3 and sUid "u1" gives find 3
				// and port "1883".
				if(x.charAt(0)=='{' && x.charAt(x.length()-1)=='}'){
					x=x.substring(1, x.length()-1);
					String[] ps = x.split(",");
					int find=0;
					String port=null;
					for(String p:ps){
						String[] tv=p.split("=");
						tv[0]=tv[0].trim();
						tv[1]=tv[1].trim();
						if(tv[0].equals("SEQ") && tv[1].equals(""+mSeq)) find++;
						if(tv[0].equals("APPLICATIONID") && tv[1].equals(sUid)) find++;
						if(tv[0].equals("MQTTPORT")) {find++;port=tv[1];}
					}
					// The MQTTPORT value is only checked to be non-empty; the TCP link still uses
					// sPort.
					if(find==3 && port!=null && port.length()>0){
						return rvPack.getAddress().getHostAddress();
					}
					return null;
				}				
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
		}

		@Override
		public void run() {
			// ltm starts at 0, so the first search runs at once. Later searches come at least 10 s
			// apart, with 300 ms sleeps between checks.
			long ltm = 0;
			while (sRunning) {
				long ctm = System.currentTimeMillis() / 1000;
				if (ctm - ltm > 10) {
					ltm = ctm;
					String fip = search("127.0.0.1", 1500);
					if (fip == null) {
						fip = search("255.255.255.255", 3000);
					}else fip="127.0.0.1";
					Log.d(TAG,"find local server " + fip);
					// With nothing found, the loop retries on the next 10 s window.
					if(fip==null) continue;
					// If connect has already run, the local thread is started here; otherwise
					// connect starts it later from sLocalServer.
					synchronized (sLock) {
						sLocalServer = fip;
						if (connect_flag && sLocalThread == null) {
							sLocalThread = new RecvThread(sLocalServer);
							sLocalThread.setDaemon(true);
							sLocalThread.mListener = sLocallistener;
							sLocalThread.start();
						}
					}
					// Discovery ends after the first host is found, or when free clears sRunning;
					// either way the UDP socket is then closed.
					break;
				} else
					try {
						sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}
		}
	}

	static private LocCfgThread sLocCfgThread;

	/**
	 * Calling init while running first calls free, which clears the listener, so setListener must
	 * be called after init.
	 */
	public static void init(String id, String key) {
		if (sRunning)
			free();
		sUid = id;
		sKey = key;
		sLocalServer=null;
		sRunning = true;
		sLocCfgThread = new LocCfgThread();
		sLocCfgThread.setDaemon(true);
		sLocCfgThread.start();
	}

	/**
	 * Clearing sRunning stops the discovery loop, and disconnect then closes both links.
	 */
	public static void free() {
		if (sRunning) {
			sRunning = false;
			disconnect();
			sSRTClientListener = null;
		}
	}

	public static void setListener(SRTClientListener li) {
		sSRTClientListener = li;
	}

	/**
	 * Remote events are reported only while the local link is absent or down.
	 */
	static RecvThread.Listener sRemotelistener = new RecvThread.Listener() {
		@Override
		public void onConnectLost() {
			if (sLocalThread == null || sLocalThread.connected == false) {
				if (sSRTClientListener != null)
					sSRTClientListener.connectionLost(null);
			}
		}

		@Override
		public void onMessage(String addr, String data) {
			if (sLocalThread == null || sLocalThread.connected == false) {
				if (sSRTClientListener != null)
					sSRTClientListener.messageArrived(addr, data.getBytes());
			}
		}

		@Override
		public void onConnected() {
			if (sLocalThread == null || sLocalThread.connected == false) {
				if (sSRTClientListener != null)
					sSRTClientListener.connected();
			}
		}
	};
	
	/**
	 * Local messages are always forwarded. Connect and loss events are forwarded only when a
	 * remote thread exists and is not connected.
	 */
	static RecvThread.Listener sLocallistener = new RecvThread.Listener() {
		@Override
		public void onConnectLost() {
			if (sRemoteThread != null && ! sRemoteThread.connected) {
				if (sSRTClientListener != null)
					sSRTClientListener.connectionLost(null);
			}
		}

		@Override
		public void onMessage(String addr, String data) {
			if (sSRTClientListener != null)
				sSRTClientListener.messageArrived(addr, data.getBytes());
		}

		@Override
		public void onConnected() {
			if ( sRemoteThread != null && ! sRemoteThread.connected) {
				if (sSRTClientListener != null)
					sSRTClientListener.connected();
			}
		}
	};

	/**
	 * True between connect and disconnect; discovery reads it under sLock to decide whether to
	 * start the local thread.
	 */
	static boolean connect_flag = false;

	/**
	 * A second call before disconnect does nothing.
	 */
	public static void connect() {
		synchronized (sLock) {
			if (connect_flag)
				return;
			connect_flag = true;
			sRemoteThread = new RecvThread(sServerAddr);
			sRemoteThread.setDaemon(true);
			sRemoteThread.mListener = sRemotelistener;
			sRemoteThread.start();
			
			if(sLocalServer!=null){
				sLocalThread = new RecvThread(sLocalServer);
				sLocalThread.setDaemon(true);
				sLocalThread.mListener = sLocallistener;
				sLocalThread.start();
			}
		}
	}

	/**
	 * Each exit closes a socket and joins its thread, so this blocks while holding sLock until
	 * both threads end.
	 */
	public static void disconnect() {
		synchronized (sLock) {
			if (connect_flag == false)
				return;
			connect_flag = false;
			if (sLocalThread != null) {
				sLocalThread.exit();
				sLocalThread = null;
			}

			if (sRemoteThread != null) {
				sRemoteThread.exit();
				sRemoteThread = null;
			}
		}
	}

	/**
	 * For example, mac "A1" and data "on" give {"method" : "control","addr":"A1","data":"on"}. The
	 * message goes over the local link if it is connected, otherwise over the remote one. With
	 * neither connected, or if the write throws, the message is dropped without notice.
	 */
	public static void sendMessage(String mac, byte[] dat) {
		String fix = "{\"method\" : \"control\",\"addr\":\"%s\",\"data\":\"%s\"}";
		String msg = String.format(fix, mac, new String(dat));
		if(sLocalThread!=null && sLocalThread.connected){
			try {
			sLocalThread.send(msg.getBytes());
			} catch (IOException e) {				
			}						
		}else if (sRemoteThread != null && sRemoteThread.connected) {
			try {
				sRemoteThread.send(msg.getBytes());
			} catch (IOException e) {
			}			
		}
	}

	/**
	 * One TCP link to mhost on sPort that reconnects until exit is called.
	 */
	private static class RecvThread extends Thread {
		Socket		 mSocket;
		String		 mhost;
		boolean		 mRunning;
		boolean			connected=false;
		InputStream	 mInputStream;
		OutputStream	mOutputStream;
		Listener		mListener;

		interface Listener {
			void onConnected();

			void onConnectLost();

			void onMessage(String addr, String data);
		}

		RecvThread(String h) {
			mhost = h;
		}

		@Override
		public void start() {
			mRunning = true;
			super.start();
		}

		/**
		 * Closing the streams and socket unblocks a pending read so that run can see mRunning
		 * false; join then waits for run to return.
		 */
		public void exit() {
			mRunning = false;
			try {
				if (mSocket != null) {
					mInputStream.close();
					mOutputStream.close();
					mSocket.close();
				}
				join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void send(byte[] x) throws IOException {
			// Writes are ignored until authentication has been sent and connected has been set.
			if(connected==false) return;
			if (mOutputStream != null) {
				mOutputStream.write(x);
				mOutputStream.flush();
			}
		}

		@Override
		public void run() {
			Log.d(TAG, "thread start for " + mhost);
			while (mRunning) {
				try {
					Log.d(TAG, "connect to .... " + mhost);
					// If this attempt throws, connected is still false, so the catch waits 1 s and
					// the loop tries again.
					mSocket = new Socket(mhost, sPort);
					String fix = "{\"method\" : \"authenticate\",\"uid\":\"%s\",\"key\":\"%s\"}";
					String msg = String.format(fix, sUid, sKey);
					// Authentication is written before any reads, and no reply from the server is
					// checked.
					mSocket.getOutputStream().write(msg.getBytes());
					mSocket.getOutputStream().flush();
					mInputStream = mSocket.getInputStream();
					mOutputStream = mSocket.getOutputStream();
					Log.d(TAG, "connected " + mhost);
					// callback and flag as one step, so that of two connections coming up together one is reported
					synchronized (RecvThread.class) {
						mListener.onConnected();
						connected = true;
					}
					// Holds a partial frame across reads.
					String frame = "";
					byte[] buffer = new byte[2048];
					while (mRunning) {
						int r = mInputStream.read(buffer);
						if (r < 0)
							throw new IOException("end of stream");
						if (r == 0)
							continue;
						String fs = new String(buffer, 0, r);
						int idx;
						// each frame is a JSON object terminated by a NUL character
						while ((idx = fs.indexOf("\0")) >= 0) {
							frame = frame + fs.substring(0, idx);
							fs = fs.substring(idx + 1);
							try {
								JSONObject msg2 = new JSONObject(frame);
								// Frames that are not valid JSON, or that lack addr or data, are
								// skipped.
								if (msg2.has("addr") && msg2.has("data"))
									mListener.onMessage(msg2.getString("addr"),
											msg2.getString("data"));
							} catch (JSONException e) {

							}
							frame = "";
						}
						// The text after the last NUL waits for the next read; for example, reads
						// "A\0B" then "C\0" yield the frames "A" and "BC".
						frame = frame + fs;
					}
				} catch (Exception e) {
					if (mSocket != null) {
						try {
							mSocket.close();
						} catch (IOException e1) {
						}
					}
					// Losing an established link is reported once and reconnection starts at once;
					// a failed connection attempt waits 1 s before retrying.
					if (connected) {
						connected = false;
						Log.d(TAG, " disconnect from " + mhost);
						mListener.onConnectLost();
					} else {
						Log.d(TAG, " can't connect to " + mhost);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
			Log.d(TAG, "thread exit ... " + mhost);
		}

	}
}
