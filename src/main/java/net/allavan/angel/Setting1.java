/*
 * Shows the app's saved settings in a form and saves them back. onCreate reads each value from the
 * default SharedPreferences into fields, then binds spinners, check boxes, edit texts and a seek
 * bar to those values. Spinner listeners copy the chosen position into an int field and show or
 * hide dependent rows or buttons. onPause reads those fields and the widgets' current state and
 * commits them under the same keys, so it needs the widgets onCreate bound. onResume only resets
 * one unrelated key.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

public class Setting1 extends Activity {

	/**
	 * Keys shared by the reads in onCreate and the writes in onPause; other keys ("HOME_SET",
	 * "SENGINE", "PINSEEK" and so on) are written as literals in both places and must be kept
	 * matching by hand.
	 */
	private static final String	PREF_HOME		= "Home";
	private static final String PREF_MYUA		= "MYUA";
	private static final String PREF_UA			= "UA";
	private static final String PREF_MYU2		= "MYU2";
	private static final String PREF_FLGI		= "FLGI";
	private static final String PREF_FLGENC		= "FLGENC";
	private static final String PREF_FLGN		= "FLGN";
	private static final String PREF_FLGC		= "FLGC";
	private static final String PREF_FLGO		= "FLGO";
	private static final String PREF_ZOOM		= "ZOOM";
	private static final String PREF_TS			= "TS";
	private static final String PREF_FLG5		= "FLG5";
	private static final String PREF_SET_OVERVIEW        = "SET_OVERVIEW";
	/**
	 * Saved values live under this exact string, so changing it would drop what users already
	 * stored.
	 */
	private static final String PREF_SET_OSCROLL        = "SET_OSCROOL";
	private static final String PREF_SET_KEEPS        = "SET_KEEPS";
	private static final String PREF_SET_GPUS        = "SET_GPUS";
	private static final String PREF_SHOW_TAB        = "SHOW_TAB";
	private static final String PREF_SHOW_TITLEBAR        = "SHOW_TITLEBAR";
	private static final String PREF_SHOW_STBAR        = "SHOW_STBAR";
	
	/**
	 * Bound in onCreate; onPause reads the edit texts, check boxes and seek bar directly, so they
	 * must exist before any pause.
	 */
	private Spinner select_home;
	private Spinner select_twitter;
	private Spinner select_js;
	private Spinner select_search;
	private Spinner select_encoding;
	private Spinner select_browser;
	private Spinner select_txt;
	private Spinner select_zoom;
	private Spinner select_start;
	private CheckBox oth_checkBox;
	private CheckBox cus_checkbox;
	private CheckBox overview_checkbox;
	private CheckBox webgmen_checkbox;
	private CheckBox rotate_checkbox;
	private CheckBox tapbtn_checkbox;
	private CheckBox keeps_checkbox;
	private CheckBox oscroll_checkbox;
	private CheckBox gpu_suppo;
	
    private CheckBox show_tab_checkbox;
    private CheckBox show_titlebar_checkbox;
    private CheckBox show_stbar_checkbox;

	/**
	 * These starting values are overwritten from preferences in onCreate before any widget reads
	 * them.
	 */
	private boolean oth_flg = false;
	private boolean cus_flg = true;
	private boolean overview_flg;
	private boolean webgmen_flg;
	private boolean rotate_flg;
	private boolean tapbtn_flg;
	private boolean keeps_flg;
	private boolean oscroll_flg;
	private boolean gpu_suppo_flg;
	private boolean show_tab;
	private boolean show_titlebar;
	private boolean show_stbar;
	private EditText edit_home;
	private EditText ua_input;

	private String home;
	private String myua2;
	private String myua;
	/**
	 * Each tmp_ int is a spinner position, the index of the item in the order it was added, and
	 * that index is what gets stored, so reordering adapter items changes the meaning of saved
	 * values.
	 */
	private int tmp_ua;
	private int tmp_enc;
	private int tmp_eng;
	private int tmp_ts;
	private int tmp_zoom;
	private int home_set = 1;
	private int start_set = 0;
	private int js_set = 0;
	private int twitter_set = 1;
	private SeekBar seekBar;
	private LinearLayout ll_sb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content,
		// otherwise it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		home = prefs.getString(PREF_HOME, "http://");
		home_set = prefs.getInt("HOME_SET", 1);
		twitter_set = prefs.getInt("TWITTER_SET", 1);
		start_set = prefs.getInt("START_SET", 0);
		js_set = prefs.getInt("JS_SET", 0);
		tmp_ua = prefs.getInt(PREF_UA, 4);
		myua = prefs.getString(PREF_MYUA, "NA");
		myua2 = prefs.getString(PREF_MYU2, "");
		// Only the default depends on language: index 3 when the app_lng resource is "JA", index 1
		// otherwise; a stored value is used as is.
		if (getResources().getString(R.string.app_lng).equals("JA")) {
			tmp_enc = prefs.getInt(PREF_FLGENC, 3);
		} else {
			tmp_enc = prefs.getInt(PREF_FLGENC, 1);
		}
		tmp_eng = prefs.getInt("SENGINE", 0);
		oth_flg = prefs.getBoolean(PREF_FLGI, false);
		tmp_ts = prefs.getInt(PREF_TS, 2);
		tmp_zoom = prefs.getInt(PREF_ZOOM, 1);
		tapbtn_flg = prefs.getBoolean(PREF_FLG5, true);
		cus_flg = prefs.getBoolean(PREF_FLGC, true);
		webgmen_flg = prefs.getBoolean(PREF_FLGN, false);
		overview_flg = prefs.getBoolean(PREF_SET_OVERVIEW, true);
		rotate_flg = prefs.getBoolean(PREF_FLGO, false);
		keeps_flg = prefs.getBoolean(PREF_SET_KEEPS, false);
		oscroll_flg = prefs.getBoolean(PREF_SET_OSCROLL, false);
		// GPU support defaults to off on SO-02E devices
		boolean tmp_gpu_emu = true;
        if (Build.DEVICE.equals("SO-02E") || Build.MODEL.equals("SO-02E")) tmp_gpu_emu = false ;
		// The device check only picks the default, so any stored GPU value takes precedence on
		// every device.
		gpu_suppo_flg = prefs.getBoolean(PREF_SET_GPUS, tmp_gpu_emu);
		show_tab = prefs.getBoolean(PREF_SHOW_TAB, true);
        show_titlebar = prefs.getBoolean(PREF_SHOW_TITLEBAR, true);
        show_stbar = prefs.getBoolean(PREF_SHOW_STBAR, true);
		   
		// Home page
		edit_home = (EditText) findViewById(R.id.home_edit);
		edit_home.setText(home);
		edit_home.requestFocus();
		if (edit_home.length() == 7)
			edit_home.setSelection(7);
		
		// Visible only while the home spinner is at position 2, the third item added below.
		final TableRow homeRow =(TableRow) findViewById(R.id.home_row1);
		
		select_home = (Spinner) findViewById(R.id.home_select);
		ArrayAdapter<SpinnerItem> homeAdapter = new ArrayAdapter<SpinnerItem>(this,
				android.R.layout.simple_spinner_item);

		homeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		homeAdapter.add(new SpinnerItem(getResources().getString(R.string.setting_home_x1)));
		homeAdapter.add(new SpinnerItem(getResources().getString(R.string.setting_home_x2)));
		homeAdapter.add(new SpinnerItem(getResources().getString(R.string.setting_home_x3)));
		homeAdapter.add(new SpinnerItem(getResources().getString(R.string.setting_home_x5)));
		// The listener is attached before the adapter and selection, so the initial selection
		// reported by the spinner also sets the row's starting visibility.
		select_home.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				home_set = position;
				if(home_set  == 2){
					homeRow.setVisibility(View.VISIBLE);
				} else {
					homeRow.setVisibility(View.GONE);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		select_home.setAdapter(homeAdapter);
		// Selects the stored index, default 1; position 2 shows homeRow, every other position
		// hides it.
		select_home.setSelection(home_set);
		
		select_twitter = (Spinner) findViewById(R.id.twitter_select);
		ArrayAdapter<SpinnerItem> twitterAdapter = new ArrayAdapter<SpinnerItem>(this,
				android.R.layout.simple_spinner_item);

		twitterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		twitterAdapter.add(new SpinnerItem(getResources().getString(R.string.twitter_str7)));
		twitterAdapter.add(new SpinnerItem(getResources().getString(R.string.twitter_str8)));
		twitterAdapter.add(new SpinnerItem(getResources().getString(R.string.twitter_str9)));
	
		select_twitter.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override 
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the position is kept; it is written as "TWITTER_SET" in onPause.
				twitter_set = position;
			}
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		select_twitter.setAdapter(twitterAdapter);
		select_twitter.setSelection(twitter_set);
		
		Button st_cus_bt = (Button) findViewById(R.id.button_st_cus);		
		// Opens OthBrowser6 as a separate screen; nothing is passed to it and no result is read
		// back.
		st_cus_bt.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {

    			Intent intent = new Intent(Setting1.this, OthBrowser6.class);
    			startActivity(intent);
        	
        	}
        });
		
		
		// Declared final so the JS spinner listener below can toggle it.
		final Button button_js_cus = (Button) findViewById(R.id.button_js_cus);		
		button_js_cus.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {

    			Intent intent = new Intent(Setting1.this, OthBrowser7.class);
    			startActivity(intent);
        	
        	}
        });
		// Visibility is set here straight from the stored value as well as in the listener, so the
		// button matches js_set before the spinner reports any selection.
		if (js_set == 2){
			button_js_cus.setVisibility(View.VISIBLE);
		} else {
			button_js_cus.setVisibility(View.GONE);
		}
		
		
		select_js = (Spinner) findViewById(R.id.js_select);
		ArrayAdapter<SpinnerItem> jsAdapter = new ArrayAdapter<SpinnerItem>(this,
				android.R.layout.simple_spinner_item);

		jsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		jsAdapter.add(new SpinnerItem(getResources().getString(R.string.js_st_ct1)));
		jsAdapter.add(new SpinnerItem(getResources().getString(R.string.js_st_ct2)));
		jsAdapter.add(new SpinnerItem(getResources().getString(R.string.js_st_ct3)));
	
		select_js.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override 
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 2 (the third item, js_st_ct3) is the only one that shows the customise
				// button.
				js_set = position;
				if(js_set  == 2){
					button_js_cus.setVisibility(View.VISIBLE);
				} else {
					button_js_cus.setVisibility(View.GONE);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		select_js.setAdapter(jsAdapter);
		select_js.setSelection(js_set);
		
		
		
		// Shown only when the start spinner is at position 3, its fourth and last item.
		final TableRow h_row4 = (TableRow) findViewById(R.id.home_row4);
		
		 if(start_set == 3){
	 			h_row4.setVisibility(View.VISIBLE);
	 		} else {
	 			h_row4.setVisibility(View.GONE);
	 		}
		
		select_start = (Spinner) findViewById(R.id.ini_page);
		ArrayAdapter<SpinnerItem> startAdapter = new ArrayAdapter<SpinnerItem>(this,
				android.R.layout.simple_spinner_item);

		startAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		startAdapter.add(new SpinnerItem(getResources().getString(R.string.home_lng)));
		startAdapter.add(new SpinnerItem(getResources().getString(R.string.setting_c14)));
		startAdapter.add(new SpinnerItem(getResources().getString(R.string.tab_meg2)));
		startAdapter.add(new SpinnerItem(getResources().getString(R.string.setting_now02)));
		
		select_start.setOnItemSelectedListener(new OnItemSelectedListener() {

	 		public void onItemSelected(AdapterView<?> parent, View view,
	 					int position, long id) {
	 				start_set = position;
	 				if(start_set == 3){
	 					h_row4.setVisibility(View.VISIBLE);
	 				} else {
	 					h_row4.setVisibility(View.GONE);
	 				}
	 		}

	 		public void onNothingSelected(AdapterView<?> parent) {

	 		}
	 		});
		
		select_start.setAdapter(startAdapter);
		select_start.setSelection(start_set);

		
		//Input UA 
		if (myua2.equals("")) {myua2 = myua;}

		ua_input = (EditText) findViewById(R.id.ua_input);
		ua_input.setText(myua2);
		// Puts the cursor at the start so the beginning of a long string is visible.
		ua_input.setSelection(0);
		// t_row1 depends on both the position and the language, t_row2 only on the position; both
		// are hidden or shown by the listener below.
		final TableRow t_row2 = (TableRow) findViewById(R.id.t_row2);
		final TableRow t_row1 = (TableRow) findViewById(R.id.t_row1);
		 
		select_browser = (Spinner) findViewById(R.id.browser_select);
		ArrayAdapter<SpinnerItem> browserAdapter = new ArrayAdapter<SpinnerItem>(this,
				android.R.layout.simple_spinner_item);

	 		browserAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	 		browserAdapter.add(new SpinnerItem(getResources().getString(R.string.galap24)));
	 		browserAdapter.add(new SpinnerItem(getResources().getString(R.string.galap25)));
	 		browserAdapter.add(new SpinnerItem(getResources().getString(R.string.galap26)));
	 		browserAdapter.add(new SpinnerItem(getResources().getString(R.string.galap27)));
	 		browserAdapter.add(new SpinnerItem(getResources().getString(R.string.galap28)));
	 		browserAdapter.add(new SpinnerItem(getResources().getString(R.string.galapad)));
	 		browserAdapter.add(new SpinnerItem(getResources().getString(R.string.galap29)));
	 		browserAdapter.add(new SpinnerItem(getResources().getString(R.string.galap30)));
	 		
	 		select_browser.setOnItemSelectedListener(new OnItemSelectedListener() {
	
	 		public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// For example with app_lng "JA", position 1 shows t_row1 and hides t_row2, while
				// position 7, the last of the eight items, hides t_row1 and shows t_row2; any
				// other language never shows t_row1.
				tmp_ua = position;
				
				if (tmp_ua < 3 && getResources().getString(R.string.app_lng).equals("JA")) {
		 			t_row1.setVisibility(View.VISIBLE);
		 		} else {
		 			t_row1.setVisibility(View.GONE);
		 		}
				
	 			if (tmp_ua == 7) {
		 			t_row2.setVisibility(View.VISIBLE);
		 		} else {
		 			t_row2.setVisibility(View.GONE);
		 		}
		 		}
	
		 		public void onNothingSelected(AdapterView<?> parent) {
	
				}
			});
	
		select_browser.setAdapter(browserAdapter);
		// Stored default is 4, the fifth item, which hides both rows.
		select_browser.setSelection(tmp_ua);

		oth_checkBox = (CheckBox) findViewById(R.id.oth_checkbox);
		oth_checkBox.setChecked(oth_flg);
		
		
		
		// Search engine
		select_search = (Spinner) findViewById(R.id.seach_engine);
		ArrayAdapter<SpinnerItem> searchAdapter = new ArrayAdapter<SpinnerItem>(
				this, android.R.layout.simple_spinner_item);

		searchAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Positions 0, 1 and 2 are stored as "SENGINE" in this order.
		searchAdapter.add(new SpinnerItem("Google"));
		searchAdapter.add(new SpinnerItem("Yahoo!"));
		searchAdapter.add(new SpinnerItem("Bing"));

		select_search.setAdapter(searchAdapter);
		// The selection is set before the listener is attached; the field already holds the same
		// index, so no value is lost either way.
		select_search.setSelection(tmp_eng);

		select_search.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				tmp_eng = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Text encoding
		select_encoding = (Spinner) findViewById(R.id.txt_encoding);
		ArrayAdapter<SpinnerItem> encodingAdapter = new ArrayAdapter<SpinnerItem>(
				this, android.R.layout.simple_spinner_item);

		encodingAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		encodingAdapter.add(new SpinnerItem(getResources().getString(R.string.setting_enc1)));
		encodingAdapter.add(new SpinnerItem(getResources().getString(R.string.setting_enc2)));
		encodingAdapter.add(new SpinnerItem(getResources().getString(R.string.setting_enc3)));
		encodingAdapter.add(new SpinnerItem(getResources().getString(R.string.setting_enc4)));
		encodingAdapter.add(new SpinnerItem(getResources().getString(R.string.setting_enc5)));

		select_encoding.setAdapter(encodingAdapter);
		// Five items, positions 0 to 4; the default from onCreate is 3 for "JA" and 1 otherwise.
		select_encoding.setSelection(tmp_enc);

		select_encoding.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				tmp_enc = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Text size
		select_txt = (Spinner) findViewById(R.id.txt_select);
		ArrayAdapter<SpinnerItem> txtAdapter = new ArrayAdapter<SpinnerItem>(
				this, android.R.layout.simple_spinner_item);

		txtAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		txtAdapter.add(new SpinnerItem(getResources().getString(R.string.galap31)));
		txtAdapter.add(new SpinnerItem(getResources().getString(R.string.galap32)));
		txtAdapter.add(new SpinnerItem(getResources().getString(R.string.galap33)));
		txtAdapter.add(new SpinnerItem(getResources().getString(R.string.galap34)));
		txtAdapter.add(new SpinnerItem(getResources().getString(R.string.galap35)));

		select_txt.setAdapter(txtAdapter);
		// Default index 2 is the third of five sizes.
		select_txt.setSelection(tmp_ts);

		select_txt.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				tmp_ts = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Zoom mode
		select_zoom = (Spinner) findViewById(R.id.zoom_select);
		ArrayAdapter<SpinnerItem> zoomAdapter = new ArrayAdapter<SpinnerItem>(
				this, android.R.layout.simple_spinner_item);

		zoomAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		zoomAdapter.add(new SpinnerItem(getResources().getString(R.string.zoom_choices1)));
		zoomAdapter.add(new SpinnerItem(getResources().getString(R.string.zoom_choices2)));
		zoomAdapter.add(new SpinnerItem(getResources().getString(R.string.zoom_choices3)));

		select_zoom.setAdapter(zoomAdapter);
		// Default index 1 is the second of three zoom choices.
		select_zoom.setSelection(tmp_zoom);

		select_zoom.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				tmp_zoom = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		TextView tmp_tv = (TextView) findViewById(R.id.zoom_txtv);

			// Both the spinner and its label are made visible without any condition.
			select_zoom.setVisibility(View.VISIBLE);
			tmp_tv.setVisibility(View.VISIBLE);

		// Tap button and its seek bar
		ll_sb = (LinearLayout) findViewById(R.id.ll_seek);
		// The seek bar row starts hidden when the tap button is off; the check box listener below
		// toggles it afterwards.
		if (!tapbtn_flg) {ll_sb.setVisibility(View.GONE);}

		seekBar = (SeekBar) findViewById(R.id.pinseek);
		// The range is 0 to 50, and the default 50 equals the maximum.
		seekBar.setMax(50);
		int prog_int = prefs.getInt("PINSEEK", 50);
		seekBar.setProgress(prog_int);

		tapbtn_checkbox = (CheckBox) findViewById(R.id.tapbtn_checkbox);
		
		// setChecked runs before the listener is attached, so it fires nothing; the starting
		// visibility of ll_sb comes from the check above.
		tapbtn_checkbox.setChecked(tapbtn_flg);
		tapbtn_checkbox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							ll_sb.setVisibility(View.VISIBLE);
						} else {
							ll_sb.setVisibility(View.GONE);
						}
					}
				});

		cus_checkbox = (CheckBox) findViewById(R.id.cus_checkbox);
		cus_checkbox.setChecked(cus_flg);

		overview_checkbox = (CheckBox) findViewById(R.id.overview_checkbox);
		overview_checkbox.setChecked(overview_flg);

		webgmen_checkbox = (CheckBox) findViewById(R.id.webgmen_checkbox);
	
		// The listener is attached before setChecked so a stored true hides the overview check box
		// straight away; setChecked(false) on an unchecked box changes nothing and fires nothing,
		// so the box keeps its layout visibility.
		webgmen_checkbox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							overview_checkbox.setVisibility(View.GONE);
						} else {
							overview_checkbox.setVisibility(View.VISIBLE);
						}
					}
				});
		
		// A hidden overview check box is still saved in onPause with whatever checked state it
		// holds.
		webgmen_checkbox.setChecked(webgmen_flg);
		
		rotate_checkbox = (CheckBox) findViewById(R.id.rotate_checkbox);
		rotate_checkbox.setChecked(rotate_flg);
		
		keeps_checkbox = (CheckBox) findViewById(R.id.keeps_checkbox);
		keeps_checkbox.setChecked(keeps_flg);
        
		oscroll_checkbox = (CheckBox) findViewById(R.id.oscroll_checkbox);
		oscroll_checkbox.setChecked(oscroll_flg);
        
		gpu_suppo = (CheckBox) findViewById(R.id.gpu_suppo);
		gpu_suppo.setChecked(gpu_suppo_flg);
        
		show_tab_checkbox = (CheckBox) findViewById(R.id.show_tab);
		show_tab_checkbox.setChecked(show_tab);

		show_titlebar_checkbox = (CheckBox) findViewById(R.id.show_titlebar);
		show_titlebar_checkbox.setChecked(show_titlebar);
		
		show_stbar_checkbox = (CheckBox) findViewById(R.id.show_stbar);
		show_stbar_checkbox.setChecked(show_stbar);

	}

	
	/**
	 * ArrayAdapter with simple_spinner_item shows each item's toString(), so name is the label the
	 * user sees.
	 */
	private class SpinnerItem {
		String name;

		SpinnerItem(String nm) {
			name = nm;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Writes 0 to "sttab-current" each time this screen comes to the foreground, before the user
	 * can change anything.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences rprefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor reditor = rprefs.edit();
		reditor.putInt("sttab-current", 0);
		// commit writes synchronously on the calling thread, so the value is stored before
		// onResume returns.
		reditor.commit();
	}

	/**
	 * Runs every time the screen leaves the foreground, so settings are saved without any explicit
	 * save button.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		home = edit_home.getText().toString();
		if (home.length() < 8)
			home = "http://";

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_HOME, home);
		editor.putInt("HOME_SET", home_set);
		editor.putInt("TWITTER_SET", twitter_set);
		editor.putInt("START_SET", start_set);
		editor.putInt("JS_SET", js_set);
		// Spinner values come from the fields the listeners update, not from reading the spinners
		// here.
		editor.putInt(PREF_UA, tmp_ua);
		editor.putString(PREF_MYU2, ua_input.getText().toString());
		// Check box states are read from the widgets, so the flag fields loaded in onCreate only
		// seed the initial checks and are not saved.
		editor.putBoolean(PREF_FLGI, oth_checkBox.isChecked());
		editor.putInt(PREF_FLGENC, tmp_enc);
		editor.putInt("SENGINE", tmp_eng);
		editor.putInt(PREF_TS, tmp_ts);
		editor.putInt(PREF_ZOOM, tmp_zoom);
		// Stores the seek bar position, 0 to 50, whether or not its row is visible.
		editor.putInt("PINSEEK", seekBar.getProgress());
		editor.putBoolean(PREF_FLG5, tapbtn_checkbox.isChecked());
		editor.putBoolean(PREF_FLGC, cus_checkbox.isChecked());
		editor.putBoolean(PREF_FLGN, webgmen_checkbox.isChecked());
		editor.putBoolean(PREF_SET_OVERVIEW, overview_checkbox.isChecked());
		editor.putBoolean(PREF_FLGO, rotate_checkbox.isChecked());
		editor.putBoolean(PREF_SET_KEEPS, keeps_checkbox.isChecked());
		editor.putBoolean(PREF_SET_OSCROLL, oscroll_checkbox.isChecked());
		editor.putBoolean(PREF_SET_GPUS, gpu_suppo.isChecked());
        
		editor.putBoolean(PREF_SHOW_TAB, show_tab_checkbox.isChecked());
		editor.putBoolean(PREF_SHOW_TITLEBAR, show_titlebar_checkbox.isChecked());
		editor.putBoolean(PREF_SHOW_STBAR, show_stbar_checkbox.isChecked());
		// All values go in one commit, so the keys above are written together once the editor is
		// committed.
		editor.commit();

	}

}
