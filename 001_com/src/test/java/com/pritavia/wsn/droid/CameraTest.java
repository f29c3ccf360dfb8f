/*
 * Robolectric tests that drive a WSNCamera, set up through the cloud feed, against the in-process
 * camera that CloudRig starts. They check each effect by reading the camera's own parameters over
 * HTTP. Each step makes one call and then polls with await, which idles the main looper so
 * listener callbacks reach the shared Recorder. Polling ends once the camera state or the recorded
 * events show the expected result. In the first test, patrol is started before video so that
 * closing the video can be seen to stop it.
 */
package com.pritavia.wsn.droid;

import static com.pritavia.wsn.droid.CloudRig.CAMERA;
import static com.pritavia.wsn.droid.CloudRig.await;
import static com.pritavia.wsn.droid.CloudRig.cameraParam;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	/**
	 * Shared by every step of a test: events holds online answers as "id=true" or "id=false", and
	 * snapshots and frames hold bitmaps, so the awaits below compare counts that grow across
	 * calls.
	 */
	final CloudRig.Recorder seen = new CloudRig.Recorder();
	final WSNCamera camera = new WSNCamera();

	/**
	 * Re-initialises the same camera object, so the resolution test can switch type per row
	 * without building a new instance.
	 */
	void init(String id, String pwd, String type) {
		camera.initZCloud(CloudRig.FEED, CloudRig.KEY);
		camera.setServerAddr(CloudRig.cloud());
		camera.setCameraListener(seen);
		camera.initCamera(id, CloudRig.USER, pwd, type);
	}

	@After
	public void free() {
		// JUnit runs this after every test, including failed ones, so the camera is always
		// released.
		camera.freeZCloud();
	}

	@Test
	public void onlineSnapshotVideoAndPatrol() throws Exception {
		init(CAMERA, CloudRig.PWD, "F-Series");
		camera.checkOnline();
		await("onOnline", () -> seen.events.contains(CAMERA + "=true"));
		camera.setResolution("160_120");
		// For the F-Series, 160_120 is expected to reach the camera as resolution code 2, the code
		// the camera turns into a 160-pixel-wide picture, which the width check below confirms.
		await("the resolution", () -> cameraParam("resolution") == 2);
		camera.snapshot();
		await("onSnapshot", () -> seen.snapshots.size() == 1);
		assertEquals(160, seen.snapshots.get(0).getWidth());
		camera.control("HPATROL");
		await("the patrol", () -> cameraParam("hpatrol") == 1);
		camera.openVideo();
		await("frames", () -> seen.frames.size() >= 2);
		camera.closeVideo();
		// Closing the video is expected to stop the horizontal patrol started above, so this waits
		// on hpatrol rather than on frames.
		await("the patrol to stop", () -> cameraParam("hpatrol") == 0);
		// awaitFramesStop returns only once the frame count stays unchanged over a 600 ms pause,
		// so the count taken next is final and reopening must add at least two more.
		seen.awaitFramesStop();
		int closed = seen.frames.size();
		camera.openVideo();
		await("frames again", () -> seen.frames.size() >= closed + 2);
		// freeCamera with this id must end the second stream, which shows as the frame count going
		// still.
		camera.freeCamera(CAMERA);
		seen.awaitFramesStop();
	}

	@Test
	public void resolutionAndControlCodesReachTheCamera() throws Exception {
		init(CAMERA, CloudRig.PWD, "F-Series");
		String[][] resolutions = { { "F-Series", "320_240", "8" }, { "F-Series", "640_480", "32" },
				{ "F3-Series", "320_240", "1" }, { "F3-Series", "640_480", "0" } };
		for (String[] r : resolutions) {
			init(CAMERA, CloudRig.PWD, r[0]);
			camera.setResolution(r[1]);
			// F-Series maps 320_240 and 640_480 to codes 8 and 32, and F3-Series maps them to 1
			// and 0.
			await(r[0] + " " + r[1], () -> cameraParam("resolution") == Integer.parseInt(r[2]));
		}
		String[][] moves = { { "UP", "tilt", "1" }, { "DOWN", "tilt", "-1" }, { "LEFT", "pan", "-1" }, { "RIGHT", "pan", "1" } };
		for (String[] m : moves) {
			// Moves are checked relative to the current pan or tilt, because the camera is shared
			// with other tests that may already have moved it.
			int before = cameraParam(m[1]);
			camera.control(m[0]);
			await(m[0], () -> cameraParam(m[1]) == before + Integer.parseInt(m[2]));
		}
		camera.control("VPATROL");
		await("VPATROL", () -> cameraParam("vpatrol") == 1 && cameraParam("hpatrol") == 0);
		camera.control("360PATROL");
		// 360PATROL turns on both patrols, so both parameters must read 1.
		await("360PATROL", () -> cameraParam("vpatrol") == 1 && cameraParam("hpatrol") == 1);
	}

	@Test
	public void wrongPasswordOrUnknownCameraIsOffline() throws Exception {
		init(CAMERA, "wrong", "F-Series");
		camera.checkOnline();
		init("nosuchcamera", CloudRig.PWD, "F-Series");
		camera.snapshot(); // there is none, and the worker goes on
		camera.checkOnline();
		// One online answer per id is expected, both false: the first for the wrong password, the
		// second for the unknown camera, with the failed snapshot in between.
		await("both answers", () -> seen.events.size() == 2);
		assertTrue(seen.events.contains(CAMERA + "=false") && seen.events.contains("nosuchcamera=false"));
	}
}
