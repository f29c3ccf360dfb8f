/*
 * Keeps one TCP connection to a real-time server. It connects, sends an authenticate JSON with the
 * id and key, and then reads a stream of JSON messages, each ending in a NUL byte. Messages that
 * have both addr and data are passed to its Listener. When the connection fails or drops it closes
 * the socket, calls onConnectLost if it had been connected, waits and reconnects, until exit
 * clears mRunning. send writes to the same socket from other threads and does nothing while not
 * connected.
 */
package com.welrivia.wsn.client.realtime;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 接收RT消息线程
 */
class RecvThread extends Thread {
    private static final String TAG = "RT RecvThread";
    interface Listener {
        void onConnectLost();
        void onMessage(String addr, String data);
        void onConnected();
    }

   
    boolean mRunning;
    Socket mSocket;
    InputStream mInputStream;
    OutputStream mOutputStream;
    String mhost,mAid,mKey;
    /**
     * Read by RTConnect from other threads to choose a link. Only run changes it.
     */
    boolean connected = false;
    int mPort;
    Listener mListener;

    RecvThread(String id, String key, String h,int port) {
        mhost = h;
        mAid = id;
        mKey = key;
        mPort = port;
    }

    @Override
    public void start() {
        mRunning = true;        
        super.start();
    }

    /**
     * Closing the streams and the socket unblocks a pending read, so the loop can see mRunning is
     * false. join then waits for run to finish, which may include a one-second retry sleep.
     */
    public void exit() {
        mRunning = false;
        try {
            if (mSocket != null) {
                mInputStream.close();
                mOutputStream.close();
                mSocket.close();
            }
            super.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the bytes exactly as given, with no terminator added.
     */
    public void send(byte[] x) throws IOException {
        if (connected && mOutputStream != null) {
            mOutputStream.write(x);
            mOutputStream.flush();
        }
    }

    @Override
    public void run() {
        Log.d(TAG, "thread start for " + mhost+":"+mPort);
        while (mRunning) {
            try {
                mSocket = new Socket(mhost, mPort);
                
                // The authentication message is written before connected is set, so send cannot
                // interleave with it.
                String fix = "{\"method\" : \"authenticate\",\"uid\":\"%s\",\"key\":\"%s\"}";
                String msg = String.format(fix, mAid, mKey);
                mSocket.getOutputStream().write(msg.getBytes());  
                mSocket.getOutputStream().flush();
                mInputStream = mSocket.getInputStream(); 
                mOutputStream = mSocket.getOutputStream();
                Log.d(TAG, "connected to .... " + mhost);
                // 回调与置位一并完成：两条连接同时建立时只通知一次
                synchronized (RecvThread.class) {
                    // onConnected runs before connected is set, so inside the callback this link's
                    // own flag still reads false.
                    mListener.onConnected();
                    connected = true;
                }
                String frame = "";
                byte[] buffer = new byte[2048];
                while (mRunning) {
                    int r = mInputStream.read(buffer);
                    if (r < 0) {
                        break;
                    } else if (r == 0) {
                        continue;
                    }
                    String fs = new String(buffer,0,r);                    
                    int idx;
                    // 每条 JSON 消息以 '\0' 结尾
                    while ((idx = fs.indexOf("\0")) >= 0) {
                        // frame collects text across reads. When a NUL arrives, the text before it
                        // completes the frame, and the rest is scanned for more NULs. Example:
                        // reads of {"a" and then :1}\0{ produce the frame {"a":1} and leave { for
                        // the next frame.
                        frame += fs.substring(0,idx);
                        fs = fs.substring(idx + 1);
                        try {
                            JSONObject msg1 = new JSONObject(frame);
                            // Frames that are not valid JSON, or that lack addr or data, are
                            // skipped. frame is cleared in either case.
                            if ( msg1.has("addr") && msg1.has("data")) {
                                mListener.onMessage(msg1.getString("addr"), msg1.getString("data"));
                            }
                        } catch (JSONException e1) {
                            
                        }
                        frame= "";
                    }                       
                    // Text after the last NUL stays in frame until the next read.
                    frame += fs;
                }
            }catch(Exception  e) {
                
            }
            if(mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                }
            }
            // onConnectLost fires once per established connection. A failed connect only logs and
            // waits an extra second.
            if (connected) {
                connected = false;
                Log.d(TAG, " disconnect from " + mhost);
                mListener.onConnectLost();
            } else {
                Log.d(TAG, " can't connect to " + mhost);
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            // Pauses about five seconds before reconnecting, checking mRunning every 100 ms so
            // that exit is not held up.
            for (int i = 0 ; mRunning && i < 50 ; i++) {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                }
            }           
        }
        Log.d(TAG, "thread exit for " + mhost+":"+mPort);
    }
}
