/*
 * Completes an OAuth sign-in. The login button calls OAuthClient.login, and the redirect back to
 * this activity carries a code query parameter. Whether the redirect reaches a new instance
 * (onCreate) or a running one (onNewIntent), the code is traded for an access token in
 * TokenGetTask. On success the token is stored and AbcMap opens; on failure an error toast shows
 * and this screen stays.
 */
package net.allavan.angel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;

import net.allavan.angel.oauth.OAuthClient;
import net.allavan.angel.oauth.OAuthTokenStore;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class FoursquareLogin extends Activity {
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.fslogin);
        
        // callbackで取得したUriから認証コードを取り出しアクセストークンを取得する
        Uri uri = this.getIntent().getData();
        String code = null;
        // A plain launch has no data URI and just shows the login layout; a redirect without a
        // code shows an error.
        if(uri != null){
        	code = uri.getQueryParameter("code");
        	if (code == null) {
        		showToast(getString(R.string.error));
        	} else {
        		new TokenGetTask().execute(code);
        	}
        }
    }
    
    // Foursquare認証ボタン押下時の処理
    public void login(View v) {
        OAuthClient.login(this);
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		Uri uri = intent.getData();
		if(uri != null){
			String code = uri.getQueryParameter("code");
			if (code == null) {
				showToast(getString(R.string.error));
			} else {
				new TokenGetTask().execute(code);
			}
		}
	}
    
	
	/** Toastを表示する。 */
	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}	
	
	/** マップ画面を開く。 */
	private void startMap() {
		Intent i = new Intent(this, AbcMap.class);
		startActivity(i);
		// finish removes this screen, so going back from the map does not return to login.
		finish();
	}	
	
	/** アクセストークンを取得するAsyncTask */
	private class TokenGetTask extends AsyncTask<String, Void, String> {
		private ProgressDialog mProgressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mProgressDialog = new ProgressDialog(FoursquareLogin.this);
			mProgressDialog.setMessage(getString(R.string.now_login));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... codes) {
			// Stays null when the exchange throws, which onPostExecute treats as a failure.
			String token = null;
			String code = codes[0];
			try {
				// OAuthClientクラス経由でAccess Tokenを取得する
				token = OAuthClient.getTokenFromAuthorizationCode(code);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (JSONException e) {
			}
			
			return token;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				showToast(getString(R.string.error));
				// The spinner is dismissed on both branches; on success this happens only after
				// the token is saved.
				mProgressDialog.dismiss();
			} else {
				// OAuthTokenStoreクラス経由でSharedPreferencesにAccess Tokenを保存する
				OAuthTokenStore store = new OAuthTokenStore(getApplicationContext());
				store.updateAccessToken(result);
				showToast(getString(R.string.login_done));
				mProgressDialog.dismiss();
				startMap();
			}
		}
	}
	
}
