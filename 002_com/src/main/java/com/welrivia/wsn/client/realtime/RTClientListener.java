/*
 * Callbacks RTConnect uses to pass device messages and connection state to the app.
 */
package com.welrivia.wsn.client.realtime;

public interface RTClientListener {
    void messageArrived(String addr, byte[] data);
    void connectionLost(Throwable cause);
    void connected();
}
