/*
 * Robolectric tests of WSNRTConnect against the realtime server that CloudRig runs on port 28081.
 * Each test starts connected, with the Recorder as listener, and checks either an echoed message
 * or a lost connection. The server counts two connections per client: the remote one and the local
 * one found by discovery. Setup therefore waits for both before any test proceeds.
 */
package com.pritavia.wsn.droid;

import static com.pritavia.wsn.droid.CloudRig.await;
import static com.pritavia.wsn.droid.CloudRig.standin;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
	final CloudRig.Recorder seen = new CloudRig.Recorder();
	WSNRTConnect rt;

	@Before
	public void connect() throws Exception {
		standin(); // discovery answers before any init
		rt = new WSNRTConnect();
		rt.initZCloud(CloudRig.FEED, CloudRig.KEY);
		rt.setServerAddr("127.0.0.1:28081");
		rt.setRTConnectListener(seen);
		rt.connect();
		await("onConnect", () -> seen.events.contains("connect"));
		// the remote connection and the local server found by discovery
		await("both connections", () -> standin().realtimeConnections() == 2);
	}

	@After
	public void free() {
		rt.freeZCloud();
	}

	@Test
	public void messageGoesToTheServerAndItsAnswerArrives() throws Exception {
		rt.sendMessage("00:12:4B:00:0A", "{A0=1}".getBytes());
		await("the answer", () -> seen.events.contains("00:12:4B:00:0A={A0=1}"));
		// a frame longer than one read of the client's buffer
		String longData = "{A0=" + String.join("", java.util.Collections.nCopies(3000, "1")) + "}";
		rt.sendMessage("00:12:4B:00:0A", longData.getBytes());
		await("the long answer", () -> seen.events.contains("00:12:4B:00:0A=" + longData));
		// After disconnect both connections must close, which shows as the server's count dropping
		// to 0.
		rt.disconnect();
		await("the connections to close", () -> standin().realtimeConnections() == 0);
	}

	@Test
	public void serverGoingAwayGivesConnectLost() throws Exception {
		// stop clears CloudRig's server, so a later standin() call starts a fresh one.
		CloudRig.stop();
		await("onConnectLost", () -> seen.events.contains("lost"));
		// connect must be the first event, proving that lost came after a working connection and
		// not from a failed setup.
		assertEquals("connect", seen.events.get(0));
	}
}
