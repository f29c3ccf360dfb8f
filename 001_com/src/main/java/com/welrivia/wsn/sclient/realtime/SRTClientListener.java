/*
 * Callbacks reporting connection gain and loss, and each incoming frame with its address.
 */
package com.welrivia.wsn.sclient.realtime;

public interface SRTClientListener {
	public void connectionLost(Throwable error);

	public void connected();

	public void messageArrived(String addr, byte[] frame);
}
