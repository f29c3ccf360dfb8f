/*
 * STAND-IN for an IP camera of the F-Series, F3-Series and H3-Series: one user and password, a
 * plain solid picture whose size follows the resolution code, and pan, tilt and patrol state that
 * the control commands change.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

class Camera implements HttpHandler {
	private final Standin standin;
	final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}
	});
	private volatile boolean open = true;
	private int resolution = 8, pan, tilt;
	private boolean hpatrol, vpatrol;

	Camera(Standin standin, int port) throws IOException {
		this.standin = standin;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", this);
		server.setExecutor(executor);
		server.start();
	}

	void close() {
		open = false;
		server.stop(0);
		executor.shutdownNow();
	}

	synchronized String state() {
		return "resolution=" + resolution + "\nwidth=" + width() + "\nheight=" + width() * 3 / 4 + "\npan=" + pan
				+ "\ntilt=" + tilt + "\nhpatrol=" + (hpatrol ? 1 : 0) + "\nvpatrol=" + (vpatrol ? 1 : 0) + "\n";
	}

	private int width() {
		return resolution == 2 ? 160 : resolution == 8 || resolution == 1 ? 320 : 640;
	}

	private synchronized byte[] picture() throws IOException {
		BufferedImage img = new BufferedImage(width(), width() * 3 / 4, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new Color(40, 110, 180));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** F commands: 0 up, 2 down, 4 left, 6 right; 26/27 vertical and 28/29 horizontal patrol start/stop. */
	private synchronized void command(int c) throws Cloud.Status {
		if (c == 0) tilt++;
		else if (c == 2) tilt--;
		else if (c == 4) pan--;
		else if (c == 6) pan++;
		else if (c == 26 || c == 27) vpatrol = c == 26;
		else if (c == 28 || c == 29) hpatrol = c == 28;
		else throw new Cloud.Status(400, "unknown command " + c);
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> q = Cloud.query(ex.getRequestURI().getRawQuery());
		int status = 200;
		byte[] res = new byte[0];
		try {
			boolean h3 = path.startsWith("/web/") || path.startsWith("/tmpfs/");
			if (!standin.user.equals(q.get(h3 ? "-usr" : "user")) || !standin.pwd.equals(q.get(h3 ? "-pwd" : "pwd")))
				throw new Cloud.Status(401, "wrong user or password");
			if (path.equals("/get_params.cgi") || path.equals("/web/cgi-bin/hi3510/param.cgi")) {
				res = state().getBytes();
			} else if (path.equals("/snapshot.cgi") || path.equals("/tmpfs/auto.jpg")) {
				ex.getResponseHeaders().set("Content-Type", "image/jpeg");
				res = picture();
			} else if (path.equals("/videostream.cgi")) {
				video(ex);
				return;
			} else if (path.equals("/decoder_control.cgi")) {
				// The onestep argument is ignored here: each move changes pan or tilt by one unit
				// and each patrol code only sets a flag. The camera CGI this imitates instead
				// moves continuously when onestep is 0 until a stop code arrives, and this stub
				// rejects those stop codes with 400.
				command(Integer.parseInt(q.get("command")));
				res = state().getBytes();
			} else if (path.equals("/web/cgi-bin/hi3510/ptzctrl.cgi")) {
				String[] acts = { "up", "", "down", "", "left", "", "right" };
				int c = java.util.Arrays.asList(acts).indexOf(q.get("-act"));
				command(c >= 0 ? c : "vscan".equals(q.get("-act")) ? 26 : "hscan".equals(q.get("-act")) ? 28 : -1);
				res = state().getBytes();
			} else if (path.equals("/camera_control.cgi") && "0".equals(q.get("param"))) {
				int v = Integer.parseInt(q.get("value"));
				if (v != 0 && v != 1 && v != 2 && v != 8 && v != 32)
					throw new Cloud.Status(400, "unknown resolution " + v);
				synchronized (this) { resolution = v; }
				res = state().getBytes();
			} else {
				throw new Cloud.Status(404, "no such resource");
			}
		} catch (Cloud.Status e) {
			status = e.status;
			res = e.getMessage().getBytes();
		} catch (RuntimeException e) {
			status = 400;
			res = String.valueOf(e).getBytes();
		}
		Cloud.answer(ex, status, res);
	}

	/** MJPEG: per part a Content-Length header, a blank line and the JPEG, until the client goes. */
	private void video(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		try {
			while (open) {
				byte[] jpeg = picture();
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
				out.write(jpeg);
				out.write("\r\n".getBytes());
				out.flush();
				Thread.sleep(100);
			}
		} catch (Exception e) {
			// the client went away, or the camera is closing
		} finally {
			ex.close();
		}
	}
}
