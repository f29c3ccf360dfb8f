package com.pritavia.wsn.droid;

import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import standin.Standin;

/** For the tests of both parts: the stand-in, started once in-process, and waiting on the main looper. */
public class CloudRig {
	public static final String FEED = "feed1", KEY = "key1", CAMERA = "ipcam1", USER = "tester", PWD = "secret";
	/**
	 * Started on the first call and shared by every test class in the JVM until stop().
	 */
	private static Standin standin;

	public static Standin standin() {
		try {
			if (standin == null)
				standin = Standin.start("cloud=0", "camera=0", "feed=" + FEED + ":" + KEY, "cam=" + CAMERA, "user=" + USER,
						"pwd=" + PWD, "snapshots=target/snapshots");
		} catch (IOException e) {
			// Unchecked, so cloud() can be used from init methods and lambdas that declare no
			// exceptions.
			throw new UncheckedIOException(e);
		}
		return standin;
	}

	public static String cloud() {
		return "127.0.0.1:" + standin().cloudPort();
	}

	/** The server goes away; the next call of standin() brings up a new one. */
	public static void stop() {
		// Valid only after standin() has started a server.
		standin.close();
		standin = null;
	}

	/** Asks the camera directly, as its user. */
	public static String askCamera(String cgi, String query) {
		try {
			// Credentials go as user and pwd in the query, the form the camera checks for non-H3
			// paths.
			URL url = new URL("http://127.0.0.1:" + standin().cameraPort() + cgi + "?user=" + USER + "&pwd=" + PWD + "&" + query);
			// The "\A" delimiter reads the whole body as one token. An empty body makes next()
			// throw NoSuchElementException.
			return new Scanner(url.openStream()).useDelimiter("\\A").next();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A number from the camera's state, as its get_params.cgi gives it. */
	public static int cameraParam(String name) {
		// Expects "name=value" lines. An absent name throws IllegalArgumentException naming it; a
		// non-numeric value throws NumberFormatException.
		for (String line : askCamera("/get_params.cgi", "").split("\n"))
			if (line.startsWith(name + "="))
				return Integer.parseInt(line.substring(name.length() + 1));
		throw new IllegalArgumentException(name);
	}

	/** Records what the listeners are told: "connect", "lost", "MAC=DATA" and "CAMERA=ONLINE". */
	public static class Recorder implements WSNRTConnectListener, WSNCameraListener {
		public final List<String> events = new ArrayList<String>();
		public final List<Bitmap> snapshots = new ArrayList<Bitmap>(), frames = new ArrayList<Bitmap>();

		public void onConnect() { events.add("connect"); }
		public void onConnectLost(Throwable cause) { events.add("lost"); }
		public void onMessageArrive(String mac, byte[] dat) { events.add(mac + "=" + new String(dat)); }
		public void onSnapshot(String camera, Bitmap dat) { snapshots.add(dat); }
		public void onVideoCallBack(String camera, Bitmap dat) { frames.add(dat); }
		public void onOnline(String camera, boolean online) { events.add(camera + "=" + online); }

		/** Waits until the frames stop coming. */
		public void awaitFramesStop() throws InterruptedException {
			// n starts at -1, so there is always at least one 600 ms pause. The wait ends once a
			// pause plus an idle adds no frame. Frames more than 600 ms apart would end it early.
			for (int n = -1; n != frames.size(); ShadowLooper.idleMainLooper()) {
				n = frames.size();
				Thread.sleep(600);
			}
		}
	}

	/** Runs the main looper until done holds, failing after 30 s. */
	public static void await(String what, BooleanSupplier done) throws InterruptedException {
		// A condition that already holds returns at once without idling. Otherwise the condition
		// is polled every 50 ms.
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The cloud's time format, in the given time zone. */
	public static SimpleDateFormat timeFormat(String zone) {
		// The pattern carries no zone suffix, so writer and reader must agree on the zone; upload
		// uses UTC.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone(zone));
		return f;
	}

	/** Uploads datapoints to a channel of FEED as a gateway would, each valued by its index. */
	public static void upload(String ch, long... times) throws IOException {
		SimpleDateFormat f = timeFormat("UTC");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < times.length; i++)
			sb.append(i == 0 ? "" : ",").append("{\"at\":\"").append(f.format(new Date(times[i]))).append("\",\"value\":\"" + i + "\"}");
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + cloud() + "/v2/feeds/" + FEED + "/datastreams/" + ch + "/datapoints").openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("X-ApiKey", KEY);
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("{\"datapoints\":[" + sb + "]}").getBytes());
		out.close();
		// Any status other than 200 fails, including other 2xx codes.
		if (c.getResponseCode() != 200)
			throw new IOException("upload answered " + c.getResponseCode());
	}
}
