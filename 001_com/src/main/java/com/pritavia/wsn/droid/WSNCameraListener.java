/*
 * Callbacks WSNCamera makes on its creating thread: snapshots, video frames, online status.
 */
package com.pritavia.wsn.droid;

import android.graphics.Bitmap;

public interface WSNCameraListener {
		public void onSnapshot(String camera,Bitmap dat);
		public void onVideoCallBack(String camera, Bitmap dat);
		public void onOnline(String camera, boolean online);
	}
