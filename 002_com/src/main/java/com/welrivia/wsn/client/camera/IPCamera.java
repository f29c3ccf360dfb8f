/*
 * Drives network cameras of the three listed types over HTTP: it works out a reachable address,
 * checks the camera, takes single snapshots, polls frames to a listener on a background thread and
 * sends pan, tilt and resolution commands. initIPCamera must run before the other camera methods,
 * because getCameraAddr and the type checks read mCam and mType. The resolved address is cached in
 * mCamAddr. isOnline always refreshes it, while snapshot, the video thread, setResolution and
 * control reuse it and resolve it only while it is null.
 */
package com.welrivia.wsn.client.camera;

import com.welrivia.wsn.client.Rest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 摄像头工具类
 *
 */
public class IPCamera {
	/**
	 * Host and port of the lookup server used by getCameraAddr and snapshotAndSave; setServerAddr
	 * replaces it.
	 */
	private String sServerAddr = "camera-cloud.example:8002";
	/**
	 * mUid is sent as feed_id and mKey is passed to the POST in snapshotAndSave.
	 */
	String mUid, mKey;

	/**
	 * Whole camera string as given to initIPCamera; it is the id handed to listener callbacks.
	 */
	String mCamID;
	/**
	 * Camera string after its first colon, used for address lookup.
	 */
	String mCam;
	String mUser;
	String mPwd;
	/**
	 * Null means not yet resolved; getCameraAddr also returns null on failure.
	 */
	String mCamAddr = null; //IP地址和端口号
	/**
	 * Should be one of the CAM_TYPE constants; any other value makes isOnline return false and
	 * snapshot throw.
	 */
	String mType;

	/**
	 * 支持的摄像头型号
	 */
	public static final String CAM_TYPE_F_Series = "F-Series";
	public static final String CAM_TYPE_F3_Series = "F3-Series";
	public static final String CAM_TYPE_H3_Series = "H3-Series";

	/**
	 * 摄像头工具类
	 */
	public IPCamera() {

	}

	public IPCamera(String uid, String key) {
		mUid = uid;
		mKey = key;
	}

	public void setIdKey(String uid, String key) {
		mUid = uid;
		mKey = key;
	}

	/**
	 * 设置默认服务器
	 * @param sa
	 */
	public void setServerAddr(String sa) {
		sServerAddr = sa;
	}

	/**
	 * 初始化摄像头工具类
	 * @param cam
	 * @param user
	 * @param pwd
	 * @param type 摄像头类型
	 */
	public void initIPCamera(String cam, String user, String pwd, String type) {
		mCamID = cam;
		mCam = cam.substring(cam.indexOf(':') + 1);//保持IP地址和端口号
		mUser = user;
		mPwd = pwd;
		mType = type;
	}

