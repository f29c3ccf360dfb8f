/*
 * Daemon thread that looks for a local real-time server by sending a UDP request. It accepts a
 * reply only if the reply echoes the request's sequence number and application id and carries an
 * MQTTPORT field. While searching it asks the loopback address first, then broadcasts, and repeats
 * this at most once every ten seconds. It reports the first address found to its Listener and then
 * stops searching. setIDKey must run before start so that the state moves from reset into
 * searching, and exit stops the loop and waits for the thread to end.
 */
package com.welrivia.wsn.client.realtime;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 自动搜索本地实时服务（rtserver）线程
 */
class LocCfgThread extends Thread {

    interface Listener {
        void onFind(String id, String ip);
    }
    
    /**
     * Receive buffer. A reply longer than 256 bytes is cut off to this length.
     */
    byte[] data = new byte[256];
    DatagramSocket mSocket;
    int mSeq = 0;
    boolean mRunning = false;
    String mAid,mKey;
    /**
     * Written by setIDKey (3) and by the run loop. run turns 3 into 1, and a successful find moves
     * 1 to 2. After that no more searches happen until setIDKey resets the state.
     */
    int findStatus = 0;        // 0: init   1: running   2: got id~ip pair    3: reset
    Listener mListener;
    
    /**
     * Sends one request to sip and waits up to tm milliseconds for a single reply. Returns the
     * replying host's address when all three fields match, and null on timeout, mismatch or any
     * exception.
     */
    private String search(String sip, int tm) {
        try {
            DatagramPacket rvPack = new DatagramPacket(data, data.length);
            InetAddress addr = InetAddress.getByName(sip);
            if (mSocket == null)mSocket = new DatagramSocket();
            mSocket.setSoTimeout(tm);
            // Each request gets a new sequence number, so a late reply to an earlier request fails
            // the SEQ check.
            mSeq++;
            String req = String.format("{SEQ=%d,REQ=REQ_WSNSERVER_ADDR,APPLICATIONID=%s}", mSeq, mAid);
            DatagramPacket dp = new DatagramPacket(req.getBytes(), req.getBytes().length, addr, 43789);
            mSocket.send(dp);
            mSocket.receive(rvPack);
            byte[] dat = rvPack.getData();
            int len = rvPack.getLength();
            String x = new String(dat, 0, len).trim();
            // The reply must be braces around KEY=VALUE pairs separated by commas. An empty reply
            // throws here, the exception is caught, and null is returned.
            if (x.charAt(0) == '{' && x.charAt(x.length() - 1) == '}') {
                x = x.substring(1, x.length() - 1);
                String[] ps = x.split(",");
                int find = 0;
                String port = null;
                for (String p : ps) {
                    // A pair without '=' throws at tv[1], so the whole reply is discarded through
                    // the catch.
                    String[] tv = p.split("=");
                    tv[0] = tv[0].trim();
                    tv[1] = tv[1].trim();
                    if (tv[0].equals("SEQ") && tv[1].equals("" + mSeq))find++;
                    if (tv[0].equals("APPLICATIONID") && tv[1].equals(mAid))find++;
                    if (tv[0].equals("MQTTPORT")) {
                        find++;
                        port = tv[1];
                    }
                }
                // Example: request 4 from application a1 answered with
                // {SEQ=4,APPLICATIONID=a1,MQTTPORT=9000} gives find 3 and a non-empty port, so it
                // matches.
                if (find == 3 && port != null && port.length() > 0) {
                    return rvPack.getAddress().getHostAddress();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    void setIDKey(String id, String key) {
        mAid = id;
        mKey = key;
        findStatus = 3;        //reset
    }

    @Override
    public void start() {
        mRunning = true;
        // Daemon, so the search never keeps the process alive.
        this.setDaemon(true);
        super.start();
    }

    /**
     * Only clears the flag. join returns after the current iteration finishes, which can include
     * up to 1.5 s plus 3 s of socket waits or a 300 ms sleep.
     */
    void exit() {
        mRunning = false;
        try {
            super.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        long ltm = 0;
        while (mRunning) {
            // Time in seconds. Because ltm starts at 0, the first search runs at once.
            long ctm = System.currentTimeMillis() / 1000;
            if (findStatus == 1 && ctm - ltm > 10) {
                ltm = ctm;
                String fip = search("127.0.0.1", 1500);
                if (fip == null) {
                    fip = search("255.255.255.255", 3000);
                } else {            //got it
                    fip = "127.0.0.1";
                }
                // findStatus is checked again because setIDKey may have reset it during the
                // search. In that case the result is dropped and a new search follows.
                if (fip != null && findStatus == 1) {
                    mListener.onFind(mAid, fip);
                    findStatus = 2;
                }
            } else if (findStatus == 3) {        //reset
                findStatus = 1;
            } else {
                try {
                    sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // The socket is closed only here, after the loop ends.
        if (mSocket != null) mSocket.close();
    }
}
