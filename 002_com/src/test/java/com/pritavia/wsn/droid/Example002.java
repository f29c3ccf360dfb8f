package com.pritavia.wsn.droid;

import static com.pritavia.wsn.droid.CloudRig.await;

import android.graphics.Bitmap;

import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example for part 002, run against the stand-in started by the README's command with its defaults:
 * the realtime channel, an hour of history, a property, a trigger and a camera. Not part of the
 * default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example002 {
	/**
	 * These must match the running server's defaults. Cloud HTTP is on 8080 and realtime on 28081.
	 */
	static final String ID = "wsn-demo", KEY = "demo-key", CLOUD = "127.0.0.1:8080";
	String answer;
	Bitmap picture;

	@Test
	public void run() throws Exception {
		// the stand-in must be up first, so that discovery is answered and never falls back to a broadcast
		new Socket("127.0.0.1", 28081).close();
		// Id and key go through the constructor here instead of initZCloud.
		final WSNRTConnect rt = new WSNRTConnect(ID, KEY);
		rt.setServerAddr("127.0.0.1:28081");
		rt.setRTConnectListener(new WSNRTConnectListener() {
			public void onConnect() {
				System.out.println("realtime: connected");
				// Sent from onConnect, so the message only goes out on a live connection.
				rt.sendMessage("00:12:4B:00:02", "{D1=0}".getBytes());
			}
			public void onConnectLost(Throwable cause) { System.out.println("realtime: connection lost"); }
			public void onMessageArrive(String mac, byte[] dat) {
				answer = mac + " " + new String(dat);
				System.out.println("realtime: message from " + answer);
			}
		});
		rt.connect();
		await("a message", () -> answer != null);
		// Ends the realtime connection before the REST parts run.
		rt.disconnect();

		WSNHistory history = new WSNHistory(ID, KEY);
		history.setServerAddr(CLOUD);
		System.out.println("history of the last hour: " + history.queryLast1H("A0"));

		WSNProperty property = new WSNProperty(ID, KEY);
		property.setServerAddr(CLOUD);
		// A put followed by a get of the same name should print 30.
		property.put("threshold", "30");
		System.out.println("property threshold: " + property.get("threshold"));

		WSNAutoctrl ctrl = new WSNAutoctrl(ID, KEY);
		ctrl.setServerAddr(CLOUD);
		ctrl.createTrigger("hot", "sensor", new JSONObject().put("ch", "A0").put("gt", 30));
		System.out.println("triggers: " + ctrl.getTrigger());

		WSNCamera camera = new WSNCamera(ID, KEY);
		camera.setServerAddr(CLOUD);
		camera.setCameraListener(new WSNCameraListener() {
			public void onSnapshot(String cam, Bitmap dat) {
				picture = dat;
				System.out.println("camera: snapshot of " + dat.getWidth() + "x" + dat.getHeight());
			}
			public void onVideoCallBack(String cam, Bitmap dat) { }
			public void onOnline(String cam, boolean online) { System.out.println("camera: " + cam + " online " + online); }
		});
		// User and password must match those the server was started with.
		camera.initCamera("ipcam1", "admin", "admin", "F-Series");
		camera.checkOnline();
		camera.snapshot();
		// The snapshot callback only runs while await idles the main looper.
		await("a snapshot", () -> picture != null);
		camera.freeCamera();
	}
}
