/*
 * STAND-IN, not part of the app: the Google sign-in page and the Google Bookmarks endpoints that
 * GoogleBookmarksClient, GBook and GBook2 call. It keeps accounts and, for each, the bookmarks
 * it is given (title, URL, labels), and returns them as the lookup XML.
 */
package net.allavan.angel.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class GoogleBookmarksServer {

	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final Map<String, List<String[]>> marks = new ConcurrentHashMap<String, List<String[]>>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final Map<String, String> galx = new ConcurrentHashMap<String, String>();
	private final String sig = UUID.randomUUID().toString().replace("-", "");

	public static GoogleBookmarksServer start() throws IOException {
		final GoogleBookmarksServer s = new GoogleBookmarksServer();
		StubServers.serve("accounts.google.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				s.signIn(ex);
			}
		});
		StubServers.serve("www.google.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				s.bookmarks(ex);
			}
		});
		return s;
	}

	public void addAccount(String id, String password) {
		passwords.put(id, password);
		marks.put(id, new ArrayList<String[]>());
	}

	/** The bookmarks of account id: each title, URL, labels. */
	public List<String[]> bookmarksOf(String id) {
		return marks.get(id);
	}

	public void addBookmark(String id, String title, String url, String labels) {
		marks.get(id).add(new String[] { title, url, labels });
	}

	/** GET hands out a GALX cookie; POST with it and a known Email/Passwd sets the SID cookie. */
	private void signIn(HttpExchange ex) throws IOException {
		if (ex.getRequestMethod().equals("GET")) {
			String g = UUID.randomUUID().toString();
			galx.put(g, g);
			ex.getResponseHeaders().add("Set-Cookie", "GALX=" + g + "; Path=/");
			StubServers.reply(ex, 200, "text/html", "<html><form method=post><input name=Email><input name=Passwd type=password></form></html>");
			return;
		}
		Map<String, String> f = StubServers.form(ex);
		String id = f.get("Email");
		boolean ok = id != null && f.get("Passwd") != null && f.get("Passwd").equals(passwords.get(id))
				&& f.get("GALX") != null && galx.remove(f.get("GALX")) != null;
		if (ok) {
			String sid = UUID.randomUUID().toString();
			sessions.put(sid, id);
			ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Domain=.google.com; Path=/");
		}
		StubServers.reply(ex, 200, "text/html", ok ? "<html>signed in</html>" : "<html>wrong password</html>");
	}

	private String account(HttpExchange ex) {
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String c : cookies.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("SID") && sessions.containsKey(kv[1])) {
					return sessions.get(kv[1]);
				}
			}
		}
		return null;
	}

	private void bookmarks(HttpExchange ex) throws IOException {
		String id = account(ex);
		String path = ex.getRequestURI().getPath();
		// A request without a valid SID gets a 403 here, whereas Google sent a browser that was
		// not signed in to its sign-in page with a redirect.
		if (id == null) {
			StubServers.reply(ex, 403, "text/plain", "sign in first");
		} else if (path.equals("/bookmarks/lookup")) {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><xml_api_reply><bookmarks>");
			for (String[] m : marks.get(id)) {
				sb.append("<bookmark><title>").append(xml(m[0])).append("</title><url>").append(xml(m[1])).append("</url><labels>");
				for (String label : m[2].split(",")) {
					if (label.trim().length() > 0) {
						sb.append("<label>").append(xml(label.trim())).append("</label>");
					}
				}
				sb.append("</labels></bookmark>");
			}
			StubServers.reply(ex, 200, "text/xml", sb.append("</bookmarks></xml_api_reply>").toString());
		} else if (path.equals("/bookmarks/mark") && ex.getRequestMethod().equals("GET")) {
			StubServers.reply(ex, 200, "text/html", "<html><form><input type=hidden name=sig value=\"" + sig + "\"></form></html>");
		} else if (path.equals("/bookmarks/mark")) {
			Map<String, String> f = StubServers.form(ex);
			if (!sig.equals(f.get("sig")) || f.get("bkmk") == null) {
				StubServers.reply(ex, 400, "text/plain", "bad signature");
				return;
			}
			addBookmark(id, f.get("title"), f.get("bkmk"), f.get("labels") == null ? "" : f.get("labels"));
			StubServers.reply(ex, 200, "text/html", "<html>saved</html>");
		} else {
			StubServers.reply(ex, 404, "text/plain", path);
		}
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
