package net.allavan.angel;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import net.allavan.angel.api.ApiClient;
import net.allavan.angel.oauth.OAuthTokenStore;

/**
 * Checks in at the venue VenueId, with a shout and where the phone is, through ApiClient.checkin.
 */
public class CheckInFragment extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin);
		final String venueId = getIntent().getStringExtra("VenueId");
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_checkin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String broadcast = "public";
				if (((CheckBox) findViewById(R.id.share_facebook)).isChecked()) {
					broadcast += ",facebook";
				}
				if (((CheckBox) findViewById(R.id.share_twitter)).isChecked()) {
					broadcast += ",twitter";
				}
				new CheckInTask().execute(venueId, broadcast, ((EditText) findViewById(R.id.shout)).getText().toString(), here());
			}
		});
	}

	/** "lat,lng" of the last known position, or "" when there is none. */
	private String here() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null) {
				return l.getLatitude() + "," + l.getLongitude();
			}
		}
		return "";
	}

	private class CheckInTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... p) {
			try {
				String res = ApiClient.checkin(new OAuthTokenStore(CheckInFragment.this).getToken(), p[0], p[1], p[2], p[3]);
				return new JSONObject(res).getJSONObject("meta").getInt("code") == 200;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			Toast.makeText(CheckInFragment.this, ok ? R.string.bmn_a22 : R.string.error, Toast.LENGTH_LONG).show();
			if (ok) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
