package supportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vendor's support server (MainFrame.supportUrl), which cannot be reached:
 * answers the editor's update check (AppGlobals.checkVersion) on 127.0.0.1.
 *
 * Start: java -cp CLASSES supportserver.SupportServer NEWEST_VERSION PORT
 * (NEWEST_VERSION as major.minor, e.g. 3.40) and start the editor with
 * -DsupportUrl=http://127.0.0.1:PORT/ETSServer/ETSServlet
 *
 * A request with cmd=checkversion and majorversion/minorversion (query or form body) gets
 * "true;NEWEST" when NEWEST is newer than the version it carries, else "false;NEWEST".
 *
 * With three more arguments, PRIVATE_KEY_FILE BANKID IDS_FILE, it also answers dynamic tests at
 * /dynamictest (see DynamicTestHandler); point the bank's Server URL at http://127.0.0.1:PORT/dynamictest.
 */
public class SupportServer {

	final int newestMajor;
	final int newestMinor;
	final String newest;

	public SupportServer(String newest) {
		String[] p = newest.trim().split("\\.");
		this.newestMajor = Integer.parseInt(p[0]);
		this.newestMinor = p.length > 1 ? Integer.parseInt(p[1]) : 0;
		this.newest = newestMajor + "." + newestMinor;
	}

	/** The reply to one request's parameters. */
	String answer(Map<String, String> params) {
		if (!"checkversion".equalsIgnoreCase(params.get("cmd"))) {
			return null;
		}
		int major = Integer.parseInt(params.get("majorversion").trim());
		int minor = Integer.parseInt(params.get("minorversion").trim());
		boolean newer = newestMajor > major || (newestMajor == major && newestMinor > minor);
		return newer + ";" + newest;
	}

	/** Starts serving on 127.0.0.1:port (0 = any free port). */
	public HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					Map<String, String> params = new HashMap<String, String>();
					parse(ex.getRequestURI().getRawQuery(), params);
					parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
					String reply;
					int status;
					try {
						reply = answer(params);
						status = reply == null ? 400 : 200;
						if (reply == null) reply = "unknown command";
					} catch (Exception e) {
						status = 400;
						reply = "bad request: " + e;
					}
					System.out.println("SupportServer: " + params + " -> " + status + " " + reply);
					send(ex, status, reply);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					ex.close();
				}
			}
		});
		server.start();
		return server;
	}

	/** Writes the reply as UTF-8 plain text with the status. */
	static void send(HttpExchange ex, int status, String reply) throws Exception {
		byte[] b = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	static void parse(String query, Map<String, String> into) {
		if (query == null) return;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				into.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: java supportserver.SupportServer NEWEST_VERSION PORT [PRIVATE_KEY_FILE BANKID IDS_FILE]");
			System.exit(1);
		}
		HttpServer s = new SupportServer(args[0]).start(Integer.parseInt(args[1]));
		if (args.length >= 5) {
			s.createContext("/dynamictest", DynamicTestHandler.fromFiles(java.nio.file.Paths.get(args[2]), args[3], java.nio.file.Paths.get(args[4])));
		}
		System.out.println("SupportServer: newest version " + args[0] + " at http://127.0.0.1:" + s.getAddress().getPort() + "/ETSServer/ETSServlet");
	}
}
