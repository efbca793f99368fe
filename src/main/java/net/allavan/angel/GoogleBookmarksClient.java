/*
 * Signs in to Google Bookmarks over HTTP with one Apache HttpClient, then adds bookmarks through
 * that same session. The constructor runs init, which creates the client, seeds cookieMap and
 * builds commonHeaders from defaultHeader. login must run before doPost. It first GETs the login
 * page to pick up the GALX cookie, then posts the credentials with that value and checks for
 * sign-in cookies. cookieMap is refreshed from the client's cookie store after the login page and
 * the login post, and it supplies the Cookie header of the login post; doGet and doPost rely on
 * the client's own cookie handling.
 */
package net.allavan.angel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GoogleBookmarksClient {


	/**
	 * Used for the first GET that yields GALX and again for the credential POST.
	 */
	private final static String loginUrl = "https://accounts.google.com/ServiceLoginAuth?service=bookmarks";
	/**
	 * LinkedHashMap keeps insertion order, so getCookieString puts the seeded locale and
	 * rememberme entries first and later cookies after them.
	 */
	private Map<String, String> cookieMap = new LinkedHashMap<String, String>();
	private AbstractHttpClient httpClient;
	private String google_id;
	private String google_pass;
	private boolean isLoggedin = false;
	private List<Header> commonHeaders;
	/**
	 * init reads this line by line and splits each line at ": " into a header name and value; the
	 * result is set on every doGet, doPost and login post.
	 */
	private final static String defaultHeader = ""
			+ "Accept: image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, */*"
			+ "Referer: https://www.google.com/accounts/ServiceLoginAuth?service=bookmarks"
			+ "Accept-Language: zh-cn" + "User-Agent: "
			+ "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_6_3; en-us) AppleWebKit/533.16 "
			+ "(KHTML, like Gecko) Version/5.0 Safari/533.16" + "Host: www.google.com"
			+ "Connection: Keep-Alive" + "Cache-Control: no-cache";

	/**
	 * The credentials are only stored here; nothing goes over the network until login is called.
	 */
	public GoogleBookmarksClient(String id, String pass) {
		this.google_id = id;
		this.google_pass = pass;
		init();

	}

	// ログインフラグの返却
	public boolean isLoggedin() {
		return this.isLoggedin;
	}

	// 初期化処理
	private boolean init() {
		this.httpClient = new DefaultHttpClient();

		// Seed cookies that are sent with the login post along with GALX.
		cookieMap.put("GoogleAccountsLocale_session", "en");
		cookieMap.put("rememberme", "false");
		commonHeaders = new ArrayList<Header>();
		Scanner scanner = new Scanner(defaultHeader);
		while (scanner.hasNextLine()) {
			String[] pair = scanner.nextLine().split(": ");
			commonHeaders.add(new BasicHeader(pair[0], pair[1]));
		}
		scanner.close();

		return true;
	}

	// ログイン処理
	public boolean login() throws IOException {

		boolean loggedIn = false;
		if (getFirstGalxCookie()) {
			String redirectUrl = doLoginPost(google_id, google_pass);
			if (redirectUrl != null) {
				loggedIn = true;

			}
		}
		this.isLoggedin = loggedIn;
		return loggedIn;

	}

	// Cookie取得
	private boolean getFirstGalxCookie() throws IOException {

		boolean found = false;

		HttpGet getMethod = new HttpGet(loginUrl);
		try {
			HttpResponse response = httpClient.execute(getMethod);
			// The body is not needed; reading it gives the connection back for the next request.
			EntityUtils.consume(response.getEntity());
			if (response.getStatusLine().getStatusCode() != 200) {
				// if the initial GET fails,
				// no 'GALX' is found, and login fails.
				return false;

			}

			// get cookies this time and check GALX cookie.
			for (Cookie c : httpClient.getCookieStore().getCookies()) {
				if (c.getName().equals("GALX")) {
					cookieMap.put("GALX", c.getValue());
				}
			}
			return true;

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return found;
	}

	// レスポンスヘッダーに合ったCookieをセットしている
	private String getCookieString() {

		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : cookieMap.entrySet()) {
			builder.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
		}
		return builder.toString();

	}

	// GETメソッド
	public String doGet(String url) {
		HttpGet getMethod = new HttpGet(url);
		for (Header header : this.commonHeaders) {
			getMethod.setHeader(header);
		}

		String s = "";
		try {
			HttpResponse response = httpClient.execute(getMethod);
			if (response.getStatusLine().getStatusCode() != 200) {
				// Read anyway, so that the connection is free for the next request.
				EntityUtils.consume(response.getEntity());
				s = "";
			} else {
				// Syncs cookieMap before reading the body, so cookies set by this response go into
				// later Cookie strings.
				refreshCookies();
				s = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (ClientProtocolException e1) {
		} catch (IOException e) {
		}
		return s;
	}

	// Cookieの更新
	private void refreshCookies() {

		for (Cookie c : httpClient.getCookieStore().getCookies()) {
			cookieMap.put(c.getName(), c.getValue());

		}
	}

	// ブクマ追加のポストメソッド
	public String doPost(String title, String url, String tag, String sig) throws IOException {

		String s = null;

		HttpPost postMethod = new HttpPost("https://www.google.com/bookmarks/mark?sig=" + sig + "&hl=en");
		try {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			nameValuePair.add(new BasicNameValuePair("title", title));
			nameValuePair.add(new BasicNameValuePair("bkmk", url));
			nameValuePair.add(new BasicNameValuePair("labels", tag));
			nameValuePair.add(new BasicNameValuePair("sig", sig));
			nameValuePair.add(new BasicNameValuePair("prev", "/lookup"));

			// Fields are URL-encoded as UTF-8 so non-ASCII titles and labels are sent intact.
			postMethod.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
			for (Header header : commonHeaders) {
				postMethod.setHeader(header);
			}
			HttpResponse response = httpClient.execute(postMethod);
			EntityUtils.consume(response.getEntity());
			if (response.getStatusLine().getStatusCode() != 200) {
				return s;
			}

			return "OK";

		} catch (ClientProtocolException e1) {
		} catch (IOException e) {
		}
		return s;
	}

	// ログインポストメソッド
	private String doLoginPost(String username, String password) throws IOException {

		HttpPost postMethod = new HttpPost(loginUrl);
		String s = null;
		try {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			nameValuePair.add(new BasicNameValuePair("service", "bookmarks"));
			nameValuePair.add(new BasicNameValuePair("Email", username));
			nameValuePair.add(new BasicNameValuePair("Passwd", password));
			nameValuePair.add(new BasicNameValuePair("signIn", "Sign+in"));
			nameValuePair.add(new BasicNameValuePair("GALX", cookieMap.get("GALX")));
			nameValuePair.add(new BasicNameValuePair("PersistentCookie", "yes"));

			postMethod.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
			for (Header header : commonHeaders) {
				postMethod.setHeader(header);
			}
			// The Cookie header is built by hand from cookieMap because the store is cleared on
			// the next line.
			postMethod.setHeader("Cookie", getCookieString());

			// With the store emptied, any cookie counted below must come from this post's
			// response.
			httpClient.getCookieStore().clear();
			HttpResponse response;
			// An exception here is swallowed, and the cookie check below then sees the cleared
			// store and returns null.
			try {
				response = httpClient.execute(postMethod);
				EntityUtils.consume(response.getEntity());
				if (response.getStatusLine().getStatusCode() != 200) {
					return null;
				}
			} catch (Exception e) {
			}

			// update cookies
			int signInCookies = 0;
			for (Cookie c : httpClient.getCookieStore().getCookies()) {
				cookieMap.put(c.getName(), c.getValue());
				if (c.getName().equals("SID"))
					signInCookies++;
				else if (c.getName().equals("GAUSR"))
					signInCookies++;

			}
			if (signInCookies != 0)
				return "OK";
			else
				return null;
		} catch (IOException e) {

		}
		return s;
	}
}