	/**
	 * 获取摄像头地址，为真实IP地址和端口号
	 * @return
	 */
	private String getCameraAddr() {
		String addr = mCam.split(":")[0];
		String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
		Pattern pat = Pattern.compile(rexp);
		Matcher mat = pat.matcher(addr);
		if (mat.find()) {
			return mCam;
		}
		String fix="http://%s/ipcamera/address?camera_id=%s&user=%s&pwd=%s&type=%s";
		try {
			String url=String.format(fix, sServerAddr, mCam, mUser, mPwd, mType);
			// Same URL as above but with the password masked, so it can be logged.
			System.out.println("Camera URL:"+String.format(fix, sServerAddr, mCam, mUser, "******", mType));
			// The server's response body is taken as the camera address.
			return Rest.doRest("GET", url, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after the lookup threw; callers treat null as offline.
		return null;
	}

	/**
	 * 是否在线/检测是否正常
	 * @return
	 */
	public boolean isOnline() {
		// Overwrites the cached address on every call, so a probe also refreshes it.
		mCamAddr = getCameraAddr();
		if (mCamAddr != null) {
			try {
				String surl = null;
				if (mType.equals(CAM_TYPE_F3_Series)||mType.equals(CAM_TYPE_F_Series)) {
					surl = "http://" + mCamAddr + String.format("/get_params.cgi?user=%s&pwd=%s", mUser, mPwd);
				} else if (mType.equals(CAM_TYPE_H3_Series)) {
					surl = "http://" + mCamAddr + "/web/cgi-bin/hi3510/param.cgi?cmd=getserverinfo&-usr=" + mUser + "&-pwd=" + mPwd;
				} else {
					return false;
				}

				// The reply body is ignored; the camera counts as online only if this request does
				// not throw.
				Rest.doRest("GET", surl, null, null);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	private CameraListener mCameraListener = null;
	private VideoThread mVideoThread = null;
	public static final int CTRL_UP = 1;
	public static final int CTRL_DOWN = 2;
	public static final int CTRL_LEFT = 3;
	public static final int CTRL_RIGHT = 4;
	public static final int CTRL_HPATROL = 5;
	public static final int CTRL_VPATROL = 6;
	public static final int CTRL_360PATROL = 7;


	public void setCameraListener(CameraListener listener) {
		mCameraListener = listener;
	}

	/**
	 * Reads exactly dlen bytes, so dlen = 20000 takes reads of up to 8192, 8192 and 3616 bytes. A
	 * stream that ends early raises EOFException, and the stream is closed in every case. The
	 * starting capacity is capped at 64 KiB so a large declared length is not allocated in
	 * advance.
	 */
	private static byte[] readImage(InputStream is, int dlen) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(dlen, 64 * 1024));
			byte[] buf = new byte[8192];
			int remaining = dlen;
			while (remaining > 0) {
				int n = is.read(buf, 0, Math.min(buf.length, remaining));
				if (n < 0) {
					throw new EOFException();
				}
				out.write(buf, 0, n);
				remaining -= n;
			}
			return out.toByteArray();
		} finally {
			is.close();
		}
	}

	/**
	 * Asks the server, not the camera, to take the snapshot and returns the server's reply, or
	 * null when the request throws. The resolved address is sent as camera_id.
	 */
	public String snapshotAndSave() {
		String fn = null;
		if (mCamAddr == null) mCamAddr = getCameraAddr();
		String url = String.format("http://%s/ipcamera/snapshot?feed_id=%s&camera_id=%s&user=%s&pwd=%s&type=%s",
				sServerAddr, mUid, mCamAddr, mUser, mPwd, mType);
		try {
			fn = Rest.doRest("POST", url, mKey, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fn;
	}

	/**
	 * 抓取快照
	 * @return
	 * @throws Exception
	 */
	public byte[] snapshot() throws Exception {
		// Short-circuits: a cached address skips the probe, and isOnline fills mCamAddr when it
		// succeeds.
		if ((mCamAddr != null) || isOnline()) {
			String surl = null;
			if (mType.equals(CAM_TYPE_F3_Series)||mType.equals(CAM_TYPE_F_Series)) {
				surl = "http://" + mCamAddr + String.format("/snapshot.cgi?user=%s&pwd=%s", mUser, mPwd);
			} else if (mType.equals(CAM_TYPE_H3_Series)) {
				surl = "http://" + mCamAddr + "/tmpfs/auto.jpg?-usr=" + mUser + "&-pwd=" + mPwd;
			} else {
				// Unsupported camera type.
				throw new Exception("");
			}

			HttpURLConnection connection = (HttpURLConnection) new URL(surl).openConnection();
			// Five-second limit on each read from the camera.
			connection.setReadTimeout(5 * 1000);

			int dlen = connection.getContentLength();
			// Needs status 200 and a declared Content-Length; a response without one (length -1)
			// gives null.
			if ((connection.getResponseCode() == 200) && (dlen > 0)) {
				return readImage(connection.getInputStream(), dlen);
			}
			connection.disconnect();
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Receives camera data; the code here calls only onVideoCallBack.
	 */
	public interface CameraListener {
		public void onVideoCallBack(String camID, byte[] data);
		public void onAudioCallBack(String camID, byte[] data);
		public void onSnapshotCallBack(String camID, byte[] data);
	}

	/**
	 * Polls one snapshot per pass and hands each image to the listener until exit() is called.
	 */
	private class VideoThread extends Thread {
		/**
		 * Volatile so that clearing it from another thread is seen by the run loop.
		 */
		volatile boolean mRunning = false;

		public void start() {
			mRunning = true;
			super.start();
		}

		/**
		 * Clears the flag, then blocks until run() finishes its current pass and returns.
		 */
		public void exit() {
			mRunning = false;

			try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			DataInputStream in = null;
			DefaultHttpClient client = new DefaultHttpClient();

			// in stays null in this loop, so every pass takes the branch below and fetches a fresh
			// image.
			while (mRunning) {
				try {
					if (null == in) {
						// While no address resolves, waits 100 ms and tries again.
						if ((mCamAddr == null) && !isOnline()) {
							Thread.sleep(100);
							continue;
						}

						String imageUrl = null;
						if (mType.equals(CAM_TYPE_F3_Series)||mType.equals(CAM_TYPE_F_Series)) {
							imageUrl = "http://"+mCamAddr+"/snapshot.cgi?user="+mUser+"&pwd="+mPwd;
						} else if (mType.equals(CAM_TYPE_H3_Series)) {
							imageUrl = "http://"+mCamAddr+"/tmpfs/auto.jpg?-usr="+mUser+"&-pwd="+mPwd;
						} else {
							// Thrown for an unsupported type; the handler below prints it and the
							// loop goes on.
							throw new Exception("");
						}

						HttpGet httpRequest = new HttpGet(imageUrl);
						HttpResponse httpResponse = client.execute(httpRequest);
						if (httpResponse.getStatusLine().getStatusCode() == 200) {
							HttpEntity httpEntity = httpResponse.getEntity();

							// The entity length is -1 when unknown, and such frames are skipped.
							int dlen = (int)httpEntity.getContentLength();
							if (dlen > 0) {
								InputStream is = httpEntity.getContent();
								byte[] imgdat = readImage(is, dlen);

								if (mCameraListener != null) {
									mCameraListener.onVideoCallBack(mCamID, imgdat);
								}
							}
						}

						// Releases the request's connection so the same client can be used on the
						// next pass.
						httpRequest.abort();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs once the loop ends, closing the client's connections.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Starts at most one thread; further calls do nothing until closeVideo.
	 */
	public void openVideo() {
		if (mVideoThread == null) {
			mVideoThread = new VideoThread();
			mVideoThread.start();
		}
	}

	/**
	 * Blocks until the thread has stopped, then allows openVideo to start a new one.
	 */
	public void closeVideo() {
		if (mVideoThread != null) {
			mVideoThread.exit();
			mVideoThread = null;
		}
	}

	/**
	 * 设置分辨率
	 * @param mode
	 * @throws Exception
	 */
	public String setResolution(int mode) throws Exception {
		// Returns null when no address can be resolved; mode is sent unchanged as value, whatever
		// the camera type.
		if ((mCamAddr == null) && !isOnline()) {
			return null;
		}
		String fix = "http://%s/camera_control.cgi?user=%s&pwd=%s&param=0&value=%d";
		String url = String.format(fix,mCamAddr,mUser,mPwd,mode);
		return Rest.doRest("GET", url, null, null);
	}

	/**
	 * 摄像头控制
	 * @param req
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public String control(int req, int param) throws Exception {
		// H3 cameras get a one-step ptzctrl action and ignore param. Other types get
		// decoder_control with a fixed command per direction and onestep set to param. The patrol
		// requests always send onestep=0. Each branch returns the camera's reply.
		if ((mCamAddr == null) && !isOnline()) {
			return null;
		}
		String url=null;
		if (req == CTRL_UP) {
			if (mType.equals(CAM_TYPE_H3_Series)) {
				String fix="http://%s/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=up&-usr=%s&-pwd=%s&";
				url=String.format(fix, mCamAddr,mUser,mPwd);
			} else {
				String fix="http://%s/decoder_control.cgi?user=%s&pwd=%s&command=0&onestep=%d";
				url=String.format(fix, mCamAddr,mUser,mPwd,param);
			}
			return Rest.doRest("GET", url, null, null);
		} else if (req == CTRL_DOWN) {
			if (mType.equals(CAM_TYPE_H3_Series)) {
				String fix="http://%s/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=down&-usr=%s&-pwd=%s&";
				url=String.format(fix, mCamAddr,mUser,mPwd);
			} else {
				String fix="http://%s/decoder_control.cgi?user=%s&pwd=%s&command=2&onestep=%d";
				url=String.format(fix, mCamAddr,mUser,mPwd,param);
			}
			return Rest.doRest("GET", url, null, null);
		} else if (req == CTRL_LEFT) {
			if (mType.equals(CAM_TYPE_H3_Series)) {
				String fix="http://%s/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=left&-usr=%s&-pwd=%s&";
				url=String.format(fix, mCamAddr,mUser,mPwd);
			} else {
				String fix="http://%s/decoder_control.cgi?user=%s&pwd=%s&command=4&onestep=%d";
				url=String.format(fix, mCamAddr,mUser,mPwd,param);
			}
			return Rest.doRest("GET", url, null, null);
		} else if (req == CTRL_RIGHT) {
			if (mType.equals(CAM_TYPE_H3_Series)) {
				String fix="http://%s/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=right&-usr=%s&-pwd=%s&";
				url=String.format(fix, mCamAddr,mUser,mPwd);
			} else {
				String fix="http://%s/decoder_control.cgi?user=%s&pwd=%s&command=6&onestep=%d";
				url=String.format(fix, mCamAddr,mUser,mPwd,param);
			}
			return Rest.doRest("GET", url, null, null);
		} else if (req == CTRL_HPATROL) {
			if (mType.equals(CAM_TYPE_H3_Series)) {
				String fix="http://%s/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=hscan&-usr=%s&-pwd=%s&";
				url=String.format(fix, mCamAddr,mUser,mPwd);
			} else {
				String fix="http://%s/decoder_control.cgi?user=%s&pwd=%s&command=28&onestep=0";
				url=String.format(fix, mCamAddr,mUser,mPwd);
			}
			return Rest.doRest("GET", url, null, null);
		} else if (req == CTRL_VPATROL) {
			if (mType.equals(CAM_TYPE_H3_Series)) {
				String fix="http://%s/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=vscan&-usr=%s&-pwd=%s&";
				url=String.format(fix, mCamAddr,mUser,mPwd);
			} else {
				String fix="http://%s/decoder_control.cgi?user=%s&pwd=%s&command=26&onestep=0";
				url=String.format(fix, mCamAddr,mUser,mPwd);
			}
			return Rest.doRest("GET", url, null, null);
		} else if ((req == CTRL_360PATROL) && !mType.equals(CAM_TYPE_H3_Series)) {
			String hfix="http://%s/decoder_control.cgi?user=%s&pwd=%s&command=28&onestep=0";
			String hurl=String.format(hfix, mCamAddr,mUser,mPwd);
			Rest.doRest("GET", hurl, null, null);

			String vfix="http://%s/decoder_control.cgi?user=%s&pwd=%s&command=26&onestep=0";
			String vurl=String.format(vfix, mCamAddr,mUser,mPwd);
			return Rest.doRest("GET", vurl, null, null);
		}
		return null;
	}
}
