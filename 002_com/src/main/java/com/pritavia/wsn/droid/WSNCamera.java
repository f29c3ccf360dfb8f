/*
 * Wraps an IPCamera for Android callers. Each command is posted as a numbered message to a private
 * looper thread, which makes the IPCamera call, and results come back through mUIHandler to the
 * registered WSNCameraListener on the thread that built this object. initCamera must run before
 * any other command, because it creates the worker thread and sets mType and mCamera. Calling
 * initCamera again tells the previous worker to quit and starts a fresh one. The what codes 0 to 8
 * posted by the public methods must match the branches in CameraThread's handler, and codes 1 to 3
 * posted by CameraThread must match mUIHandler.
 */
package com.pritavia.wsn.droid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welrivia.wsn.client.camera.IPCamera;

import java.io.IOException;
import java.util.HashMap;

public class WSNCamera {
	/**
	 * Used from the caller's thread for server address, credentials and init, and from the worker
	 * thread for every later command.
	 */
	IPCamera mIPCamera= new IPCamera();
	private CameraThread sCameraThread;
	private WSNCameraListener sWSNCameraListener;
//CTRL==1: up  CTRL==2: down  CTRL==3: left  CTRL==4: right	CTRL==5: hpatrol	CTRL==6: vpatrol	CTRL==7: 360patrol
	private final int CTRL_UP=1;
	private final int CTRL_DOWN=2;
	private final int CTRL_LEFT=3;
	private final int CTRL_RIGHT=4;
	private final int CTRL_HPATROL=5;
	private final int CTRL_VPATROL=6;
	private final int CTRL_360PATROL=7;
	/**
	 * Camera ID from the last initCamera, reported to the listener with every result; mType
	 * selects the resolution table in setResolution.
	 */
	private String mCamera;
	private String mType;
	/**
	 * WSNCamera对象构造函数
	 */
	public WSNCamera() {
	}
	
