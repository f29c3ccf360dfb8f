/*
 * Robolectric tests of a WSNCamera built with the feed and key, run against the camera CloudRig
 * serves, for the F, F3 and H3 series. Each test calls init and then a camera call. It then awaits
 * either a Recorder event or a changed camera parameter read directly over HTTP, and @After frees
 * the camera. Pan, tilt and patrol state persist across tests, so moves are checked relative to
 * values read first and patrols are reset before they are checked.
 */
package com.pritavia.wsn.droid;

import static com.pritavia.wsn.droid.CloudRig.CAMERA;
import static com.pritavia.wsn.droid.CloudRig.await;
import static com.pritavia.wsn.droid.CloudRig.cameraParam;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstanceCameraTest {
	final CloudRig.Recorder seen = new CloudRig.Recorder();
	final WSNCamera camera = new WSNCamera(CloudRig.FEED, CloudRig.KEY);

	/**
	 * Called again within a test to switch id, password or type on the same object; the server and
	 * listener are set each time.
	 */
	void init(String id, String pwd, String type) {
		camera.setServerAddr(CloudRig.cloud());
		camera.setCameraListener(seen);
		camera.initCamera(id, CloudRig.USER, pwd, type);
	}

	@After
	public void free() {
		camera.freeCamera();
	}

	@Test
	public void fSeriesByAddressOnlineSnapshotAndVideo() throws Exception {
		// The id has the form name:host:port, pointing at the camera's own port, and the onOnline
		// event carries this whole id.
		String id = CAMERA + ":127.0.0.1:" + CloudRig.standin().cameraPort();
		init(id, CloudRig.PWD, "F-Series");
		camera.checkOnline();
		await("onOnline", () -> seen.events.contains(id + "=true"));
		camera.setResolution("160_120");
		await("the resolution", () -> cameraParam("resolution") == 2);
		camera.snapshot();
		await("onSnapshot", () -> seen.snapshots.size() == 1);
		assertEquals(160, seen.snapshots.get(0).getWidth());
		camera.openVideo();
		await("frames", () -> seen.frames.size() >= 2);
		camera.closeVideo();
		// Waiting until frames stop keeps the closed stream from adding frames after the test
		// ends.
		seen.awaitFramesStop();
	}

	@Test
	public void h3SeriesLookedUpFromTheCameraCloud() throws Exception {
		init(CAMERA, CloudRig.PWD, "H3-Series");
		camera.checkOnline();
		await("onOnline", () -> seen.events.contains(CAMERA + "=true"));
		camera.snapshot();
		await("onSnapshot", () -> seen.snapshots.size() == 1);
		camera.openVideo();
		await("frames", () -> seen.frames.size() >= 2);
		camera.closeVideo();
		seen.awaitFramesStop();
		// Read after the stream ends. UP, UP, DOWN nets tilt +1 and LEFT, RIGHT, RIGHT nets pan
		// +1, and both patrols must end at 1.
		int tilt = cameraParam("tilt"), pan = cameraParam("pan");
		// The commands go out back to back with no await between them, and only the final state is
		// checked.
		for (String cmd : new String[] { "UP", "UP", "DOWN", "LEFT", "RIGHT", "RIGHT", "HPATROL", "VPATROL" })
			camera.control(cmd);
		await("the moves", () -> cameraParam("tilt") == tilt + 1 && cameraParam("pan") == pan + 1
				&& cameraParam("hpatrol") == 1 && cameraParam("vpatrol") == 1);
	}

	@Test
	public void resolutionAndControlCodesReachTheCamera() throws Exception {
		String[][] resolutions = { { "F-Series", "320_240", "8" }, { "F-Series", "640_480", "32" },
				{ "F3-Series", "320_240", "1" }, { "F3-Series", "640_480", "0" } };
		for (String[] r : resolutions) {
			init(CAMERA, CloudRig.PWD, r[0]);
			camera.setResolution(r[1]);
			// Uses the same codes as the feed-based test: F-Series 8 and 32, F3-Series 1 and 0.
			await(r[0] + " " + r[1], () -> cameraParam("resolution") == Integer.parseInt(r[2]));
		}
		int tilt = cameraParam("tilt"), pan = cameraParam("pan");
		for (String cmd : new String[] { "UP", "UP", "DOWN", "LEFT", "RIGHT", "RIGHT" })
			camera.control(cmd);
		await("the moves", () -> cameraParam("tilt") == tilt + 1 && cameraParam("pan") == pan + 1);
		for (String patrol : new String[] { "HPATROL", "VPATROL", "360PATROL" }) {
			// patrols stopped first, as a second client of the camera
			CloudRig.askCamera("/decoder_control.cgi", "command=27&onestep=0");
			// 27 and 29 are the stop codes for vertical and horizontal patrol, so each patrol
			// below starts with both flags at 0.
			CloudRig.askCamera("/decoder_control.cgi", "command=29&onestep=0");
			camera.control(patrol);
			// HPATROL must set only hpatrol, VPATROL only vpatrol, and 360PATROL both.
			await(patrol, () -> cameraParam("hpatrol") == (patrol.equals("VPATROL") ? 0 : 1)
					&& cameraParam("vpatrol") == (patrol.equals("HPATROL") ? 0 : 1));
		}
	}

	@Test
	public void wrongPasswordOrUnknownCameraIsOffline() throws Exception {
		init(CAMERA, "wrong", "F-Series");
		camera.checkOnline();
		// Waiting for this first answer before re-initialising keeps the two events in order,
		// which the exact list check below relies on.
		await("onOnline", () -> seen.events.size() == 1);
		init("nosuchcamera", CloudRig.PWD, "F-Series");
		camera.checkOnline();
		await("onOnline", () -> seen.events.size() == 2);
		assertEquals("[" + CAMERA + "=false, nosuchcamera=false]", seen.events.toString());
	}
}
