/*
 * Robolectric test of IPCamera set up with the feed, key and camera id. Once the camera reports
 * online, snapshotAndSave returns a file name under target/snapshots, the folder CloudRig gave the
 * server. The saved file must begin with the JPEG start marker FF D8.
 */
package com.pritavia.wsn.droid;

import static com.pritavia.wsn.droid.CloudRig.CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.welrivia.wsn.client.camera.IPCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudSnapshotTest {
	@Test
	public void cloudSnapshotIsSavedUnderTheNameItAnswers() throws Exception {
		IPCamera ipc = new IPCamera(CloudRig.FEED, CloudRig.KEY);
		ipc.setServerAddr(CloudRig.cloud());
		ipc.initIPCamera(CAMERA, CloudRig.USER, CloudRig.PWD, IPCamera.CAM_TYPE_F_Series);
		assertTrue(ipc.isOnline());
		byte[] saved = Files.readAllBytes(new File("target/snapshots", ipc.snapshotAndSave()).toPath());
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(saved, 2));
	}
}
