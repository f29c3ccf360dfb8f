/*
 * STAND-IN, not the real service: one small program that plays the WSN cloud (realtime relay with
 * its UDP discovery, the HTTP API for history, property, auto-control, the camera directory and the
 * cloud snapshot) and an IP camera, all on 127.0.0.1, so that the SDK's tests and examples can run.
 * Every answer is computed from what it was given or sent.
 *
 * Arguments, each name=value: realtime=28081 discovery=43789 cloud=8080 camera=8081 (0 = any free
 * port), feed=ID:KEY (repeatable; a feed's key is also its user's key), cam=ID or cam=ID@ADDR
 * (repeatable; ADDR defaults to this program's camera), user=admin pwd=admin (the camera's), and
 * snapshots=DIR (where cloud snapshots are saved).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Standin {
	public static final String DEMO_FEED = "wsn-demo", DEMO_KEY = "demo-key", DEMO_CAMERA = "ipcam1";

	final Map<String, String> keys = new ConcurrentHashMap<String, String>();
	final Map<String, String> cameras = new ConcurrentHashMap<String, String>();
	String user = "admin", pwd = "admin";
	File snapshotDir = new File(System.getProperty("java.io.tmpdir"), "wsn-standin-snapshots");
	private Realtime realtime;
	private Cloud cloud;
	private Camera camera;

	public static void main(String[] args) throws IOException {
		Standin s = start(args);
		System.out.println("stand-in up: realtime 127.0.0.1:" + s.realtime.port + ", cloud 127.0.0.1:" + s.cloudPort()
				+ ", camera 127.0.0.1:" + s.cameraPort() + ", feeds " + s.keys + ", cameras " + s.cameras);
	}

	public static Standin start(String... args) throws IOException {
		Standin s = new Standin();
		int rtPort = 28081, discoveryPort = 43789, cloudPort = 8080, cameraPort = 8081;
		for (String a : args) {
			String name = a.substring(0, a.indexOf('=')), v = a.substring(a.indexOf('=') + 1);
			if (name.equals("realtime")) rtPort = Integer.parseInt(v);
			else if (name.equals("discovery")) discoveryPort = Integer.parseInt(v);
			else if (name.equals("cloud")) cloudPort = Integer.parseInt(v);
			else if (name.equals("camera")) cameraPort = Integer.parseInt(v);
			else if (name.equals("feed")) s.keys.put(v.substring(0, v.indexOf(':')), v.substring(v.indexOf(':') + 1));
			else if (name.equals("cam")) s.cameras.put(v, "");
			else if (name.equals("user")) s.user = v;
			else if (name.equals("pwd")) s.pwd = v;
			else if (name.equals("snapshots")) s.snapshotDir = new File(v);
			else throw new IllegalArgumentException("unknown argument " + a);
		}
		if (s.keys.isEmpty()) s.keys.put(DEMO_FEED, DEMO_KEY);
		if (s.cameras.isEmpty()) s.cameras.put(DEMO_CAMERA, "");
		// discovery first, so that no client ever falls back to its broadcast
		s.realtime = new Realtime(s, rtPort, discoveryPort);
		s.camera = new Camera(s, cameraPort);
		for (String id : s.cameras.keySet().toArray(new String[0])) {
			int at = id.indexOf('@');
			s.cameras.remove(id);
			s.cameras.put(at < 0 ? id : id.substring(0, at), at < 0 ? "127.0.0.1:" + s.cameraPort() : id.substring(at + 1));
		}
		s.cloud = new Cloud(s, cloudPort);
		return s;
	}

	public int cloudPort() {
		return cloud.server.getAddress().getPort();
	}

	public int cameraPort() {
		return camera.server.getAddress().getPort();
	}

	/** How many realtime connections have authenticated. */
	public int realtimeConnections() {
		return realtime.authenticated.size();
	}

	public void close() {
		realtime.close();
		cloud.close();
		camera.close();
	}
}
