/*
 * Hosts two tabbed child activities, a map ("chizu") and a timeline ("timeline"), and finds the
 * user's place for them. abc_refresh asks for a fix from the best fine provider, and also from a
 * different coarse provider when there is one. Whichever listener fires first while gpsState is 1
 * moves the state to 2 and passes the fix to getLocation. getLocation reverse-geocodes on a
 * thread, fills the address fields and posts to geoHandler, which sets state 3 or 4. State 4 then
 * hands the position to the map tab. gpsState, the coordinates and the address strings are shared
 * by the listeners, the geocoding thread, the menu code and the calls into the tabs.
 */
package net.allavan.angel;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.util.List;
import java.util.Locale;

public class AbcMap extends TabActivity implements TabHost.OnTabChangeListener{

    private TabHost tabHost;
    
	private LocationManager mgr;
    
    /**
     * gpsState values: 0 means reset or no provider, 1 means waiting for a fix, 2 means a fix was
     * received and geocoding is under way, 3 means geocoding gave no full address, and 4 means the
     * address was resolved.
     */
    int gpsState = 0 ;

    /**
     * lat and lng are whole microdegrees (degrees times 1E6), while slatitude and slongitude hold
     * plain degrees for the geocoder.
     */
    private int lat = 0;
	private int lng = 0;

	private double slatitude = 0;
	private double slongitude = 0;

	/**
	 * The provider name is shown in brackets in the title. It is replaced by coarseProvider when
	 * the coarse listener wins.
	 */
	private String abc_best = "";
	private String coarseProvider = "";

	/**
	 * True only while a separate coarse listener is registered, so the cleanup code removes that
	 * listener only in that case.
	 */
	private boolean coarse_flg = false;
	
	/**
	 * These fields are written by the geocoding thread and read on the UI thread after geoHandler
	 * gets its message.
	 */
	private String abc_postalcode = "";
	private String abc_address = "";
	private String abc_country = "";
	private String abc_admin = "";
	private String abc_locality = "";
	
	/**
	 * Starts as a fixed string set in onCreate and becomes "admin+locality (provider)" once an
	 * address is resolved.
	 */
	private String mtitle_name = "";
	
	private OrochiDb dbHelper;
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Item ids 0, 1, 2, 3, 5, 11 and 12 are looked up again in onPrepareOptionsMenu and
        // onOptionsItemSelected, so all three methods must agree on them.
        menu.add(0, 11, 0, R.string.fslogin)
        	.setIcon(R.drawable.none);

        
        menu.add(0, 0, 0, R.string.abc_menu0)
        	.setIcon(R.drawable.abc_compose);
        menu.add(0, 1, 0, R.string.abc_menu1)
        	.setIcon(R.drawable.abc_mylocation);
        menu.add(0, 2, 0, R.string.abc_menu2)
        	.setIcon(R.drawable.abc_map);
        menu.add(0, 3, 0, R.string.abc_menu3)
        	.setIcon(R.drawable.abc_refresh);
        menu.add(0, 5, 0, R.string.abc_menu5)
        	.setIcon(R.drawable.abc_setting2);
        
    	menu.add(0, 12, 0, R.string.chizu_add01)
    	.setIcon(R.drawable.abc_mylocation);
    	
        return result;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(this);
  	  	final String notes = 
  	  			prefs.getString("accessToken", "");
        if (notes.length() > 0) {
            menu.findItem(11).setTitle(R.string.fslogout);
        } else {
            menu.findItem(11).setTitle(R.string.fslogin);
        }
    	
    	// Compose, my-location and item 12 all need a resolved address, so they are shown only in
    	// state 4.
    	if (gpsState == 4) {
        	menu.findItem(0).setVisible(true);
    		menu.findItem(1).setVisible(true);
        	menu.findItem(12).setVisible(true);
    	} else {
        	menu.findItem(0).setVisible(false);
    		menu.findItem(1).setVisible(false);
        	menu.findItem(12).setVisible(false);
    	}
    	
		int cur = tabHost.getCurrentTab();
		// On the timeline tab (index 1), every item is hidden whatever the location state.
		if (cur == 1) {
			menu.findItem(11).setVisible(false);
	    	menu.findItem(0).setVisible(false);
	    	menu.findItem(1).setVisible(false);
	    	menu.findItem(2).setVisible(false);
	    	menu.findItem(3).setVisible(false);
	    	menu.findItem(5).setVisible(false);
	    	menu.findItem(12).setVisible(false);			
		}
    	
