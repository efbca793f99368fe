/*
 * Hosts three settings screens, Setting1, Setting2 and Setting3, as tabs. Each tab has a
 * CustomTabContentView indicator built from a label and an icon. On creation it opens the tab
 * whose index is stored under "sttab-current", or the first tab when no index is stored.
 */
package net.allavan.angel;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

public class BrowserPreferencesPage extends TabActivity implements
		TabHost.OnTabChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
    	setContentView(R.layout.pretab);

		TabHost tabHost = getTabHost(); 
		tabHost.setOnTabChangedListener(this);
        Resources res = getResources(); 

        Intent intent;
        View indicator;
        
        // Each tab runs its settings activity as the tab content, under the tags setting1 to
        // setting3.
        intent = new Intent(this, Setting1.class);
        indicator = new CustomTabContentView(this, res.getString(R.string.setting_a00) , R.drawable.c_android);  
        tabHost.addTab(tabHost.newTabSpec("setting1")
                .setIndicator(indicator).setContent(intent));        

        intent = new Intent(this, Setting2.class);
        indicator = new CustomTabContentView(this, res.getString(R.string.pref_content_title3) , R.drawable.st_menu_user);  
        tabHost.addTab(tabHost.newTabSpec("setting2")
                .setIndicator(indicator).setContent(intent));
        
        intent = new Intent(this, Setting3.class);
        indicator = new CustomTabContentView(this, res.getString(R.string.pref_content_title4) , R.drawable.st_menu_pre);  
        tabHost.addTab(tabHost.newTabSpec("setting3")
                .setIndicator(indicator).setContent(intent));
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BrowserPreferencesPage.this);
        // The index is read here, but this class never writes it.
        int to = prefs.getInt("sttab-current", 0);
		tabHost.setCurrentTab(to); 
	}	
	/**
	 * Registered as the tab-change listener in onCreate, but it takes no action when the tab
	 * changes.
	 */
	@Override
	public void onTabChanged(String tabId) {
	}
	
}
