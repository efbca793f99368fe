/*
 * Runs a two-step OAuth 2 authorization-code flow against the foursquare endpoints. login opens
 * the authorize URI built from the client ID and callback URI, and getTokenFromAuthorizationCode
 * later trades a code from that step for an access token. Both steps send the same client ID and
 * redirect URI, which the token exchange requires to match.
 */
package net.allavan.angel.oauth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthClient {

    private static final String TAG = "OAuthClient";

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final String CALLBACK_URL = "net.allavan.angel.foursquare://callback";

    private static final String AUTHORIZE_URL = "https://ja.foursquare.com/oauth2/authorize";
    private static final String ACCESS_TOKEN_URL = "https://ja.foursquare.com/oauth2/access_token";

    public static void login(Context context) {
        Uri uri = Uri.parse(AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", CALLBACK_URL)
                .build();
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The intent names the Angel activity explicitly rather than letting the system pick a
        // handler, so that activity receives the authorize URI as its data.
        i.setClassName("net.allavan.angel", "net.allavan.angel.Angel");
        i.setData(uri);

        context.startActivity(i);
    }

    public static String getTokenFromAuthorizationCode(String code) throws ClientProtocolException,
            IOException, JSONException {
        // Stays null if the reply holds only an error or neither key, so callers must check for
        // null.
        String token = null;

        DefaultHttpClient client = new DefaultHttpClient();
        Uri uri = Uri.parse(ACCESS_TOKEN_URL).buildUpon()
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("client_secret", CLIENT_SECRET)
                .appendQueryParameter("grant_type", "authorization_code")
                .appendQueryParameter("redirect_uri", CALLBACK_URL)
                .appendQueryParameter("code", code)
                .build();
        HttpGet httpGet = new HttpGet(uri.toString());
        HttpResponse response = client.execute(httpGet);
        HttpEntity entity = response.getEntity();
        // The whole body is read into a string before consumeContent releases the entity.
        String res = EntityUtils.toString(entity);
        entity.consumeContent();
        // A body that is not a JSON object throws JSONException to the caller.
        JSONObject json = new JSONObject(res);
        if (json.has("access_token")) {
            token = json.getString("access_token");
        } else if (json.has("error")) {
            String error = json.getString("error");
            Log.e(TAG, error);
        }

        // The client is created per call, so its connections are released here.
        client.getConnectionManager().shutdown();
        return token;
    }
}
