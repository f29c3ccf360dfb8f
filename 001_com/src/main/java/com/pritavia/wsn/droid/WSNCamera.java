/*
 * Runs SCamera camera commands on a background looper thread and brings their results back to the
 * thread that built this object. Public methods post numbered messages (0 quits, 1 to 8 are
 * commands) to CameraThread's handler, which calls SCamera. Snapshots, video frames and online
 * status then go to mUIHandler, which hands them to the listener. initCamera must come before the
 * other camera methods, because it creates the thread and records the camera address and type they
 * use.
 */
package com.pritavia.wsn.droid;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welrivia.wsn.sclient.camera.SCamera;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class  WSNCamera{
	
	// control code
		private final int CTRL_UP = 1;
		private final int CTRL_DOWN = 2;
		private final int CTRL_LEFT = 3;
		private final int CTRL_RIGHT = 4;
		private final int CTRL_HPATROL = 5;
		private final int CTRL_VPATROL = 6;
		private final int CTRL_360PATROL = 7;
	
		/**
		 * Address recorded by initCamera and used as the target of every later command except
		 * freeCamera.
		 */
		private String mCamera;
		/**
		 * Read only by setResolution, which compares it case-insensitively.
		 */
		private String mType;
		
		private CameraThread sCameraThread;
		private WSNCameraListener sWSNCameraListener;
		/**
		 * This and initZCloud call SCamera directly on the caller's thread instead of going
		 * through the queue.
		 */
		public void setServerAddr(String sa){SCamera.setServerAddr(sa);}
		public void initZCloud(String myZCloudID, String myZCloudKey){SCamera.init(myZCloudID, myZCloudKey);}
		public void initCamera(String myCameraIP, String user, String pwd, String type){
			// Tells an earlier thread to quit its looper before it is replaced; messages queued
			// before this one are still handled first.
			if (sCameraThread != null) sCameraThread.mCameraHandler.sendEmptyMessage(0);
			// The constructor blocks until the new thread's handler exists, so the post below
			// cannot meet a null handler.
			sCameraThread = new CameraThread();
			mCamera = myCameraIP;
			mType = type;
			// The credentials travel in one map because a Message carries a single obj.
			HashMap<String, String> m = new HashMap<String,String>();
			m.put("camera",myCameraIP);
			m.put("user",user);
			m.put("pwd",pwd);
			sCameraThread.mCameraHandler.obtainMessage(1,m).sendToTarget();
		}
		public void setCameraListener(WSNCameraListener li){sWSNCameraListener = li;}
		/**
		 * These commands need initCamera first; before it, sCameraThread is null.
		 */
		public void snapshot(){sCameraThread.mCameraHandler.obtainMessage(2,mCamera).sendToTarget();}
		public void openVideo(){sCameraThread.mCameraHandler.obtainMessage(3,mCamera).sendToTarget();}
		public void closeVideo(){sCameraThread.mCameraHandler.obtainMessage(4,mCamera).sendToTarget();}
		public void setResolution(String value){
			// v stays 0 when the type or the value matches no case, and 0 is still sent; for
			// example "F-Series" with "320_240" sends 8, while "F-Series" with "800_600" sends 0.
			int v = 0 ;
			if (mType.equalsIgnoreCase("F-Series")) {
				if (value.equals("160_120")) {
					v = 2;
				} else if (value.equals("320_240")) {
					v = 8;
				}else if (value.equals("640_480")) {
					v = 32;
				}
			} 
			if (mType.equalsIgnoreCase("F3-Series")) {
				if (value.equals("320_240")) {
					v = 1;
				}else if (value.equals("640_480")) {
					v = 0;
				}
			} 
			sCameraThread.mCameraHandler.obtainMessage(5,v,0,mCamera).sendToTarget();
		}
		public void startRecord(){}
		public void pauseRecord(){}
		public void stopRecord(){}
		public void control(String cmd){
			// p stays 0 for an unrecognised command, and that 0 is still sent.
			int p = 0;
			if(cmd.equalsIgnoreCase("UP"))
				p=CTRL_UP;
			else if(cmd.equalsIgnoreCase("DOWN"))
				p=CTRL_DOWN;
			else if(cmd.equalsIgnoreCase("LEFT"))
				p=CTRL_LEFT;
			else if(cmd.equalsIgnoreCase("RIGHT"))
				p=CTRL_RIGHT;
			else if(cmd.equalsIgnoreCase("HPATROL"))
				p=CTRL_HPATROL;
			else if(cmd.equalsIgnoreCase("VPATROL"))
				p=CTRL_VPATROL;
			else if(cmd.equalsIgnoreCase("360PATROL"))
				p=CTRL_360PATROL;
			sCameraThread.mCameraHandler.obtainMessage(6,p,1,mCamera).sendToTarget();
		}
		public void checkOnline(){sCameraThread.mCameraHandler.obtainMessage(7,mCamera).sendToTarget();}
		/**
		 * Uses the given address instead of mCamera; on the thread, message 8 calls
		 * SCamera.closeVideo, just as message 4 does.
		 */
		public void freeCamera(String myCameraIP){sCameraThread.mCameraHandler.obtainMessage(8,myCameraIP).sendToTarget();}
		/**
		 * Only quits the camera thread's looper; once it has quit, later posts reach no running
		 * thread.
		 */
		public void freeZCloud(){sCameraThread.mCameraHandler.sendEmptyMessage(0);}
		
		
		@SuppressLint("HandlerLeak")
		private class CameraThread extends Thread implements SCamera.CameraListener{
			private Object mLock = new Object();
			public Handler mCameraHandler;
			/**
			 * start() comes before the wait, and run() publishes the handler under mLock; the
			 * while loop rechecks after each wake-up, and an interrupt is only printed, so waiting
			 * continues.
			 */
			CameraThread(){
				setDaemon(true);
				start();
				synchronized(mLock){
					while(mCameraHandler == null){
						try{mLock.wait();}
						catch(InterruptedException e){e.printStackTrace();}
					}
				}
			}
			@SuppressLint("HandlerLeak")
			@Override
			public void run() {
				// The Handler must be created after Looper.prepare so that it binds to this
				// thread's looper.
				Looper.prepare();
				synchronized(mLock){
					mCameraHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							// No other branch matches 0, so the thread ends once Looper.loop
							// returns.
							if(msg.what == 0)
								getLooper().quit();
				
							if(msg.what == 1){
								@SuppressWarnings("unchecked")
								HashMap<String,String> m = (HashMap<String,String>)msg.obj;
								String camera = m.get("camera");
								String user = m.get("user");
								String pwd = m.get("pwd");
								SCamera.initCamera(camera, user, pwd);
							}
							
							if(msg.what == 2){
								try {
									InputStream in = SCamera.snapshot((String) msg.obj);
									Bitmap bmp = null;
									if (in != null) {
										bmp = BitmapFactory.decodeStream(in);
										in.close();
									}
									// No stream (an unknown camera), or one that does not decode, gives
									// a null bitmap, and then no snapshot is reported.
									if(bmp != null){
										HashMap<String,Object> m = new HashMap<String,Object>();
										m.put("camera", msg.obj);
										m.put("dat", bmp);
										mUIHandler.obtainMessage(1, m).sendToTarget();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if(msg.what == 3){
								// Passing this thread as listener routes each frame to
								// onVideoCallBack.
								SCamera.openVideo((String) msg.obj, CameraThread.this);
							}
							if(msg.what == 4){
								try {
									SCamera.closeVideo((String) msg.obj);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
							if(msg.what == 5){
								try {
									SCamera.setResolution((String) msg.obj, msg.arg1);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
							if(msg.what == 6){
								try {
									SCamera.control((String) msg.obj, msg.arg1, msg.arg2);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
							if(msg.what == 7){
								boolean online = SCamera.isOnline((String) msg.obj);
								// A Message holds only ints, so the flag becomes 1 or 0, and
								// mUIHandler turns it back with arg1 != 0.
								int st = 0;
								if(online)
									st = 1;
								mUIHandler.obtainMessage(3,st,0,msg.obj).sendToTarget();
							}
							
							if(msg.what == 8){
								try {
									SCamera.closeVideo((String) msg.obj);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					};
					// Calling this while still holding mLock means the constructor cannot check
					// mCameraHandler and then miss the wake-up.
					mLock.notifyAll();
				}
				Looper.loop();
			}
			@Override
			public void onAudioCallBack(String camera, byte[] data) {
				
			}
			@Override
			public void onVideoCallBack(String camera, byte[] data) {
				// Runs on whichever thread SCamera calls it from; unlike a snapshot, a frame that
				// fails to decode is still forwarded, with a null bitmap.
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				HashMap<String,Object> m = new HashMap<String,Object>();
				m.put("camera", camera);
				m.put("dat", bmp);
				mUIHandler.obtainMessage(2, m).sendToTarget();
			}
		}
		
		/**
		 * Bound to the looper of the thread that constructed WSNCamera, so the listener is called
		 * there; events that arrive while no listener is set are dropped.
		 */
		private Handler mUIHandler = new Handler(){
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg){
				if(sWSNCameraListener == null)
					return;
				
				if(msg.what == 1){
					HashMap<String,Object> m = (HashMap<String,Object>)msg.obj;
					String camera = (String) m.get("camera");
					Bitmap bmp = (Bitmap) m.get("dat");
					sWSNCameraListener.onSnapshot(camera, bmp);
				}
				
				if(msg.what == 2){
					HashMap<String,Object> m = (HashMap<String,Object>)msg.obj;
					String camera = (String) m.get("camera");
					Bitmap bmp = (Bitmap) m.get("dat");
					sWSNCameraListener.onVideoCallBack(camera, bmp);
				}
				
				if(msg.what == 3)
					sWSNCameraListener.onOnline((String) msg.obj, msg.arg1 != 0);
			}
		};
}
