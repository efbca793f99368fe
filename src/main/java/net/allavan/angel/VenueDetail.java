/*
 * Popup activity showing one venue's name, address and tips, with buttons to close it or go to
 * check-in. The venue id arrives in the "VENUE_ID" extra, and onCreate wires the buttons and then
 * calls changeVenue. changeVenue starts an AsyncTask: onPreExecute swaps the detail area for a
 * progress bar, doInBackground fetches the venue JSON with the stored OAuth token, and
 * onPostExecute parses it on the GUI thread and fills the views.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import net.allavan.angel.adapter.TipsAdapter;
import net.allavan.angel.api.ApiClient;
import net.allavan.angel.oauth.OAuthTokenStore;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueDetail extends Activity {
    private LinearLayout mVenueDetailArea;
    private ProgressBar mVenueProgress;

    /**
     * Venue id from the launching intent, used both for the detail request and as the check-in
     * target.
     */
    private String mSelectedVenueId = "";

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.venue_detail_popup);

        Intent i_flg = getIntent();
        if(i_flg != null){
            Bundle e_flg = i_flg.getExtras();
            mSelectedVenueId = e_flg.getString("VENUE_ID");
        }

        Button btnClose = (Button) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                VenueDetail.this.finish();
            }
        });

        Button btnCheckin = (Button) findViewById(R.id.btn_checkin);
        btnCheckin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				Intent intentd = new Intent(VenueDetail.this, CheckInFragment.class);
				// The check-in screen receives the same id under the "VenueId" key.
				intentd.putExtra("VenueId", mSelectedVenueId);
	            VenueDetail.this.startActivity(intentd);
            }
        });

        mVenueDetailArea = (LinearLayout) findViewById(R.id.venue_detail_area);
        mVenueProgress = (ProgressBar) findViewById(R.id.venue_loading);

        changeVenue();
    }

    /**
     * A new task is created on every call because an AsyncTask instance can be executed only once.
     */
    public void changeVenue() {
        VenueDetailPopupTask task = new VenueDetailPopupTask();
        task.execute(mSelectedVenueId);
    }

    /**
     * Venue details AysncTask
     */
    private class VenueDetailPopupTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the id passed in by changeVenue.
            String venueId = params[0];
            OAuthTokenStore store = new OAuthTokenStore(VenueDetail.this);
            // The token is read from OAuthTokenStore on each request rather than cached in this
            // activity.
            String token = store.getToken();

            try {
                return ApiClient.getVenue(token, venueId);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A null return tells onPostExecute that the request threw.
            return null;
        }

        @Override
        protected void onPreExecute() {
            mVenueDetailArea.setVisibility(View.GONE);
            mVenueProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            // The request failed in the background; nothing to parse
            if (result == null) {
                mVenueProgress.setVisibility(View.GONE);
                Toast.makeText(VenueDetail.this, R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
            	int statusCode;

            	JSONObject response = new JSONObject(result);
            	// The reply's meta.code decides the outcome; only 200 fills the views, and any
            	// other code leaves the progress bar and hidden detail area as they are.
            	statusCode = response.getJSONObject("meta").getInt("code");

                switch (statusCode) {
                case 200:
                	JSONObject venue = response.getJSONObject("response").getJSONObject("venue");

                	String name = venue.getString("name");
                	JSONObject loc = venue.getJSONObject("location");
                	// Four location fields are joined in this order with a space before each;
                	// optString gives an empty string for a missing key. For example, state "A"
                	// and address "B" with no city or cross street gives " A   B", which trims to
                	// "A   B".
                	String[] keys = new String[] {"state", "city", "crossStreet", "address"};
					StringBuilder builder = new StringBuilder();
					for (String key : keys) {
					    builder.append(" ").append(loc.optString(key));
					}
					TextView venueName = (TextView) findViewById(R.id.venue_name);
					TextView venueAddress = (TextView) findViewById(R.id.venue_address);
					venueName.setText(name);
					venueAddress.setText(builder.toString().trim());

					int tipsCount = venue.getJSONObject("tips").getInt("count");
					ListView venueTips = (ListView) findViewById(R.id.venue_tips);
					TextView noVenueTips = (TextView) findViewById(R.id.no_venue_tips);
					ArrayList<JSONObject> tipsList = new ArrayList<JSONObject>();
					// Tips from every group are flattened into one list for the adapter; a count
					// of 0 shows the no-tips message and clears the list's adapter.
					if (tipsCount > 0) {
					    JSONArray tipsGroups = venue.getJSONObject("tips").getJSONArray("groups");
					    for (int i = 0; i < tipsGroups.length(); i++) {
						JSONObject tipsGroup = tipsGroups.getJSONObject(i);
						JSONArray tipsItems = tipsGroup.getJSONArray("items");
						for (int j = 0; j < tipsItems.length(); j++) {
						    tipsList.add(tipsItems.getJSONObject(j));
						}
					    }
					    TipsAdapter tipsAdapter = new TipsAdapter(VenueDetail.this, tipsList);
					    venueTips.setAdapter(tipsAdapter);
					    noVenueTips.setVisibility(View.GONE);
					} else {
					    noVenueTips.setText(R.string.tips_nothing);
					    noVenueTips.setVisibility(View.VISIBLE);
					    venueTips.setAdapter(null);
					}

					// The detail area is revealed only after every field and the tips list have
					// been set.
					mVenueDetailArea.setVisibility(View.VISIBLE);
					mVenueProgress.setVisibility(View.GONE);
			    	break;
			    default:
			    	break;
			}
               } catch (JSONException e) {
                // A malformed reply is only logged, and the views keep the state that onPreExecute
                // left.
                e.printStackTrace();
            }
        }
    }
}
