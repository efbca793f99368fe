/*
 * STAND-IN, not part of the app: the translator API that TranslateTask3 calls
 * (api.microsofttranslator.com/V2/Http.svc/Translate?to=LANG&text=TEXT). It translates word by
 * word with a small glossary of its own for a few languages, keeps words it does not know, and
 * answers in the service's XML string form.
 */
package net.allavan.angel.stub;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class TranslatorServer implements HttpHandler {

	private static final Map<String, Map<String, String>> GLOSSARY = new HashMap<String, Map<String, String>>();

	static {
		String[][] words = {
			{ "ja", "hello", "こんにちは", "world", "世界", "good", "良い", "morning", "朝", "angel", "天使", "book", "本" },
			{ "fr", "hello", "bonjour", "world", "monde", "good", "bon", "morning", "matin", "angel", "ange", "book", "livre" },
			{ "de", "hello", "hallo", "world", "Welt", "good", "gut", "morning", "Morgen", "angel", "Engel", "book", "Buch" },
			{ "es", "hello", "hola", "world", "mundo", "good", "buen", "morning", "día", "angel", "ángel", "book", "libro" } };
		for (String[] w : words) {
			Map<String, String> m = new HashMap<String, String>();
			for (int i = 1; i < w.length; i += 2) {
				m.put(w[i], w[i + 1]);
			}
			GLOSSARY.put(w[0], m);
		}
	}

	public static void start() throws IOException {
		StubServers.serve("api.microsofttranslator.com", new TranslatorServer());
	}

	public void handle(HttpExchange ex) throws IOException {
		// Only to and text are read; from and appId are ignored, so no credentials are checked,
		// while Microsoft's service needs an appId or token and refuses requests without one.
		String to = StubServers.param(ex, "to");
		String text = StubServers.param(ex, "text");
		Map<String, String> glossary = to == null ? null : GLOSSARY.get(to);
		if (text == null || glossary == null) {
			StubServers.reply(ex, 400, "text/xml", "<string>ArgumentException: no translation to " + to + "</string>");
			return;
		}
		StringBuilder out = new StringBuilder();
		for (String word : text.split(" ")) {
			String t = glossary.get(word.toLowerCase());
			out.append(out.length() == 0 ? "" : " ").append(t == null ? word : t);
		}
		StubServers.reply(ex, 200, "text/xml", "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">"
				+ out.toString().replace("&", "&amp;").replace("<", "&lt;") + "</string>");
	}
}
