/*
 * Runs a map screen that shows a current-location marker, memo markers loaded from the local
 * chizu_memo table, an overlay that catches taps, and, after a search, venue markers fetched
 * through ApiClient. setZZZ centres the map on a point, stores it in mlat/mlng and then reloads
 * the memo markers through setZZZ2. getFs and the search button each start a VenuesSearchTask.
 * That task queries around mlat/mlng on a worker thread and downloads the category icons first.
 * Back on the UI thread it rebuilds the overlay list with a VenuesOverlay. mlat/mlng are read when
 * the task runs, so they must be set before it starts.
 */
package net.allavan.angel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.List;

import net.allavan.angel.api.ApiClient;
import net.allavan.angel.oauth.OAuthTokenStore;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbcChizu extends MapActivity {
    /**
     * Bottom padding for the search button in density-independent pixels. onCreate converts it to
     * physical pixels.
     */
    private static final float GESTURE_THRESHOLD_DIP = 40.0f;

	MapView chizu;
	/**
	 * Last known point in microdegrees, the integer unit GeoPoint takes. setZZZ and getFs set it.
	 * menu_1 and each VenuesSearchTask read it as the centre. Until one of the setters runs it
	 * stays (0,0).
	 */
	private int mlat = 0;
	private int mlng = 0;
	/**
	 * Label for the stored point. setZZZ sets it and menu_1 shows it as a toast.
	 */
	private String mabc_address = "";

	private boolean		satellite_mode = false;

	AbcItemizedOverlay mylocation;
	AbcItemizedOverlay2 memoOverlay;
	IconOverlay tapOverlay;
	/**
	 * The search dialog is kept in a field so the Enter-key listener can dismiss it.
	 */
	private AlertDialog pab;

	private OrochiDb	dbHelper;
	/**
	 * One-shot flag. menu_12 sets it and the next map tap handled by IconOverlay clears it.
	 */
	private boolean mode_memo = false;


	private ImageButton searchButton;

	/**
	 * Animates back to the stored point and toasts its label. Before setZZZ has run, the label is
	 * empty and the point is (0,0).
	 */
	public void menu_1(){		
		final GeoPoint p = new GeoPoint(mlat, mlng);
		final MapController myMapController = chizu.getController();

		myMapController.animateTo(p);

		Toast.makeText(this, mabc_address, Toast.LENGTH_LONG).show();

	}
	public void menu_2(){
		satellite_mode = ((satellite_mode == true) ? false : true);
		chizu.setSatellite(satellite_mode);
    }

    /**
     * Resets the "abc-current" preference to 0 each time this screen comes to the front. commit
     * writes it synchronously.
     */
    @Override
    protected void onResume() {
    	super.onResume();

    	SharedPreferences	rprefs	= PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor	reditor	= rprefs.edit();
    	reditor.putInt("abc-current", 0);
    	reditor.commit();

    }
    /**
     * Detaches the three overlays created in onCreate and empties the two item overlays. The
     * database helper is closed last.
     */
    @Override
    protected void onDestroy() {
    	chizu.getOverlays().remove(mylocation);
    	chizu.getOverlays().remove(memoOverlay);
    	chizu.getOverlays().remove(tapOverlay);
    	mylocation.clear();
    	memoOverlay.clear();
        super.onDestroy();
        dbHelper.close();
    }



    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Debuggable builds load a different layout. Both layouts are expected to provide the
        // R.id.MapView view looked up below.
        if ( (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0 )
        {
            	setContentView(R.layout.abc_debug);
        } else {
        	setContentView(R.layout.abc_chizu);
        }


        // Created before any search can start, because downloadIcon and VenuesOverlay.createItem
        // both use the image manager and its loader.
        mImageManager   = new ImageManager(this);
        mImageLoader = mImageManager.getImageLoader();

	    dbHelper =new OrochiDb(this);


        chizu = (MapView) findViewById(R.id.MapView);
        chizu.setClickable(true); // 自由な地図の移動
        chizu.setBuiltInZoomControls(true); // ズームコントロール

		// The same three overlays, in the same order, are re-added by setVenuesOverlay after each
		// successful search.
		Drawable marker=this.getResources().getDrawable(R.drawable.abc_mylocation);
		mylocation = new AbcItemizedOverlay(marker, this);
		chizu.getOverlays().add(mylocation);

		Drawable memoMarker = this.getResources().getDrawable(R.drawable.abc_geo);
    	memoOverlay = new AbcItemizedOverlay2(memoMarker, this);
        chizu.getOverlays().add(memoOverlay);

        tapOverlay = new IconOverlay(chizu);
        chizu.getOverlays().add(tapOverlay);


        // 検索機能アイコン利用準備スタート
		final float scale = getBaseContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 40 * 1.5 +
		// 0.5 = 60.5 gives 60 px. At density 0.75, 30.5 gives 30 px.
		int gestureThresholdPixels = (int)(GESTURE_THRESHOLD_DIP * scale + 0.5f);

		// A full-size layout added with addContentView sits over the map and keeps the button at
		// the bottom centre, above the padding.
		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		layout.setPadding(0, 0, 0, gestureThresholdPixels);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		addContentView(layout, params);

        searchButton = new ImageButton(this);
        searchButton.setImageResource(R.drawable.search);
        searchButton.setBackgroundColor(getResources().getColor(R.color.toumei));
        // ImageView alpha runs from 0 to 255, so 100 leaves the button about 40% opaque.
        searchButton.setAlpha(100);

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	SharedPreferences	prefs	= PreferenceManager.getDefaultSharedPreferences(AbcChizu.this);
            	// An empty stored token means no login. In that case the search dialog is skipped,
            	// the login screen opens and this activity finishes.
            	String token = prefs.getString("accessToken", "");
            	if (token.length() > 0) {
					final EditText edtInput = new EditText(AbcChizu.this);
					final AlertDialog.Builder ab = new AlertDialog.Builder(AbcChizu.this)
					.setIcon(R.drawable.search)
					.setTitle(AbcChizu.this.getResources().getString(R.string.search_spot))
					.setView(edtInput)
					.setPositiveButton(AbcChizu.this.getResources().getString(R.string.search), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// An empty entry still runs a search, with an empty query, around
						// mlat/mlng. A keyword zooms to 16 and an empty entry to 19. The zoom is
						// set at once, before any results arrive.
						new VenuesSearchTask(edtInput.getText().toString()).execute();
						final MapController myMapController = chizu.getController();
						if (edtInput.getText().toString().length() > 0) {
							myMapController.setZoom(16);
						} else {
							myMapController.setZoom(19);
                        }
						chizu.invalidate();
					}
					})
					.setNegativeButton(AbcChizu.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//	食わせてます
					}
					});

					// The dialog is kept in pab so the key listener below can dismiss it.
					pab = ab.create();
					pab.show();

					// Enter repeats the positive-button path. Returning true consumes the key, and
					// returning false passes every other key on to the EditText.
					edtInput.setOnKeyListener(new View.OnKeyListener(){
						public boolean onKey(View view, int keycode, KeyEvent event){
							if (keycode == KeyEvent.KEYCODE_ENTER) {
								pab.dismiss();
								new VenuesSearchTask(edtInput.getText().toString()).execute();
								final MapController myMapController = chizu.getController();
								if (edtInput.getText().toString().length() > 0) {
									myMapController.setZoom(16);
								} else {
									myMapController.setZoom(19);
	                            }

								chizu.invalidate();
								return true;
							}
							return false;
						}
					});
				} else {
					Intent i = new Intent(AbcChizu.this, FoursquareLogin.class);
					startActivity(i);
					finish();
				}
            }
        });

        layout.addView(searchButton,  new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));


    }

	/**
	 * Request code 1 matches the startActivityForResult call in AbcItemizedOverlay2.onTap. The
	 * BACK_LAT and BACK_LNG extras are microdegrees and recentre the map.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			final int tmp_one_lat = data.getExtras().getInt("BACK_LAT");
			final int tmp_one_lng = data.getExtras().getInt("BACK_LNG");
			this.move_user(tmp_one_lat, tmp_one_lng);
		}
	}


	/**
	 * Same as move_user but redraws the map first. Neither method updates mlat/mlng.
	 */
	public void move_user2(int lat, int lng) {
		final GeoPoint p = new GeoPoint(lat, lng);

		chizu.invalidate();

		final MapController myMapController = chizu.getController();
		myMapController.animateTo(p);
	}


	public void move_user(int lat, int lng) {
		final GeoPoint p = new GeoPoint(lat, lng);

		final MapController myMapController = chizu.getController();
		myMapController.animateTo(p);
	}

	/**
	 * Rebuilds the memo overlay from every row of chizu_memo. Each row's _id becomes the marker
	 * title, which AbcItemizedOverlay2 later sends on as ABC_ONE_ID. lat and lng are read as
	 * integer microdegrees. Rows at a point already present are dropped by addNewItem. Any
	 * exception ends loading and is ignored, keeping the markers added so far.
	 */
	public void setZZZ2(String address2) {

		memoOverlay.clear();

		try {
				SQLiteDatabase dbread_user = dbHelper.getReadableDatabase();
				String sql_user = "select _id, lat, lng from chizu_memo ";

				Cursor cs_user = dbread_user.rawQuery(sql_user, null);
				// moveToFirst returns false for an empty table, which leaves the overlay empty.
				if (cs_user.moveToFirst()) {
					do {
						final GeoPoint memoPoint = new GeoPoint(
								cs_user.getInt(1),  //	latitude
								cs_user.getInt(2)		//	longitude
						);
				        memoOverlay.addNewItem(memoPoint, cs_user.getString(0), "");
			    	} while (cs_user.moveToNext());
				}
				cs_user.close();

		} catch (SQLException e) {

		} catch (Exception e) {

		}

		chizu.invalidate();

	}

	/**
	 * Centres the map on the point without animation and sets zoom 16. It records the point and
	 * label for menu_1 and later searches. It then replaces the single location marker and reloads
	 * the memo markers.
	 */
	public void setZZZ(int lat, int lng, String abc_address, String address2) {

		final GeoPoint p = new GeoPoint(lat, lng);

		final MapController myMapController = chizu.getController();
		//		地図を現在地に移動
		myMapController.setCenter(p);
		//ズーム
		myMapController.setZoom(16);

	    mlat = lat;
	    mlng = lng;
	    mabc_address = abc_address;
		// Clearing before adding keeps exactly one location marker.
		mylocation.clear();
        mylocation.addNewItem(p, abc_address, "");

	    setZZZ2(address2);
	}






	   @Override
	    protected boolean isRouteDisplayed() {
	        return false;
	    }

	    private ImageManager mImageManager;
	    private ImageManager.ImageLoader mImageLoader;

 	   private VenuesOverlay mVenuesOverlay;
 	   private JSONArray mSpotItems;


    /**
     * Stores the point before starting the task because doInBackground reads mlat/mlng. The
     * no-argument task searches with an empty query.
     */
    public void getFs(int lat, int lng)
    {
    	mlat = lat;
    	mlng = lng;
    	new VenuesSearchTask().execute();

	     final MapController myMapController = chizu.getController();
	    //ズーム
	    myMapController.setZoom(19);

	    // view update
	    chizu.invalidate();
		return;
    }


		/**
		 * ダウンロードしたアイコンをリサイズする
		 * @param icon
		 */
		private Drawable resizeIcon(Drawable icon) {
			// Draws the icon into a square bitmap of the platform app-icon size. The bitmap uses
			// an alpha-capable format unless the drawable reports itself opaque. The icon's
			// original bounds are put back afterwards, so the caller's drawable keeps its own
			// bounds.
			Resources res = getResources();
			final int width = (int)res.getDimension(android.R.dimen.app_icon_size);
			final int height = (int)res.getDimension(android.R.dimen.app_icon_size);
			final Bitmap thumb = Bitmap.createBitmap(width, height,
				icon.getOpacity() != PixelFormat.OPAQUE ?
					Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(thumb);

			// PaintFlagsDrawFilter takes bits to clear and then bits to set, so this turns
			// dithering off and sets nothing.
			canvas.setDrawFilter(
				new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));

			Rect oldBounds = new Rect();
			oldBounds.set(icon.getBounds());
			icon.setBounds(0, 0, width, height);
			icon.draw(canvas);
			icon.setBounds(oldBounds);
			return new BitmapDrawable(thumb);
		}

		/**
		 * アイコンをダウンロードしてキャッシュする
		 * @param items
		 */
		private void downloadIcon(JSONArray items) {
			// For each venue, only the icon of the first category flagged primary is requested.
			// Venues with no categories are skipped, and a JSON error skips just that venue. join
			// is reached after all requests are queued and runs on the task's worker thread.
			for (int i = 0; i < items.length(); i++) {
				try {
					JSONArray categories = items.getJSONObject(i).optJSONArray("categories");
					if (categories != null && categories.length() > 0) {
						for (int j = 0; j < categories.length(); j++) {
							JSONObject category = categories.getJSONObject(j);
							if (category.has("primary") && category.getBoolean("primary")) {
								String url = category.getString("icon");
								mImageLoader.requestImage( url, null);
								break;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			mImageLoader.join();
		}

		/**
		 * マップにスポット用のオーバーレイをセット
		 */
		private void setVenuesOverlay() {
			// Clearing and re-adding the list means only the newest VenuesOverlay is shown. It
			// goes in last, after the three fixed overlays.
			mVenuesOverlay = new VenuesOverlay(mSpotItems);

			final List<Overlay> overlays = chizu.getOverlays();
			overlays.clear();
			overlays.add(mylocation);
			overlays.add(memoOverlay);
			overlays.add(tapOverlay);
			overlays.add(mVenuesOverlay);
		}

		private class VenuesSearchTask extends AsyncTask<Void, Void, JSONArray> {
			private ProgressDialog mProgress;
			private String mWord = "";

			public VenuesSearchTask() {
				super();
			}

			public VenuesSearchTask(String word) {
				super();
				mWord = word;
			}

			@Override
			protected void onPreExecute() {
				mProgress = new ProgressDialog(AbcChizu.this);
				// With no search word the dialog shows a loading message. Otherwise the title is
				// built from the search_by format with the word.
				if (mWord.equals("")) {
					mProgress.setMessage(AbcChizu.this.getString(R.string.loading_spot));
				} else {
					String title =
						String.format(AbcChizu.this.getString(R.string.search_by), mWord);
					mProgress.setTitle(title);
					mProgress.setMessage(AbcChizu.this.getString(R.string.please_wait));
				}
				mProgress.show();
			}
			@Override
			protected JSONArray doInBackground(Void... params) {
				final String query = mWord;
				JSONArray items = null;

				OAuthTokenStore store = new OAuthTokenStore(getApplicationContext());
				String token = store.getToken();

				GeoPoint point = new GeoPoint(mlat, mlng);
				// Turns microdegrees back into decimal degrees for the query. For example,
				// 35500000 and 139750000 give "35.5,139.75".
				String ll = (point.getLatitudeE6() / 1E6) + "," + (point.getLongitudeE6() / 1E6);

				String response;

				try {
					response = ApiClient.searchVenues(token, ll, query);
					try {
						JSONObject json = new JSONObject(response);
						// Only meta.code 200 is read. Any other code leaves items null, which
						// onPostExecute reports as no spots found.
						int statusCode = json.getJSONObject("meta").getInt("code");
						switch (statusCode) {
							case 200:
								JSONArray groups = json.getJSONObject("response").getJSONArray("groups");
								for (int i = 0; i < groups.length(); i++) {
									JSONObject group = groups.getJSONObject(i);
									String type = group.getString("type");
									// Takes the items of the first group typed nearby, matches or
									// places. Later groups are ignored.
									if (type.equals("nearby") || type.equals("matches") || type.equals("places")) {
										items = group.getJSONArray("items");
										break;
									}


								}
								break;
							default:
								break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// かかる時間が長いので、先にアイコンをダウンロードしておく
				if (items != null) {
					downloadIcon(items);
				}
				return items;
			}
			@Override
			protected void onPostExecute(JSONArray items) {
				// An empty or failed result keeps the previous venue overlay on the map. The
				// progress dialog is dismissed in both branches.
				if (items == null || items.length() == 0) {
					Toast.makeText(AbcChizu.this,
						R.string.not_found_spots, Toast.LENGTH_SHORT).show();
				} else {
					mSpotItems = items;
					setVenuesOverlay();
				}
				mProgress.dismiss();

				// light up  する
				chizu.invalidate();
			}
		}

		/**
		 * Builds a marker for each element of the venue JSON array, index for index, so tap index
		 * i matches mItems element i.
		 */
		private class VenuesOverlay extends ItemizedOverlay<OverlayItem> {
			private JSONArray mItems;

			public VenuesOverlay(JSONArray items) {
				/**
				 *  defaultMarkerがnullだとcrashする問題の回避方法が不明。
				 *  とりあえず、白紙のデフォルトマーカーを設定
				 */
				super(getResources().getDrawable(R.drawable.none));
				mItems = items;
				// populate reads size and createItem, so it has to run after mItems is assigned.
				populate();
			}

			/**
			 * Appends one venue and repopulates so the new marker appears.
			 */
			public void addVenueInfo(JSONObject item) {
				mItems.put(item);
				populate();
			}

			@Override
			protected OverlayItem createItem(int i) {
				OverlayItem oi = null;
				try {
					JSONObject item = mItems.getJSONObject(i);
					JSONObject loc = item.getJSONObject("location");
					// Degrees become microdegrees, and the int cast truncates. For example,
					// 35.6812365 becomes 35681236.
					final int lat = (int)(loc.getDouble("lat") * 1E6);
					final int lng = (int)(loc.getDouble("lng") * 1E6);
					final String title = item.getString("name");
					final String[] keys = {
						"state",
						"city",
						"crossStreet",
						"address"
					};
					// Joins state, city, crossStreet and address with spaces, and optString gives
					// "" for missing keys. With only city "A" and address "B", the joined text is
					// "  A  B", which trim turns into "A  B".
					StringBuilder builder = new StringBuilder();
					for (String key : keys) {
						builder.append(" ").append(loc.optString(key));
					}
					oi = new OverlayItem(
						new GeoPoint(lat, lng),
						title,
						builder.toString().trim()
					);
					// The item is already built here, so a JSON error from this point on still
					// returns it with the default blank marker.
					JSONArray categories = item.getJSONArray("categories");
					Drawable image = null;
					if (categories.length() > 0) {
						for (int j = 0; j < categories.length(); j++) {
							JSONObject category = categories.getJSONObject(j);
							if (category.has("primary") && category.getBoolean("primary")) {
								String url = category.getString("icon");
								// loadImage is expected to find the icon that downloadIcon
								// fetched. A null result falls back to the blank drawable.
								image = mImageManager.loadImage(url);
								break;
							}
						}
					}
					if (image == null) {
						image = getResources().getDrawable(R.drawable.none);
					}
					// boundCenterBottom anchors the bottom centre of the resized icon on the
					// venue's point.
					oi.setMarker(boundCenterBottom(resizeIcon(image)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return oi;
			}
			@Override
			protected boolean onTap(int index) {
				try {
					OverlayItem overlayItem = getItem(index);
					chizu.getController().animateTo(overlayItem.getPoint());
					String venueId = mItems.getJSONObject(index).getString("id");
					Intent intent_venue = new Intent(AbcChizu.this, VenueDetail.class);
					intent_venue.putExtra("VENUE_ID", venueId);
					startActivity(intent_venue);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return true;
			}
			@Override
			public int size() {
				return mItems.length();
			}
		}

		/**
		 * Arms memo mode so the next map tap passes its point on through IconOverlay.
		 */
		public void menu_12(){
			mode_memo = true;
			Toast.makeText(this, getString(R.string.chizu_add02), Toast.LENGTH_LONG).show();
		}

		/**
		 * Sees every tap on the map. It records the point and, only while memo mode is armed,
		 * passes it on.
		 */
		public class IconOverlay extends Overlay {
		    GeoPoint mPoint;

		    IconOverlay(MapView mapView) {
		    }
		    @Override
		     public boolean onTap(GeoPoint point, MapView mapView) {
		        mPoint = point;
		        // The flag is cleared first, so only one tap is passed on per menu_12. The target
		        // is the parent activity when this screen is embedded, otherwise this activity,
		        // cast to AbcMap.
		        if(mode_memo == true){
		        	mode_memo = false;

		        	AbcMap b = (AbcMap) ((AbcChizu.this.getParent() == null) ? AbcChizu.this : AbcChizu.this.getParent());
		        	b.setLocation(point);
		        }
		        // Overlay's default onTap returns false, so the tap is not marked handled here.
		        return super.onTap(point, mapView);
		     }
	 }



}
