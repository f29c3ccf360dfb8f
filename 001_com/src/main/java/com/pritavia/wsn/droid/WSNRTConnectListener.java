/*
 * Receives WSNRTConnect's connection events and data on its creating thread.
 */
package com.pritavia.wsn.droid;

public interface WSNRTConnectListener {
	public void onConnect();
	public void onConnectLost(Throwable cause);
	public void onMessageArrive(String mac, byte[] dat);
}
