/*
 * Keeps a static registry of IP cameras keyed by camera id and drives each one over HTTP CGI
 * requests. initCamera asks a lookup server for the camera's base URL and stores it in a
 * per-camera map with the user and password. Every other public method reads that map, appends a
 * CGI path with the credentials, and does nothing, or returns null or false, when the camera was
 * never registered or its URL lookup failed. openVideo starts one background VideoThread per
 * camera that splits the video stream into frames and passes them to a CameraListener. closeVideo
 * sends two decoder_control requests and then stops that thread.
 */
package com.welrivia.wsn.sclient.camera;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class SCamera {
	private static final String KEY_USER = "user", KEY_PWD = "pwd", KEY_URL = "url", KEY_VT = "vt";
	private static String sServerAddr = "camera-server.example";
	/**
	 * Maps camera id to its parameter map, which holds the KEY_USER, KEY_PWD and KEY_URL strings
	 * and, while video runs, the VideoThread under KEY_VT.
	 */
	private static HashMap<String, HashMap<String, Object>> sCameras = new HashMap<String, HashMap<String, Object>>();
	public static void setServerAddr(String sa){
		sServerAddr = sa;
	}
	public static void init(String id, String key){

	}
	/**
	 * Registering the same id again replaces its map, so any VideoThread stored under KEY_VT for
	 * the old entry is no longer reachable through closeVideo.
	 */
	public static void initCamera(String cam, String user, String pwd){
		HashMap<String, Object> camera = new HashMap<String, Object>();
		camera.put(KEY_USER, user);
		camera.put(KEY_PWD, pwd);
		String url = getCameraUrl(cam, user, pwd);
		camera.put(KEY_URL, url);
		sCameras.put(cam, camera);
	}
	
	/**
	 * Returns the lookup server's whole response body, with its lines joined and no separators, as
	 * the camera's base URL. Returns null on any exception; callers store that null and later
	 * treat the camera as unavailable.
	 */
	private static String getCameraUrl(String cam, String usr, String pwd){
		String fix = "http://%s/getipcamurl.asp?ipcam=%s&user=%s&pwd=%s";
		try {
			URL url = new URL(String.format(fix, sServerAddr, cam, usr, pwd));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			InputStreamReader in = new InputStreamReader(connection.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(in);
			StringBuffer strBuffer = new StringBuffer();
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				strBuffer.append(line);
			}
			bufferedReader.close();
			in.close();
			connection.disconnect();
			return strBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Counts as online only when the get_params request connects and its body is read to the end;
	 * an exception, including a read stall longer than 5 s, gives false.
	 */
	public static boolean isOnline(String cam){
		if(sCameras.containsKey(cam)){
			HashMap<String, Object> camera = sCameras.get(cam);
			String surl = (String) camera.get(KEY_URL);
			if(surl != null){
				try {
					surl += String.format("/get_params.cgi?user=%s&pwd=%s", camera.get(KEY_USER), camera.get(KEY_PWD)); 
					HttpURLConnection connection = (HttpURLConnection) new URL(surl).openConnection();
					connection.setReadTimeout(5000);
					InputStreamReader in = new InputStreamReader(connection.getInputStream());
					BufferedReader bufferedReader = new BufferedReader(in);
					StringBuffer strBuffer = new StringBuffer();
					String line = null;
					while ((line = bufferedReader.readLine()) != null) {
						strBuffer.append(line);
					}
					bufferedReader.close();
					in.close();
					connection.disconnect();
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		}
		return false;
	}
	/**
	 * The caller owns the returned stream and must close it; the connection is never disconnected
	 * here.
	 */
	public static InputStream snapshot(String cam) throws IOException{
			if(sCameras.containsKey(cam)){
				HashMap<String, Object> camera = sCameras.get(cam);
				String surl = (String) camera.get(KEY_URL);
				if(surl != null){
					surl += "/snapshot.cgi?user=" + camera.get(KEY_USER) + "&pwd=" + camera.get(KEY_PWD); 
					HttpURLConnection connection = (HttpURLConnection) new URL(surl).openConnection();
					connection.setReadTimeout(5000);
					return connection.getInputStream();
				}
			}
			return null;
	}
	/**
	 * Runs one video session: when no stream is open it connects, and otherwise it reads one
	 * multipart frame per loop pass until exit clears mRunning.
	 */
	private static class VideoThread extends Thread{
		VideoThread(String cam){
			mCameraId = cam;
			mCameraParam = sCameras.get(cam);
		}
		void setListener(CameraListener li){
			mCameraListener = li;
		}
		@Override
		public void start() {
			// The flag is set before the thread starts, so run never sees a stale false and
			// returns at once.
			mRunning = true;
			super.start();
		}
		
		/**
		 * join blocks until run returns, which can take up to the 10 s read timeout if a read is
		 * waiting for data.
		 */
		public void exit(){
			mRunning = false;
			try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void run() {
			DataInputStream in = null;
			HttpURLConnection connection = null;
			while(mRunning){
				try {
					// The first pass, and any pass after a failure or end of stream, only opens
					// the connection; frames are read on the passes that follow.
					if(in == null){
						String surl = (String) mCameraParam.get(KEY_URL);
						surl += "/videostream.cgi?user=" + mCameraParam.get(KEY_USER) + "&pwd=" + mCameraParam.get(KEY_PWD); 
						synchronized (mLock) {
							connection = (HttpURLConnection) new URL(surl).openConnection();
						}
						connection.setReadTimeout(10000);
						synchronized (mLock) {
							in = new DataInputStream(connection.getInputStream());
						}
					}else{
						String line;
						int sz = 0;
						// read the part headers up to the blank line after Content-Length
						do {
							line = in.readLine();
							if(line == null){
								throw new IOException("stream closed");
							}
							if(line.startsWith("Content-Length:")){
								sz = Integer.parseInt(line.substring(15).trim());
							}
						} while(((sz <= 0) || (line.length() != 0)));
						ByteArrayOutputStream frame = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						int rd = 0;
						// Reads exactly sz bytes in chunks of at most 4096, so sz = 10000 needs at
						// least three reads: 4096, 4096 and 1808.
						while(rd < sz){
							int r = in.read(buf, 0, Math.min(buf.length, sz - rd));
							// At end of stream both handles are nulled, so the check below drops
							// the partial frame and the next pass reconnects.
							if(r < 0){//completed
								if(in != null){
									in.close();
									in = null;
								}
								if(connection != null){
									connection.disconnect();
									connection = null;
								}
								break;
							}else{
								frame.write(buf, 0, r);
								rd += r;
							}
						}
						if((connection != null) && in != null)
						mCameraListener.onVideoCallBack(mCameraId, frame.toByteArray());
					}
				} catch (IOException e) {
					e.printStackTrace();
					if(in != null){
						try {
							in.close();
						} catch (IOException e1) {
							e.printStackTrace();
						}
						in = null;
					}
					if(connection != null){
						connection.disconnect();
						connection = null;
					}
				}
			}
			// Releases whatever is still open once exit has ended the loop.
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				in = null;
			}
			if(connection != null){
				connection.disconnect();
				connection = null;
			}
		}

		HashMap<String, Object> mCameraParam;
		String mCameraId;
		CameraListener mCameraListener;
		volatile boolean mRunning = false;
		Object mLock = new Object();
	}
	/**
	 * A thread starts only when none is stored under KEY_VT, so a second call, even with a
	 * different listener, changes nothing until closeVideo runs.
	 */
	public static void openVideo(String cam, CameraListener li){
		if(sCameras.containsKey(cam)){
			HashMap<String, Object> camera = sCameras.get(cam);
			String surl = (String) camera.get(KEY_URL);
			if(surl != null){
				if(!camera.containsKey(KEY_VT)){
					VideoThread vt = new VideoThread(cam);
					camera.put(KEY_VT, vt);
					vt.setListener(li);
					vt.start();
				}
			}
		}
	}
	/**
	 * The two requests are the same first steps that the vertical and horizontal patrols in
	 * control send. If either request throws, the method returns before the thread is stopped and
	 * KEY_VT stays set.
	 */
	public static void closeVideo(String cam) throws IOException{
		if(sCameras.containsKey(cam)){
			HashMap<String, Object> camera = sCameras.get(cam);
			String surl = (String) camera.get(KEY_URL);
			if(surl != null){
				String hfix = "%s/decoder_control.cgi?user=%s&pwd=%s&command=29&onestep=1";
				String hurl = String.format(hfix, surl, camera.get(KEY_USER), camera.get(KEY_PWD));
				httprequest(hurl);
				String vfix = "%s/decoder_control.cgi?user=%s&pwd=%s&command=27&onestep=1";
				String vurl = String.format(vfix, surl, camera.get(KEY_USER), camera.get(KEY_PWD));
				httprequest(vurl);
			}
			if(camera.containsKey(KEY_VT)){
				VideoThread vt = (VideoThread) camera.get(KEY_VT);
				// The entry is removed before the join, so a later openVideo can start a fresh
				// thread.
				camera.remove(KEY_VT);
				vt.exit();
			}
		}
	}
	/**
	 * Sends camera_control with param=0 and the given value, and returns the response body.
	 */
	public static String setResolution(String cam, int value)  throws IOException{
		if(sCameras.containsKey(cam)){
			HashMap<String, Object> camera = sCameras.get(cam);
			String surl = (String) camera.get(KEY_URL);
			if(surl != null){
				String fix = "%s/camera_control.cgi?user=%s&pwd=%s&param=0&value=%d";
				String url = String.format(fix, surl, camera.get(KEY_USER), camera.get(KEY_PWD), value);
				return httprequest(url);
			}
		}
		return null;
	}
	public static void startAudio(String cam, CameraListener li){
		
	}
	public static void stopAudio(String cam){
		
	}
	
	
	public static void startRecord(String cam){
		
	}
	public static void pauseRecord(String cam){
		
	}
	public static void stopRecord(String cam){
		
	}
	
	public interface CameraListener{
		public void onVideoCallBack(String cam, byte[] frame);
		public void onAudioCallBack(String cam, byte[] frame);
	}
	
	//http
	private static String httprequest(String surl)  throws IOException{
		HttpURLConnection connection = (HttpURLConnection) new URL(surl).openConnection();
		connection.setReadTimeout(5000);
		InputStreamReader in = new InputStreamReader(connection.getInputStream());
		BufferedReader bufferedReader = new BufferedReader(in);
		StringBuffer strBuffer = new StringBuffer();
		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			strBuffer.append(line);
		}
		bufferedReader.close();
		return strBuffer.toString();
	}
	//move control
	public static final int CTRL_UP = 1, CTRL_DOWN = 2, CTRL_LEFT = 3, CTRL_RIGHT = 4, CTRL_HPATROL = 5, CTRL_VPATROL = 6, CTRL_360PATROL = 7;
	/**
	 * Each direction sends one decoder_control request with onestep set to param. Each patrol
	 * sends two requests and returns only the second response. Any other req value returns null
	 * without contacting the camera.
	 */
	public static String control(String cam, int req, int param)  throws IOException{
		if(sCameras.containsKey(cam)){
			HashMap<String, Object> camera = sCameras.get(cam);
			String surl = (String) camera.get(KEY_URL);
			if(surl != null){
				if(req == CTRL_UP){
					String fix = "%s/decoder_control.cgi?user=%s&pwd=%s&command=0&onestep=%d";
					String url = String.format(fix, surl, camera.get(KEY_USER), camera.get(KEY_PWD), param);
					return httprequest(url);
				}else if(req == CTRL_DOWN){
					String fix = "%s/decoder_control.cgi?user=%s&pwd=%s&command=2&onestep=%d";
					String url = String.format(fix, surl, camera.get(KEY_USER), camera.get(KEY_PWD), param);
					return httprequest(url);
				}else if(req == CTRL_LEFT){
					String fix = "%s/decoder_control.cgi?user=%s&pwd=%s&command=4&onestep=%d";
					String url = String.format(fix, surl, camera.get(KEY_USER), camera.get(KEY_PWD), param);
					return httprequest(url);
				}else if(req == CTRL_RIGHT){
					String fix = "%s/decoder_control.cgi?user=%s&pwd=%s&command=6&onestep=%d";
					String url = String.format(fix, surl, camera.get(KEY_USER), camera.get(KEY_PWD), param);
					return httprequest(url);
				}else if(req == CTRL_HPATROL){//left and right
					String vfix = "%s/decoder_control.cgi?user=%s&pwd=%s&command=27&onestep=1";
					String vurl = String.format(vfix, surl, camera.get(KEY_USER), camera.get(KEY_PWD));
					httprequest(vurl);
					String hfix = "%s/decoder_control.cgi?user=%s&pwd=%s&command=28&onestep=0";
					String hurl = String.format(hfix, surl, camera.get(KEY_USER), camera.get(KEY_PWD));
					return httprequest(hurl);
				}else if(req == CTRL_VPATROL){//up and down
					String hfix = "%s/decoder_control.cgi?user=%s&pwd=%s&command=29&onestep=1";
					String hurl = String.format(hfix, surl, camera.get(KEY_USER), camera.get(KEY_PWD));
					httprequest(hurl);
					String vfix = "%s/decoder_control.cgi?user=%s&pwd=%s&command=26&onestep=0";
					String vurl = String.format(vfix, surl, camera.get(KEY_USER), camera.get(KEY_PWD));
					return httprequest(vurl);
				}else if(req == CTRL_360PATROL){//both directions
					String hfix = "%s/decoder_control.cgi?user=%s&pwd=%s&command=28&onestep=0";
					String hurl = String.format(hfix, surl, camera.get(KEY_USER), camera.get(KEY_PWD));
					httprequest(hurl);
					String vfix = "%s/decoder_control.cgi?user=%s&pwd=%s&command=26&onestep=0";
					String vurl = String.format(vfix, surl, camera.get(KEY_USER), camera.get(KEY_PWD));
					return httprequest(vurl);
				}
			}
		}
		return null;
	}
}