    	return true;
    }
    
    public void setCC() {
		Activity activity =
	    	    getLocalActivityManager().getActivity("chizu");
		AbcChizu acm = (AbcChizu)activity;
		// The two parts are joined with no separator; for example, "A" and "B" give "AB".
		acm.setZZZ2(abc_admin+abc_locality);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == RESULT_OK) {
    		// 99 matches the request started by menu item 0. A successful post refreshes both the
    		// map and the timeline tabs.
    		if (requestCode == 99) {
	    		Activity activity =
	        	    getLocalActivityManager().getActivity("chizu");
				AbcChizu acm = (AbcChizu)activity;
				acm.setZZZ2(abc_admin+abc_locality);
				
	    		Activity activity2 =
	          		getLocalActivityManager().getActivity("timeline");
	    		AbcTimeLine acm2 = (AbcTimeLine)activity2;
	    		acm2.setDB();
	    		acm2.setNN();
			}
    	}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
        switch (item.getItemId()) {
            case 0:
                intent = new Intent(this, AbcTimePost.class);
                intent.putExtra("flg", 0);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                intent.putExtra("address", abc_admin+abc_locality);
                startActivityForResult(intent,99);
                return true;
            case 1:
        		Activity activity = getLocalActivityManager().getActivity("chizu");
        		AbcChizu acm = (AbcChizu)activity;
                acm.menu_1();
                return true;
            case 2:
        		Activity activity2 =
        	    	    getLocalActivityManager().getActivity("chizu");
        		AbcChizu acm2 = (AbcChizu)activity2;
        		acm2.menu_2();
                return true;
            case 3:
            	abc_refresh();
                return true;
            case 5:
            	intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
            	intent.addCategory(Intent.CATEGORY_DEFAULT); 
            	startActivity(intent);
            	return true;
            case 11:
                SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(this);
          	  	final String accessToken = 
          	  		prefs.getString("accessToken", "");
                if (accessToken.length() > 0) {
              	  	SharedPreferences.Editor editor = prefs.edit();
              	  	editor.putString("accessToken", "");
              	  	// After the token is cleared, the next menu preparation shows the login title.
              	  	// This case breaks out to the superclass call instead of returning.
              	  	editor.commit();
                } else {
            		Intent i = 
            			new Intent(AbcMap.this, FoursquareLogin.class);
              		startActivity(i);
              		this.finish();
                }
              	break;
            case 12:
        		Activity activity12 =
        	    	    getLocalActivityManager().getActivity("chizu");
        		AbcChizu acm12 = (AbcChizu)activity12;
        		acm12.menu_12();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
  	protected void onDestroy() {
    	super.onDestroy();
    	// Listeners are removed only in state 1, because every path that leaves state 1 has
    	// already removed them.
    	ImageCache.clearCache();
    	dbHelper.close();
    	if (gpsState == 1) {
        	mgr.removeUpdates(bounceLocationListener);
        	if (coarse_flg) mgr.removeUpdates(coarseLocationListener);
        	gpsState = 0;
        }
  	}

	/**
	 * Converts the point from microdegrees to degrees; for example, 35681236 becomes 35.681236.
	 */
	public void setLocation(GeoPoint geoPoint) {
		Location location = new Location("Angel Browser");
		double lat = geoPoint.getLatitudeE6() / 1E6;
		double lon = geoPoint.getLongitudeE6() / 1E6;
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Leaving state 1 makes both listeners ignore any later fixes, and onDestroy removes
		// them only in state 1, so they are removed here.
		if (gpsState == 1) {
			mgr.removeUpdates(bounceLocationListener);
			if (coarse_flg) mgr.removeUpdates(coarseLocationListener);
		}
		gpsState = 2;
		getLocation(location);
	}
	
	private void getLocation(Location location) {
		Location l = location;
		// The cast truncates toward zero, so values are kept to whole microdegrees.
		lat = (int)(l.getLatitude() * 1E6);
		lng = (int)(l.getLongitude() * 1E6);
		slatitude = l.getLatitude();
		slongitude = l.getLongitude();

		  // Geocoder can block on network access, so it runs off the UI thread and reports back
		  // only through geoHandler.
		  new Thread(new Runnable() {
		      public void run() {
			
			int abc_ok_flg = 0;
			Locale locale = Locale.getDefault();
			
			Geocoder gc = new Geocoder(AbcMap.this, locale);
			try {
				List<Address> addresses =
				    gc.getFromLocation(slatitude, slongitude, 5);
					// Up to five results are tried. The first one with country, admin area and
					// locality all non-null wins. Otherwise each later result overwrites the
					// fields, so the last result's values remain.
					for(Address address : addresses){
						abc_postalcode = address.getPostalCode();
						abc_country = address.getCountryName();
						abc_admin = address.getAdminArea();
						abc_locality = address.getLocality();
						int i = address.getMaxAddressLineIndex();
						abc_address = "";
						int j = 1;
						while( j <= i ){
							abc_address = abc_address + address.getAddressLine(j);
							j++;
						}
						if (abc_country != null && abc_admin != null && abc_locality != null) {
							abc_ok_flg = 1;
							mtitle_name =
								abc_admin + abc_locality + " (" + abc_best + ")";
							break;
					}
				}
			} catch (Exception e) {
			}
			// Nulls become "" so that later concatenations such as admin+locality never contain
			// the text "null".
			if (abc_postalcode == null) abc_postalcode = "";
			if (abc_address == null) abc_address = "";
			if (abc_country == null) abc_country = "";
			if (abc_admin == null) abc_admin = "";
			if (abc_locality == null) abc_locality = "";
			// what is 1 only when a complete address was found. A thrown exception leaves it at 0.
			geoHandler.sendEmptyMessage(abc_ok_flg);
		      }
		  }).start();
	}
		
	void abc_refresh() {

      	// Resets the state so the listeners accept the next fix. This is called from onCreate and
      	// from the refresh menu item.
      	gpsState = 0 ;
        coarse_flg = false;

        Criteria criteria = new Criteria();

        criteria.setAccuracy(
        		Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(
        		Criteria.POWER_LOW);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);

        abc_best = mgr.getBestProvider(criteria, true);

        // With no enabled provider, the state stays 0 and the previous title is put back.
        if (abc_best == null) {
	        Toast.makeText(this,
	        		getResources().getString(R.string.abc_ng_gps), Toast.LENGTH_LONG).show();
        	setTitle(mtitle_name);
        } 	else {
        	gpsState = 1;
        	setTitle("");
        	mgr.requestLocationUpdates(
            		abc_best, 1000L, 1.0f, bounceLocationListener);
            
            criteria.setAccuracy(
            		Criteria.ACCURACY_COARSE);
            coarseProvider = mgr.getBestProvider(criteria, true);
            // A second listener is added only when the coarse provider differs. Whichever fires
            // first wins, and the other is removed.
            if (!coarseProvider.equals(abc_best)) {
            	coarse_flg = true;
                mgr.requestLocationUpdates(
                		coarseProvider, 1000L, 1.0f, coarseLocationListener);
            }	
        }
        
	}
    
	public void move_one2(int la, int ln) {
		// The map tab is selected first so that it is the visible tab when it is told to move.
		tabHost.setCurrentTab(0);
		Activity activity = getLocalActivityManager().getActivity("chizu");
		AbcChizu acm = (AbcChizu)activity;
		acm.move_user2(la, ln);
	}

	public void move_one(int la, int ln) {
		tabHost.setCurrentTab(0);
		Activity activity = getLocalActivityManager().getActivity("chizu");
		AbcChizu acm = (AbcChizu)activity;
		acm.move_user(la, ln);
	}

    private Handler geoHandler = new Handler() {

    	public void handleMessage(final Message msg) {
    		
    		switch(msg.what) {
    			case 0:
    				// State 3 keeps the location-dependent menu items hidden.
    				gpsState = 3;
    				setTitle(mtitle_name);
            		Toast.makeText(AbcMap.this,
            				getResources().getString(R.string.abc_ng_gps3), Toast.LENGTH_LONG).show();
    				break;
    			case 1:
    				gpsState = 4;
    				setTitle(mtitle_name);
    				abc_user_start();
    				break;
    		}
    	}

    };

	public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
	    setContentView(R.layout.abcmap);
	    
	    dbHelper = new OrochiDb(this);
	    
	    tabHost = getTabHost();
	    
	    tabHost.setOnTabChangedListener(this);
	    
	    Resources res = getResources();

	    // abc-chizu
	    Intent chizu_i = new Intent(this, AbcChizu.class);
	    View childview1 = new CustomTabContentView(this, res.getString(R.string.abc_map1), R.drawable.abc_map);
	    tabHost.addTab(tabHost.newTabSpec("chizu").setIndicator(childview1).setContent(chizu_i));
	    // abc-timeline
	    Intent timeline_i = new Intent(this, AbcTimeLine.class);
	    View childview3 = new CustomTabContentView(this, res.getString(R.string.abc_map3), R.drawable.abc_compose3);
	    tabHost.addTab(tabHost.newTabSpec("timeline").setIndicator(childview3).setContent(timeline_i));
	    
		SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(this);
		// Both tabs are selected in turn so that both child activities exist before later
		// getActivity calls. The last call picks the visible tab.
		int abc_current = pre.getInt("abc-current", 0);
		if (abc_current == 0) {
			tabHost.setCurrentTab(1);
			tabHost.setCurrentTab(0);
		} else {
			tabHost.setCurrentTab(0);
			tabHost.setCurrentTab(1);
		}

	    mtitle_name = getResources().getString(R.string.abc_ng_gps2);

	    // mgr has to be set before abc_refresh, which uses it straight away.
	    mgr = (LocationManager)getSystemService(LOCATION_SERVICE);
	    
	    abc_refresh();
	    
	}

	private void abc_user_start() {
	    Activity activity = getLocalActivityManager().getActivity("chizu");
	    AbcChizu acm = (AbcChizu)activity;
	    acm.setZZZ(lat, lng, abc_address, abc_admin+abc_locality);
	    
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(this);
  	  	final String notes = 
  	  			prefs.getString("accessToken", "");
        if (notes.length() > 0) {
        	
    	    Activity activity2 = getLocalActivityManager().getActivity("chizu");
    	    AbcChizu acm2 = (AbcChizu)activity2;
    	    acm2.getFs(lat, lng);
		}

	}

  	LocationListener bounceLocationListener = new LocationListener() {
  	  @Override
  	  public void onLocationChanged(Location location) {

  	    // The state check makes sure only the first fix from either listener is processed; later
  	    // callbacks do nothing.
  	    if (gpsState == 1) {
          	gpsState = 2 ;
          	mgr.removeUpdates(bounceLocationListener);
          	if (coarse_flg) {
          		mgr.removeUpdates(coarseLocationListener);
          	}
          	getLocation(location);
  	    }
  	    
  	  }

  	  @Override
  	  public void onProviderDisabled(String provider) {
  	  }

  	  @Override
  	  public void onProviderEnabled(String provider) {
  	  }

  	  @Override
  	  public void onStatusChanged(String provider, int status, Bundle extras) {
  	  }
  	};
  	
  	LocationListener coarseLocationListener = new LocationListener() {
  	  @Override
  	  public void onLocationChanged(Location location) {
  		  
  		if (gpsState == 1) {
  			gpsState = 2 ;
  		  	mgr.removeUpdates(bounceLocationListener);
  		  	mgr.removeUpdates(coarseLocationListener);
  		  	// The title then names the coarse provider instead of the fine one.
  		  	abc_best = coarseProvider;
  		  	getLocation(location);
  		}
  		  
  	  }

  	  @Override
  	  public void onProviderDisabled(String provider) {
  	  }

  	  @Override
  	  public void onProviderEnabled(String provider) {
  	  }

  	  @Override
  	  public void onStatusChanged(String provider, int status, Bundle extras) {
  	  }
  	};
  	
    @Override
	public void onTabChanged(String tabId) {
    	Activity activity = getLocalActivityManager().getActivity(tabId);
    	if (activity != null) {
    		// The newly shown child gets a focus callback, and the menu is rebuilt so that the
    		// tab-dependent visibility is applied again.
    		activity.onWindowFocusChanged(true);
    	}
    	invalidateOptionsMenu();
    }
    
}
