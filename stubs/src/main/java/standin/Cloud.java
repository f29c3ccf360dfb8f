/*
 * STAND-IN for the WSN cloud's HTTP API: history (datapoints arrive as a gateway uploads them),
 * property, auto-control, the camera directory and the cloud snapshot. X-ApiKey is checked against
 * the key of the feed or user id in the path.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Cloud implements HttpHandler {
	private static final Pattern POINT = Pattern.compile("\\{[^{}]*\\}");
	private static final Pattern AT = Pattern.compile("\"at\"\\s*:\\s*\"([^\"]*)\"");
	private static final Pattern VALUE = Pattern.compile("\"value\"\\s*:\\s*(\"[^\"]*\"|[^,}\\s]+)");
	private static final Pattern ENABLE = Pattern.compile("\"enable\"\\s*:\\s*(true|false)");
	private static final Pattern ENABLED = Pattern.compile("\"enable\"\\s*:\\s*true");
	private static final Pattern DURATION = Pattern.compile("(\\d+)(hours|days)");

	private final Standin standin;
	final HttpServer server;
	/** feed -> channel -> time (ms) -> value */
	private final Map<String, Map<String, TreeMap<Long, String>>> points = new HashMap<String, Map<String, TreeMap<Long, String>>>();
	/** feed -> name -> value */
	private final Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();
	/** "kind/uid" -> id -> JSON object */
	private final Map<String, Map<Integer, String>> rules = new HashMap<String, Map<Integer, String>>();
	private int nextId = 1;

	Cloud(Standin standin, int port) throws IOException {
		this.standin = standin;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	void close() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	static String q(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&"))
				if (kv.indexOf('=') > 0)
					m.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
		return m;
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int r; (r = in.read(buf)) > 0;)
			out.write(buf, 0, r);
		return out.toByteArray();
	}

	static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static SimpleDateFormat format(String tz) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// the timezone comes as "+8", which the form decoding has turned into " 8"
		f.setTimeZone(TimeZone.getTimeZone(tz == null ? "UTC" : String.format("GMT%+d", Integer.parseInt(tz.trim()))));
		return f;
	}

	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String res;
		try {
			String method = ex.getRequestMethod(), body = new String(read(ex.getRequestBody()), "UTF-8");
			String[] p = ex.getRequestURI().getRawPath().split("/");
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			synchronized (this) {
				if (p.length > 3 && p[1].equals("v2")) {
					checkKey(ex, p[3]);
					res = p[2].equals("feeds") ? feeds(method, p, q, body) : rules(method, p[2], p[3], q, body);
				} else if (p.length == 2 && p[1].equals("getipcamurl.asp")) {
					res = "http://" + camera(q.get("ipcam"));
				} else if (p.length == 3 && p[1].equals("ipcamera") && p[2].equals("address")) {
					res = camera(q.get("camera_id"));
				} else if (p.length == 3 && p[1].equals("ipcamera") && p[2].equals("snapshot") && method.equals("POST")) {
					res = snapshot(ex, q);
				} else {
					throw new Status(404, "no such resource");
				}
			}
		} catch (Status e) {
			status = e.status;
			res = e.getMessage();
		} catch (Exception e) {
			status = 400;
			res = String.valueOf(e);
		}
		answer(ex, status, res.getBytes("UTF-8"));
	}

	/** X-ApiKey must be the key of the feed or user id. */
	private void checkKey(HttpExchange ex, String id) throws Status {
		if (!standin.keys.containsKey(id) || !standin.keys.get(id).equals(ex.getRequestHeaders().getFirst("X-ApiKey")))
			throw new Status(401, "bad X-ApiKey for " + id);
	}

	private String camera(String id) throws Status {
		if (id == null || !standin.cameras.containsKey(id))
			throw new Status(404, "unknown camera " + id);
		return standin.cameras.get(id);
	}

	/** Takes a snapshot from the camera at camera_id, saves it and answers the saved file's name. */
	private String snapshot(HttpExchange ex, Map<String, String> q) throws Exception {
		String feed = q.get("feed_id"), addr = q.get("camera_id"), user = q.get("user"), pwd = q.get("pwd");
		checkKey(ex, feed);
		String path = "H3-Series".equals(q.get("type")) ? "/tmpfs/auto.jpg?-usr=" + user + "&-pwd=" + pwd
				: "/snapshot.cgi?user=" + user + "&pwd=" + pwd;
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + addr + path).openConnection();
		if (c.getResponseCode() != 200)
			throw new Status(502, "camera answered " + c.getResponseCode());
		byte[] jpeg = read(c.getInputStream());
		standin.snapshotDir.mkdirs();
		String name = feed + "-" + System.currentTimeMillis() + "-" + (nextId++) + ".jpg";
		FileOutputStream out = new FileOutputStream(new File(standin.snapshotDir, name));
		out.write(jpeg);
		out.close();
		return name;
	}

	private String feeds(String method, String[] p, Map<String, String> q, String body) throws Exception {
		String feed = p[3];
		if (!points.containsKey(feed)) points.put(feed, new TreeMap<String, TreeMap<Long, String>>());
		if (!properties.containsKey(feed)) properties.put(feed, new LinkedHashMap<String, String>());
		Map<String, TreeMap<Long, String>> streams = points.get(feed);
		Map<String, String> props = properties.get(feed);
		if (p.length == 4 && method.equals("GET")) {
			StringBuilder sb = new StringBuilder();
			for (String ch : streams.keySet())
				sb.append(sb.length() == 0 ? "" : ",").append(current(ch, streams.get(ch), format(null), null)).append("}");
			return "{\"id\":" + q(feed) + ",\"datastreams\":[" + sb + "]}";
		}
		if (p.length == 5 && p[4].equals("propertys") && method.equals("GET")) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : props.entrySet())
				sb.append(sb.length() == 0 ? "" : ",").append(q(e.getKey())).append(":").append(q(e.getValue()));
			return "{" + sb + "}";
		}
		if (p.length == 6 && p[4].equals("propertys")) {
			if (method.equals("PUT"))
				props.put(p[5], body);
			else if (!props.containsKey(p[5]))
				throw new Status(404, "no property " + p[5]);
			return props.get(p[5]);
		}
		if (p.length == 7 && p[4].equals("datastreams") && p[6].equals("datapoints") && method.equals("POST")) {
			if (!streams.containsKey(p[5])) streams.put(p[5], new TreeMap<Long, String>());
			SimpleDateFormat f = format(q.get("timezone"));
			int n = 0;
			for (Matcher m = POINT.matcher(body); m.find(); n++) {
				Matcher at = AT.matcher(m.group()), v = VALUE.matcher(m.group());
				if (!at.find() || !v.find())
					throw new Status(400, "a datapoint needs at and value: " + m.group());
				streams.get(p[5]).put(f.parse(at.group(1)).getTime(), v.group(1).replace("\"", ""));
			}
			return "{\"stored\":" + n + "}";
		}
		if (p.length == 6 && p[4].equals("datastreams") && method.equals("GET")) {
			// a channel nothing was uploaded to has no current value and no datapoints
			return datapoints(p[5], streams.containsKey(p[5]) ? streams.get(p[5]) : new TreeMap<Long, String>(), q);
		}
		throw new Status(404, "no such resource");
	}

	/** The datastream's head: its id, current value and "at", which is the given time or else the last point's. */
	private static String current(String ch, TreeMap<Long, String> s, SimpleDateFormat f, Long at) {
		if (at == null && !s.isEmpty())
			at = s.lastKey();
		return "{\"id\":" + q(ch) + ",\"current_value\":" + q(s.isEmpty() ? null : s.lastEntry().getValue())
				+ ",\"at\":" + q(at == null ? null : f.format(new Date(at)));
	}

	/** Oldest first, start and end inclusive, at most limit points, kept points at least interval seconds apart. */
	private static String datapoints(String ch, TreeMap<Long, String> s, Map<String, String> q) throws Exception {
		SimpleDateFormat f = format(q.get("timezone"));
		long start, end;
		if (q.containsKey("duration")) {
			Matcher m = DURATION.matcher(q.get("duration"));
			if (!m.matches())
				throw new Status(400, "bad duration " + q.get("duration"));
			end = System.currentTimeMillis() / 1000 * 1000;
			start = end - Long.parseLong(m.group(1)) * (m.group(2).equals("hours") ? 3600000L : 86400000L);
		} else if (q.containsKey("start") && q.containsKey("end")) {
			start = f.parse(q.get("start")).getTime();
			end = f.parse(q.get("end")).getTime();
		} else {
			return current(ch, s, f, null) + "}";
		}
		long interval = q.containsKey("interval") ? Long.parseLong(q.get("interval")) * 1000 : 0;
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 1000;
		StringBuilder sb = new StringBuilder();
		Long last = null;
		int n = 0;
		for (Map.Entry<Long, String> e : s.subMap(start, true, end, true).entrySet()) {
			if (n == limit)
				break;
			if (last != null && e.getKey() - last < interval)
				continue;
			last = e.getKey();
			sb.append(n++ == 0 ? "" : ",").append("{\"value\":").append(q(e.getValue())).append(",\"at\":")
					.append(q(f.format(new Date(e.getKey())))).append("}");
		}
		return current(ch, s, f, end) + ",\"datapoints\":[" + sb + "]}";
	}

	/** Triggers, actuators and jobs, kept per user; the schedudler lists the enabled jobs. */
	private String rules(String method, String kind, String uid, Map<String, String> q, String body) throws Exception {
		boolean sched = kind.equals("schedudler");
		String k = (sched ? "job" : kind) + "/" + uid;
		if (!sched && !kind.equals("trigger") && !kind.equals("actuator") && !kind.equals("job"))
			throw new Status(404, "no such resource");
		if (!rules.containsKey(k)) rules.put(k, new LinkedHashMap<Integer, String>());
		Map<Integer, String> all = rules.get(k);
		Integer id = q.containsKey("id") ? Integer.valueOf(q.get("id")) : null;
		if (method.equals("POST") && !sched) {
			if (!body.trim().startsWith("{"))
				throw new Status(400, "a JSON object is wanted");
			id = nextId++;
			all.put(id, "{\"id\":" + id + "," + body.trim().substring(1));
			return all.get(id);
		}
		if (method.equals("GET")) {
			List<String> found = new ArrayList<String>();
			for (Map.Entry<Integer, String> e : all.entrySet())
				if ((id == null || id.equals(e.getKey())) && (!sched || ENABLED.matcher(e.getValue()).find()))
					found.add(e.getValue());
			if (id != null && !sched && found.isEmpty())
				throw new Status(404, "no " + kind + " " + id);
			return id != null && !sched ? found.get(0) : "[" + String.join(",", found) + "]";
		}
		if (id == null || !all.containsKey(id))
			throw new Status(404, "no " + kind + " " + id);
		if (method.equals("DELETE") && !sched)
			return all.remove(id);
		boolean enable = sched ? false : ENABLED.matcher(body).find();
		if (method.equals("DELETE") || method.equals("PUT") && kind.equals("job")) {
			all.put(id, ENABLE.matcher(all.get(id)).replaceFirst("\"enable\":" + enable));
			return all.get(id);
		}
		throw new Status(405, method + " " + kind);
	}

	static class Status extends Exception {
		final int status;

		Status(int status, String msg) {
			super(msg);
			this.status = status;
		}
	}
}
