/*
 * STAND-IN, not part of the app: the Foursquare OAuth endpoints (ja.foursquare.com/oauth2) and
 * the v2 API calls that OAuthClient and ApiClient make (api.foursquare.com/v2). It holds venues
 * and their tips, swaps a code the user approved for a token, searches the venues near a point
 * (and by name), records check-ins made with a token it gave out, and serves the icon of the
 * category that it gives every venue (a plain square).
 */
package net.allavan.angel.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class FoursquareServer {

	/** How far (in kilometres) a venue may be from the point searched. */
	private static final double NEAR_KM = 5;
	public static final String ICON_URL = "https://api.foursquare.com/img/categories/place.png";
	private final Map<String, JSONObject> venues = new ConcurrentHashMap<String, JSONObject>();
	private final Set<String> codes = ConcurrentHashMap.newKeySet();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	public final List<Map<String, String>> checkins = new CopyOnWriteArrayList<Map<String, String>>();

	public static FoursquareServer start() throws IOException {
		final FoursquareServer s = new FoursquareServer();
		StubServers.serve("ja.foursquare.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				s.oauth(ex);
			}
		});
		StubServers.serve("api.foursquare.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					s.api(ex);
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
		});
		return s;
	}

	/** What the authorize page hands back once the user allows the app. */
	public String approve() {
		String code = UUID.randomUUID().toString();
		codes.add(code);
		return code;
	}

	public void addVenue(String id, String name, double lat, double lng, String address, String... tips) throws JSONException {
		JSONArray items = new JSONArray();
		for (String t : tips) {
			// Every tip gets the same createdAt and author here; Foursquare returns each tip's own
			// time and user.
			items.put(new JSONObject().put("text", t).put("createdAt", 1765000000L).put("user", new JSONObject().put("firstName", "Ann").put("lastName", "Lee")));
		}
		venues.put(id, new JSONObject().put("id", id).put("name", name)
				.put("location", new JSONObject().put("lat", lat).put("lng", lng).put("address", address))
				.put("categories", new JSONArray().put(new JSONObject().put("id", "place").put("name", "Place").put("primary", true).put("icon", ICON_URL)))
				.put("tips", new JSONObject().put("count", tips.length).put("groups", new JSONArray().put(new JSONObject().put("type", "others").put("items", items)))));
	}

	private void oauth(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/oauth2/authorize")) {
			// Any GET of the authorize page hands out a fresh code at once, with no sign-in or
			// consent step as on Foursquare.
			StubServers.reply(ex, 200, "text/html", "<html><a href=\"" + StubServers.param(ex, "redirect_uri") + "?code=" + approve() + "\">Allow</a></html>");
		} else if (path.equals("/oauth2/access_token") && StubServers.param(ex, "client_id") != null
				&& StubServers.param(ex, "client_secret") != null && codes.remove(String.valueOf(StubServers.param(ex, "code")))) {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			StubServers.reply(ex, 200, "application/json", "{\"access_token\":\"" + token + "\"}");
		} else {
			StubServers.reply(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
		}
	}

	private static String reply(int code, JSONObject response) throws JSONException {
		return new JSONObject().put("meta", new JSONObject().put("code", code)).put("response", response).toString();
	}

	private void api(HttpExchange ex) throws IOException, JSONException {
		String path = ex.getRequestURI().getPath();
		if (ICON_URL.equals("https://api.foursquare.com" + path)) {
			java.awt.image.BufferedImage icon = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = icon.getGraphics();
			g.setColor(new java.awt.Color(0x2e7d32));
			g.fillRect(0, 0, 32, 32);
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(icon, "png", png);
			StubServers.reply(ex, 200, "image/png", png.toByteArray());
		} else if (!tokens.contains(String.valueOf(StubServers.param(ex, "oauth_token")))) {
			StubServers.reply(ex, 401, "application/json", reply(401, new JSONObject()));
		} else if (path.equals("/v2/venues/search")) {
			String[] ll = String.valueOf(StubServers.param(ex, "ll")).split(",");
			String query = StubServers.param(ex, "query");
			List<JSONObject> near = new ArrayList<JSONObject>();
			for (JSONObject v : venues.values()) {
				JSONObject loc = v.getJSONObject("location");
				boolean named = query == null || v.getString("name").toLowerCase().contains(query.toLowerCase());
				// A radius sent with the search is ignored here and NEAR_KM always bounds it,
				// while Foursquare honours a radius parameter.
				if (named && km(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), loc.getDouble("lat"), loc.getDouble("lng")) <= NEAR_KM) {
					near.add(v);
				}
			}
			JSONArray items = new JSONArray();
			for (JSONObject v : near) {
				items.put(new JSONObject(v.toString()));
			}
			String type = query == null ? "nearby" : "matches";
			StubServers.reply(ex, 200, "application/json", reply(200, new JSONObject().put("groups",
					new JSONArray().put(new JSONObject().put("type", type).put("items", items)))));
		} else if (path.startsWith("/v2/venues/") && venues.containsKey(path.substring("/v2/venues/".length()))) {
			StubServers.reply(ex, 200, "application/json", reply(200, new JSONObject().put("venue", venues.get(path.substring("/v2/venues/".length())))));
		} else if (path.equals("/v2/checkins/add") && ex.getRequestMethod().equals("POST")) {
			Map<String, String> f = StubServers.form(ex);
			if (!venues.containsKey(f.get("venueId"))) {
				StubServers.reply(ex, 400, "application/json", reply(400, new JSONObject()));
				return;
			}
			checkins.add(f);
			StubServers.reply(ex, 200, "application/json", reply(200, new JSONObject().put("checkin",
					new JSONObject().put("id", UUID.randomUUID().toString()).put("venue", venues.get(f.get("venueId"))))));
		} else {
			StubServers.reply(ex, 404, "application/json", reply(404, new JSONObject()));
		}
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
