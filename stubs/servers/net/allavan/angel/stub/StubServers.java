/*
 * STAND-IN, not part of the app: one HTTP server on 127.0.0.1:80 for runs and tests, answering
 * for the outside servers that stubs/hosts maps to this machine. Each host name gets its own
 * handler; the project's URLs stay as the code writes them.
 */
package net.allavan.angel.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StubServers {

	private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<String, HttpHandler>();
	private static HttpServer server;

	private StubServers() {
	}

	/** Serves host with handler from now on; starts the server on first use. */
	public static synchronized void serve(String host, HttpHandler handler) throws IOException {
		HOSTS.put(host, handler);
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					String host = ex.getRequestHeaders().getFirst("Host");
					HttpHandler h = host == null ? null : HOSTS.get(host.replaceFirst(":\\d+$", ""));
					if (h == null) {
						reply(ex, 404, "text/plain", "no stand-in for " + host);
					} else {
						h.handle(ex);
					}
				}
			});
			server.start();
		}
	}

	public static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		reply(ex, code, type, body.getBytes("UTF-8"));
	}

	public static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The value of name in the query string, URL-decoded; null when absent. */
	public static String param(HttpExchange ex, String name) throws IOException {
		String q = ex.getRequestURI().getRawQuery();
		if (q == null) {
			return null;
		}
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		}
		return null;
	}
}
