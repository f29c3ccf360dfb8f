/*
 * STAND-IN for the WSN cloud's realtime relay and its local-server discovery: plays the sensor node
 * by answering each control message, to every authenticated connection, with a frame of the same
 * addr and data.
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Realtime {
	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"");
	private final Standin standin;
	final int port;
	private final ServerSocket server;
	private final DatagramSocket discovery;
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	final List<OutputStream> authenticated = new CopyOnWriteArrayList<OutputStream>();

	Realtime(Standin standin, int port, int discoveryPort) throws IOException {
		this.standin = standin;
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		discovery = new DatagramSocket(new InetSocketAddress(lo, discoveryPort));
		server = new ServerSocket(port, 50, lo);
		this.port = server.getLocalPort();
		daemon(new Runnable() { public void run() { discover(); } });
		daemon(new Runnable() { public void run() { accept(); } });
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** Answers {SEQ=n,REQ=REQ_WSNSERVER_ADDR,APPLICATIONID=ID} with {SEQ=n,APPLICATIONID=ID,MQTTPORT=port}. */
	private void discover() {
		byte[] buf = new byte[512];
		while (!discovery.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				discovery.receive(p);
				String req = new String(p.getData(), 0, p.getLength()).trim(), seq = null, id = null;
				if (!req.startsWith("{") || !req.endsWith("}") || !req.contains("REQ=REQ_WSNSERVER_ADDR"))
					continue;
				for (String kv : req.substring(1, req.length() - 1).split(",")) {
					String[] tv = kv.split("=", 2);
					if (tv[0].trim().equals("SEQ")) seq = tv[1].trim();
					if (tv[0].trim().equals("APPLICATIONID")) id = tv[1].trim();
				}
				byte[] ans = String.format("{SEQ=%s,APPLICATIONID=%s,MQTTPORT=%d}", seq, id, port).getBytes();
				discovery.send(new DatagramPacket(ans, ans.length, p.getSocketAddress()));
			} catch (IOException e) {
				// closed, or a bad packet
			}
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				clients.add(s);
				if (server.isClosed()) // accepted while close() went through the clients
					s.close();
				daemon(new Runnable() { public void run() { serve(s); } });
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Reads the client's JSON objects, which come without a terminator, by matching their braces. */
	private void serve(Socket s) {
		OutputStream out = null;
		try {
			Reader in = new InputStreamReader(s.getInputStream(), "UTF-8");
			out = s.getOutputStream();
			StringBuilder obj = new StringBuilder();
			int depth = 0, c;
			boolean str = false, esc = false;
			while ((c = in.read()) >= 0) {
				if (depth == 0 && c != '{')
					continue;
				obj.append((char) c);
				if (esc) esc = false;
				else if (str && c == '\\') esc = true;
				else if (c == '"') str = !str;
				else if (!str && c == '{') depth++;
				else if (!str && c == '}' && --depth == 0) {
					handle(obj.toString(), out);
					obj.setLength(0);
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			authenticated.remove(out);
			clients.remove(s);
			try { s.close(); } catch (IOException e) { }
		}
	}

	private void handle(String msg, OutputStream out) throws IOException {
		String method = null, uid = null, key = null, addr = null, data = null;
		Matcher m = FIELD.matcher(msg);
		while (m.find()) {
			String v = m.group(2).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
			if (m.group(1).equals("method")) method = v;
			else if (m.group(1).equals("uid")) uid = v;
			else if (m.group(1).equals("key")) key = v;
			else if (m.group(1).equals("addr")) addr = v;
			else if (m.group(1).equals("data")) data = v;
		}
		if ("authenticate".equals(method) && key != null && key.equals(standin.keys.get(uid))) {
			authenticated.add(out);
		} else if ("control".equals(method) && authenticated.contains(out) && addr != null && data != null) {
			byte[] frame = ("{\"addr\":" + Cloud.q(addr) + ",\"data\":" + Cloud.q(data) + "}\0").getBytes("UTF-8");
			for (OutputStream o : authenticated) {
				try {
					synchronized (o) { o.write(frame); o.flush(); }
				} catch (IOException e) {
					authenticated.remove(o);
				}
			}
		}
	}

	void close() {
		discovery.close();
		try { server.close(); } catch (IOException e) { }
		for (Socket s : clients) {
			try { s.close(); } catch (IOException e) { }
		}
	}
}