	/**
	 * WSNCamera对象构造函数
	 *@param myZCloudID
	 *@param myZCloudKey
	 */
	public WSNCamera(String myZCloudID, String myZCloudKey) {
		mIPCamera.setIdKey(myZCloudID, myZCloudKey);
	}
	/**
	 * 设置服务器IP地址
	 * @param sa 服务器IP地址
	 */
	public void setServerAddr(String sa){
		mIPCamera.setServerAddr(sa);
	}
	/**
	 * 设置客户端用户名和密码
	 * @param myZCloudID 用户名
	 * @param myZCloudKey 密码
	 */
	public void setIdKey(String myZCloudID, String myZCloudKey) {
		mIPCamera.setIdKey(myZCloudID, myZCloudKey);
	}
	/**
	 * 初始化互联网摄像头
	 * @param myCameraID 设备MAC地址
	 * @param user 摄像头用户
	 * @param pwd 摄像头密码
	 * @param type 摄像头类型
	 */
	public void initCamera(String myCameraID,String user,String pwd,String type) {
		// Message 0 makes the previous worker quit its looper, ending that thread once it reaches
		// this message.
		if (sCameraThread != null) sCameraThread.mCameraHandler.obtainMessage(0).sendToTarget();
		sCameraThread= new CameraThread();
		this.mCamera=myCameraID;
		this.mType=type;
		// initIPCamera runs here on the caller's thread; only the listener registration, message
		// 1, is left to the new worker.
		mIPCamera.initIPCamera(myCameraID, user, pwd,type);
		sCameraThread.mCameraHandler.obtainMessage(1).sendToTarget();
	}
	/**
	 * 设置回调监听对象
	 * @param li 回调接口对象WSNCameraListener
	 */
	public void setCameraListener(WSNCameraListener li) {
		sWSNCameraListener = li;
	}
	/**
	 * 设备拍照
	 */
	public void snapshot() {
		
		// Like every command below, this needs initCamera first, since sCameraThread stays null
		// until then; the image arrives later through onSnapshot.
		sCameraThread.mCameraHandler.obtainMessage(2).sendToTarget();
		
	}
	/**
	 * 打开视频
	 */
	public void openVideo(){
		sCameraThread.mCameraHandler.obtainMessage(3).sendToTarget();
		
	}
	/**
	 * 关闭视频
	 */
	public void closeVideo(){
		sCameraThread.mCameraHandler.obtainMessage(4).sendToTarget();
		
	}
	/**
	 * 设置摄像头分辨率
	 * @param value 分辨率值
	 */
	public void setResolution(String value){
		// mType is matched case-insensitively and value exactly; e.g. F-Series with "320_240"
		// sends 0x08, while an unlisted size or type leaves 0, which for F3-Series is the same
		// code as 640_480.
		int v = 0x00;
		if (mType.equalsIgnoreCase("F-Series")) {
			if (value.equals("160_120"))
				v = 0x02;
			else if (value.equals("320_240"))
				v = 0x08;
			else if (value.equals("640_480"))
				v = 0x20;
		}
		if (mType.equalsIgnoreCase("F3-Series")) {
			if(value.equals("320_240"))
				v = 0x01;
			else if(value.equals("640_480"))
				v = 0x00;
		}

		// The code travels in arg1 and is read back in the worker's case 5.
		sCameraThread.mCameraHandler.obtainMessage(5,v,0).sendToTarget();
	}
	/**
	 * 开始录制视像
	 */
	public void startRecord(){
		
	}
	/**
	 * 暂停录制视像
	 */
	public void pauseRecord(){
		
	}
	/**
	 * 停止录制视像
	 */
	public void stopRecord(){
		
	}
	/**
	 * 设备控制参数
	 * @param cmd 命令
	 */
	public void control(String cmd) {
		// Matching is case-insensitive, e.g. "left" gives 3; an unknown command is still sent,
		// with 0.
		int p = 0;
		if (cmd.equalsIgnoreCase("UP"))
			p = CTRL_UP;
		else if (cmd.equalsIgnoreCase("DOWN"))
			p = CTRL_DOWN;
		else if (cmd.equalsIgnoreCase("LEFT"))
			p = CTRL_LEFT;
		else if (cmd.equalsIgnoreCase("RIGHT"))
			p = CTRL_RIGHT;
		else if (cmd.equalsIgnoreCase("HPATROL"))
			p = CTRL_HPATROL;// 巡航水平
		else if (cmd.equalsIgnoreCase("VPATROL"))
			p = CTRL_VPATROL;// 巡航垂直
		else if (cmd.equalsIgnoreCase("360PATROL"))
			p = CTRL_360PATROL;// 360度巡航
		// arg2 is fixed at 1 and passed along with the direction to IPCamera.control.
		sCameraThread.mCameraHandler.obtainMessage(6, p, 1).sendToTarget();
	}
	/**
	 * 检测摄像头在线状态
	 */
	public void checkOnline(){
		sCameraThread.mCameraHandler.obtainMessage(7).sendToTarget();
	}
	
