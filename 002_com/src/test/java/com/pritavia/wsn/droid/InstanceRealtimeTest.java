/*
 * Robolectric tests of WSNRTConnect against CloudRig's realtime server, with the client built
 * either from id and key or through setIdKey. A message sent to a MAC must come back through
 * onMessageArrive. This holds even when the remote address is unreachable and only the local
 * server found by discovery carries the message. connect starts the shared server first and waits
 * for onConnect, and @After disconnects and waits until the server counts no connections.
 */
package com.pritavia.wsn.droid;

import static com.pritavia.wsn.droid.CloudRig.await;
import static com.pritavia.wsn.droid.CloudRig.standin;

import java.net.ServerSocket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstanceRealtimeTest {
	final CloudRig.Recorder seen = new CloudRig.Recorder();
	WSNRTConnect rt;

	void connect(WSNRTConnect connect, String server) throws Exception {
		standin(); // discovery answers before any connect
		// Kept in the field so @After can disconnect whichever client the test built.
		rt = connect;
		rt.setServerAddr(server);
		rt.setRTConnectListener(seen);
		rt.connect();
		await("onConnect", () -> seen.events.contains("connect"));
	}

	@After
	public void disconnect() throws Exception {
		rt.disconnect();
		await("the connections to close", () -> standin().realtimeConnections() == 0);
	}

	@Test
	public void messageGoesToTheServerAndItsAnswerArrives() throws Exception {
		connect(new WSNRTConnect(CloudRig.FEED, CloudRig.KEY), "127.0.0.1:28081");
		// the remote connection and the local server found by discovery
		await("both connections", () -> standin().realtimeConnections() == 2);
		rt.sendMessage("00:12:4B:00:0B", "{D1=1}".getBytes());
		await("the answer", () -> seen.events.contains("00:12:4B:00:0B={D1=1}"));
		// a frame longer than one read of the client's buffer
		String longData = "{D1=" + String.join("", java.util.Collections.nCopies(3000, "1")) + "}";
		rt.sendMessage("00:12:4B:00:0B", longData.getBytes());
		await("the long answer", () -> seen.events.contains("00:12:4B:00:0B=" + longData));
	}

	@Test
	public void localServerCarriesMessagesWhenTheRemoteIsDown() throws Exception {
		// Binding to port 0 takes a free port; closing it leaves a port nothing listens on, so the
		// remote connection fails.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		WSNRTConnect connect = new WSNRTConnect();
		connect.setIdKey(CloudRig.FEED, CloudRig.KEY);
		// onConnect must still arrive, from the local server alone.
		connect(connect, "127.0.0.1:" + closed.getLocalPort());
		rt.sendMessage("00:12:4B:00:0C", "{D1=0}".getBytes());
		await("the answer", () -> seen.events.contains("00:12:4B:00:0C={D1=0}"));
	}

	@Test
	public void serverGoingAwayGivesConnectLost() throws Exception {
		connect(new WSNRTConnect(CloudRig.FEED, CloudRig.KEY), "127.0.0.1:28081");
		// discovery answered before the server goes, so that it never falls back to a broadcast
		await("both connections", () -> standin().realtimeConnections() == 2);
		// After stop, the standin() call in @After brings up a new server, so disconnect is
		// checked against a fresh count of 0.
		CloudRig.stop();
		await("onConnectLost", () -> seen.events.contains("lost"));
	}
}
