/*
 * Keeps a real-time TCP channel to a remote server. In local mode it also keeps a second channel
 * to a server found on the local network, and merges both into one RTClientListener. start
 * launches the remote RecvThread and, in local mode, a LocCfgThread whose find callback opens the
 * local RecvThread. Remote callbacks are passed on only while the local link is not connected, and
 * sendMessage also tries the local link first. stop shuts down each thread it started.
 */
package com.welrivia.wsn.client.realtime;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时通道类
 */
public class RTConnect {
    private static String TAG= "RTConnect";
    private String mUid ;
    private String mKey;
    private String mServerAddr = "iot-cloud.example";
    /**
     * Remote port only. The local link always uses 28081, whatever this field holds.
     */
    int mPort = 28081;

    private RTClientListener mRTClientListener;

    private LocCfgThread mLocCfgThread;
    private RecvThread mLocRecvThread;
    private RecvThread mRemoteRecvThread;

    /**
     * Defaults to true, including for the no-argument constructor.
     */
    private boolean mlocal = true;
    private boolean mRunning = false;
    private Object mLock = new Object();
    
    public RTConnect(String uid, String key, boolean local) {
        mUid = uid;
        mKey = key;
        mlocal = local;
    }
    
    public RTConnect(String uid, String key) {
        this(uid, key, true);
    }
    
    public RTConnect() {

    }
    public void setIdKey(String id, String key) {
        mUid = id;
        mKey = key;
    }
    /**
     * Only a "host:port" value with exactly one colon is applied. A bare host changes nothing, and
     * a non-numeric port throws NumberFormatException.
     */
    public void setServerAddr(String sa) {
        String[] s = sa.split(":");
        if (s.length == 2) {
            mServerAddr = s[0];
            mPort = Integer.parseInt(s[1]);
        }
    }
    
    /**
     * Call setIdKey and setServerAddr first, because the threads copy the id, key, host and port
     * when they are created. Each call creates new threads, so call stop between two starts.
     */
    public void start() {
        mRunning = true;
        if (mlocal) {    
            mLocCfgThread = new LocCfgThread();            	
            mLocCfgThread.mListener = mLocCfgThreadListener;
            mLocCfgThread.setIDKey(mUid, mKey);
            mLocCfgThread.start();        
        }
        mRemoteRecvThread = new RecvThread(mUid, mKey, mServerAddr, mPort);
    	mRemoteRecvThread.mListener = sRemotelistener;
    	mRemoteRecvThread.start();
    }
    
    
    /**
     * Stops the remote link first, then the finder, then the local link. Each exit waits for its
     * thread to end.
     */
    public void stop() {
        if (mRemoteRecvThread != null) {
            mRemoteRecvThread.exit();
            mRemoteRecvThread = null;
        }
        if (mLocCfgThread != null) {
            mLocCfgThread.exit();
            mLocCfgThread = null;
        }
        if (mLocRecvThread != null) {
            mLocRecvThread.exit();
            mLocRecvThread = null;
        }   
        mRunning = false;
    }

    private LocCfgThread.Listener mLocCfgThreadListener = new LocCfgThread.Listener() {

        @Override
        public void onFind(String id, String sip) {
            Log.d(TAG, " got local rt server ip " + sip + " for aid " + id);
            // Only the first find creates a local link, and only for the current id. Later finds
            // are ignored while mLocRecvThread is set.
            if (mlocal && mLocRecvThread == null && id.equals(mUid)) {
                mLocRecvThread = new RecvThread(mUid, mKey, sip, 28081);
                mLocRecvThread.mListener = sLocallistener;
                mLocRecvThread.start();
            }
        }
    };

    public void setListener(RTClientListener li) {
        mRTClientListener = li;
    }
    
    private RecvThread.Listener sRemotelistener = new RecvThread.Listener() {

        @Override
        public void onConnectLost() {
            // Remote events reach the app only while no local link is connected, so a connected
            // local link hides remote traffic and remote state changes.
            if ((mLocRecvThread == null || mLocRecvThread.connected == false) && mRTClientListener != null) {
                mRTClientListener.connectionLost(null);
            }
        }

        @Override
        public void onMessage(String addr, String data) {
            if ((mLocRecvThread == null || mLocRecvThread.connected == false) && mRTClientListener != null) {
                mRTClientListener.messageArrived(addr, data.getBytes());
            }
        }

        @Override
        public void onConnected() {
            if ((mLocRecvThread == null || mLocRecvThread.connected == false) && mRTClientListener != null) {
                mRTClientListener.connected();
            }
        }
    };

    private RecvThread.Listener sLocallistener = new RecvThread.Listener() {

        @Override
        public void onConnectLost() {
            // A local loss is reported only if the remote link is also down. Local messages, by
            // contrast, are always passed on.
            if (mRemoteRecvThread != null && mRemoteRecvThread.connected == false && mRTClientListener != null) {
                mRTClientListener.connectionLost(null);
            }
        }

        @Override
        public void onMessage(String addr, String data) {
            if (mRTClientListener != null) {
                mRTClientListener.messageArrived(addr, data.getBytes());
            }
        }

        @Override
        public void onConnected() {
            if (mRemoteRecvThread != null && mRemoteRecvThread.connected == false && mRTClientListener != null) {                   
                mRTClientListener.connected();
            }
        }
    };

    /**
     * Wraps the payload in JSON with method "control", addr and data, where data is the bytes
     * decoded with the default charset. The message goes to the local link if it is connected,
     * otherwise to the remote one. If neither is connected, or the write fails, nothing is sent
     * and no error reaches the caller.
     */
    public void sendMessage( String mac, byte[] dat) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("method", "control");
            jo.put("addr", mac);
            jo.put("data", new String(dat));
            String msg = jo.toString();
            if (mLocRecvThread != null && mLocRecvThread.connected) {
                try {
                    mLocRecvThread.send(msg.getBytes());
                } catch (IOException e) {
                }
            } else if (mRemoteRecvThread != null && mRemoteRecvThread.connected) {
                try {
                    mRemoteRecvThread.send(msg.getBytes());
                } catch (IOException e) {
                }
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
}