	public void freeCamera(){
		sCameraThread.mCameraHandler.obtainMessage(8).sendToTarget();
		
	}
	/**
	 * IP摄像头消息处理线程
	 */
	private class CameraThread extends Thread implements IPCamera.CameraListener{
		 public Handler mCameraHandler;
		 private Object mLock = new Object();
		/**
		 * IPCamera消息处理线程构造函数
		 */
		 CameraThread() {
			// Daemon, so a worker still looping does not keep the JVM from exiting.
			setDaemon(true);
			start();
			// Blocks the constructor until run() has created mCameraHandler, so callers can post
			// to it as soon as new CameraThread() returns; the while loop also covers spurious
			// wakeups, and an interrupt only prints and keeps waiting.
			synchronized (mLock) {
				while (mCameraHandler == null) {
					try {
						mLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * 线程主函数
		 */
		public void run() {
			// prepare must come before new Handler(), which binds the handler to this thread's
			// Looper rather than the caller's.
			Looper.prepare();
			synchronized (mLock) {
				mCameraHandler = new Handler() {
					 public void handleMessage(Message msg) {
						 try {
							// Quitting does not skip the checks below, but what 0 matches none of
							// them.
							if (msg.what == 0)
								getLooper().quit();
							
								if (msg.what == 1) {
									mIPCamera.setCameraListener(CameraThread.this);
								}
								if (msg.what == 2) {
									try{
									// Takes the snapshot on this thread and hands the bytes
									// straight to the decode-and-post callback; an IOException
									// drops the request with no listener call.
									byte dat[]=mIPCamera.snapshot();
									onSnapshotCallBack(mCamera, dat);
									}catch(IOException e){
										e.printStackTrace();
									}
								}
								if (msg.what == 3) {//打开视像
									mIPCamera.openVideo();
								}
								if (msg.what == 4) {//关闭视像
									try {
										mIPCamera.closeVideo();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								if (msg.what == 5) {//设置分辨率
									try {
										mIPCamera.setResolution(msg.arg1);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								if (msg.what == 6) {//控制摄像头
									try {
										mIPCamera.control(msg.arg1,msg.arg2);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								if (msg.what == 7) {//检测在线状态
									// The boolean is sent as arg1 1 or 0 because Message carries
									// ints; mUIHandler turns it back with arg1 != 0.
									boolean online = mIPCamera.isOnline();
									int st = 0;
									if (online)
										st = 1;
									mUIHandler.obtainMessage(3, st, 0).sendToTarget();
								}
								if (msg.what == 8) {//退出摄像头
									try {
										mIPCamera.closeVideo();
									} catch (Exception e) {
										e.printStackTrace();
									}
									// After closing video the looper quits, so this worker handles
									// no further commands until initCamera builds a new one.
									getLooper().quit();
								}
						 }catch (Exception e) {
							e.printStackTrace();
						}
					
					}
				};

				// Wakes the waiting constructor; done inside the same synchronized block, so the
				// handler is visible when it wakes.
				mLock.notifyAll();
			}

			Looper.loop();
		}
		/**
		 * 音频回调函数
		 * @param camera 摄像头ID
		 * @param dat 音频数据
		 */
		@Override
		public void onAudioCallBack(String camera, byte[] dat) {
			
		}
		/**
		 * 视频回调函数
		 * @param camera 摄像头ID
		 * @param dat 视频数据
		 */
		@Override
		public void onVideoCallBack(String camera, byte[] dat) {
			// Decoding is done here, before posting, so the UI handler only receives a ready
			// Bitmap.
			Bitmap bmp=BitmapFactory.decodeByteArray(dat, 0, dat.length);
			HashMap<String,Object> m = new HashMap<String,Object>();
			m.put("camera", camera);
			m.put("dat", bmp);
			mUIHandler.obtainMessage(2, m).sendToTarget();
			
		}
		/**
		 * 拍照回调函数
		 * @param cam 摄像头ID
		 * @param dat 图片数据
		 */
		@Override
		public void onSnapshotCallBack(String cam, byte[] dat) {
			// Called from case 2 on the worker thread; the result is posted with what 1.
			Bitmap bmp=BitmapFactory.decodeByteArray(dat, 0, dat.length);
			HashMap<String,Object> m = new HashMap<String,Object>();
			m.put("camera", cam);
			m.put("dat", bmp);
			mUIHandler.obtainMessage(1, m).sendToTarget();
		}
	}
	/**
	 * 界面消息处理
	 */
	private Handler mUIHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Results that arrive while no listener is set are dropped, not queued.
			if (sWSNCameraListener == null)
				return;

			if (msg.what == 1) {
				HashMap<String, Object> m = (HashMap<String, Object>) msg.obj;
				Bitmap bmp = (Bitmap) m.get("dat");
				// Reports mCamera, the current camera ID, rather than the map's camera entry.
				sWSNCameraListener.onSnapshot(mCamera, bmp);
			}
			if (msg.what == 2) {
				HashMap<String, Object> m = (HashMap<String, Object>) msg.obj;
				Bitmap bmp = (Bitmap) m.get("dat");
				sWSNCameraListener.onVideoCallBack(mCamera, bmp);
			}
			if (msg.what == 3) {
				sWSNCameraListener.onOnline(mCamera, msg.arg1 != 0);
			}

		}
	};

}
