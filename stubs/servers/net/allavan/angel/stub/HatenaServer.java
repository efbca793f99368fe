/*
 * STAND-IN, not part of the app: the Hatena Bookmark entry API (b.hatena.ne.jp/entry/jsonlite/<url>).
 * It keeps the bookmarks it is given for each page URL and returns them in the JSON form that
 * Hatebu reads: a count and, per bookmark, comment, user and tags in that order.
 */
package net.allavan.angel.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class HatenaServer implements HttpHandler {

	private final Map<String, List<String[]>> bookmarks = new ConcurrentHashMap<String, List<String[]>>();

	public static HatenaServer start() throws IOException {
		HatenaServer s = new HatenaServer();
		StubServers.serve("b.hatena.ne.jp", s);
		return s;
	}

	/** A bookmark of page url by user, with a comment (may be empty) and tags. */
	public void bookmark(String url, String user, String comment, String... tags) {
		bookmarks.computeIfAbsent(url, k -> new ArrayList<String[]>()).add(new String[] { user, comment, String.join(",", tags) });
	}

	public void handle(HttpExchange ex) throws IOException {
		String prefix = "/entry/jsonlite/";
		String raw = ex.getRequestURI().toString();
		int at = raw.indexOf(prefix);
		List<String[]> marks = at < 0 ? null : bookmarks.get(raw.substring(at + prefix.length()));
		if (marks == null) {
			StubServers.reply(ex, 200, "application/json", "null");
			return;
		}
		StringBuilder sb = new StringBuilder("{\"count\":\"").append(marks.size()).append("\",\"bookmarks\":[");
		for (int i = 0; i < marks.size(); i++) {
			String[] m = marks.get(i);
			sb.append(i == 0 ? "" : ",").append("{\"comment\":\"").append(json(m[1])).append("\",\"user\":\"").append(json(m[0])).append("\",\"tags\":[");
			String[] tags = m[2].length() == 0 ? new String[0] : m[2].split(",");
			for (int t = 0; t < tags.length; t++) {
				sb.append(t == 0 ? "" : ",").append('"').append(json(tags[t])).append('"');
			}
			// Only count and bookmarks are written, and every bookmark gets this one fixed
			// timestamp; Hatena gives each bookmark its own time and also returns the entry's
			// title, url and eid.
			sb.append("],\"timestamp\":\"2026/12/01 10:00:00\"}");
		}
		StubServers.reply(ex, 200, "application/json", sb.append("]}").toString());
	}

	private static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
