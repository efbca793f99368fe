/*
 * STAND-IN, not part of the app: the image endpoint of the chat backend that AbcLink reads
 * (chat-backend.example/timepost2?id=ID). It returns the image stored for an id.
 */
package net.allavan.angel.stub;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class ChatBackendServer implements HttpHandler {

	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

	public static ChatBackendServer start() throws IOException {
		ChatBackendServer s = new ChatBackendServer();
		StubServers.serve("chat-backend.example", s);
		return s;
	}

	public void store(String id, byte[] jpeg) {
		images.put(id, jpeg);
	}

	public void handle(HttpExchange ex) throws IOException {
		byte[] img = images.get(String.valueOf(StubServers.param(ex, "id")));
		if (img == null || !ex.getRequestURI().getPath().equals("/timepost2")) {
			StubServers.reply(ex, 404, "text/plain", "no image");
		} else {
			StubServers.reply(ex, 200, "image/jpeg", img);
		}
	}
}
