/*
 * STAND-IN, not part of the app: HTTP (127.0.0.1:80) and HTTPS (:443) servers for runs and tests, answering
 * for the outside servers that stubs/hosts maps to this machine. Each host name gets its own
 * handler; the project's URLs stay as the code writes them.
 */
package net.allavan.angel.stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {

	/**
	 * Kept in the system properties, so that the test sandboxes (each with its own copy of this
	 * class) share one pair of servers.
	 */
	@SuppressWarnings("unchecked")
	private static final Map<String, HttpHandler> HOSTS = hosts();

	@SuppressWarnings("unchecked")
	private static synchronized Map<String, HttpHandler> hosts() {
		return (Map<String, HttpHandler>) System.getProperties().computeIfAbsent("angel.stub.hosts", k -> new ConcurrentHashMap<String, HttpHandler>());
	}

	private StubServers() {
	}

	/**
	 * Serves host with handler from now on, over http on port 80 and https on 443; the servers
	 * start on first use. https uses the key in the keystore that the system property
	 * stub.keystore names (the test JVM trusts it).
	 */
	public static void serve(String host, HttpHandler handler) throws IOException {
		synchronized (HOSTS) {
			if (HOSTS.isEmpty()) {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				server.createContext("/", DISPATCH);
				server.start();
				HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
				secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				secure.createContext("/", DISPATCH);
				secure.start();
			}
			HOSTS.put(host, handler);
		}
	}

	private static final HttpHandler DISPATCH = new HttpHandler() {
		public void handle(HttpExchange ex) throws IOException {
			String host = ex.getRequestHeaders().getFirst("Host");
			HttpHandler h = host == null ? null : HOSTS.get(host.replaceFirst(":\\d+$", ""));
			if (h == null) {
				reply(ex, 404, "text/plain", "no stand-in for " + host);
			} else {
				h.handle(ex);
			}
		}
	};

	private static SSLContext sslContext() throws IOException {
		try {
			char[] pass = "stubpass".toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.jks"))) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** The request body as a form (application/x-www-form-urlencoded), names to decoded values. */
	public static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> m = new java.util.HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return m;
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
