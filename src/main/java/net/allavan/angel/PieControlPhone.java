/*
 * Drives a pie-shaped quick menu of up to seven buttons, each showing the icon for an action
 * number stored in the preferences PPMENU0 to PPMENU6. populateMenu creates all seven items; each
 * later onOpen rereads the preferences, refreshes the icons, and adds or removes the last four
 * items according to the QC_LV2 preference. A click is matched to its item by view identity, and
 * the stored action number goes to the hosting Angel activity through ppmenu. The defaults 23, 1,
 * 24, 5, 6, 12 and 14 are written in the fields, in onOpen and in populateMenu, and must match in
 * all three.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import net.allavan.angel.view.PieItem;

public class PieControlPhone extends PieControlBase implements View.OnClickListener {
	private Angel activity;
	private PieItem mOptions1;
	private PieItem mOptions2;
	private PieItem mOptions3;
    private PieItem mOptions4;
    private PieItem mOptions5;
    private PieItem mOptions6;
    private PieItem mOptions7;
	/**
	 * Action numbers for the seven buttons in order, kept so onClick reports what each button held
	 * when the menu was last read from preferences.
	 */
	private int buttonChoice0 = 23;
	private int buttonChoice1 = 1;
	private int buttonChoice2 = 24;
	private int buttonChoice3 = 5;
	private int buttonChoice4 = 6;
	private int buttonChoice5 = 12;
	private int buttonChoice6 = 14;
	/**
	 * Mirrors QC_LV2; true keeps the four extra items in the pie.
	 */
	private boolean lv2_flg = true;


	/**
	 * Maps an action number to an icon resource. Numbers 1 to 67 each have their own drawable; any
	 * other value, including 0 and negatives, falls to the web icon, so an unknown stored number
	 * still shows something. For example, the default first button, 23, shows R.drawable.up.
	 */
	@Override
	protected int iconOf(int choice) {
		int icon = R.drawable.web;
		switch (choice) {
		default:
			icon = R.drawable.web;
			break;
		case 1:
			icon = R.drawable.ic_menu_today;
			break;
		case 2:
			icon = R.drawable.back;
			break;
		case 3:
			icon = R.drawable.forward;
			break;
		case 4:
			icon = R.drawable.abc_refresh;
			break;
		case 5:
			icon = R.drawable.ic_menu_home;
			break;
		case 6:
			icon = R.drawable.menu_book;
			break;
		case 7:
			icon = R.drawable.g_memo;
			break;
		case 8:
			icon = R.drawable.arg2;
			break;
		case 9:
			icon = R.drawable.add_book;
			break;
		case 10:
			icon = R.drawable.ic_menu_camera;
			break;
		case 11:
			icon = R.drawable.tag3;
			break;
		case 12:
			icon = R.drawable.ic_menu_share;
			break;
		case 13:
			icon = R.drawable.hatebu;
			break;
		case 14:
			icon = R.drawable.abc_setting;
			break;
		case 15:
			icon = R.drawable.ic_menu_agenda;
			break;
		case 16:
			icon = R.drawable.ic_local;
			break;
		case 17: // アプリ起動
			icon = R.drawable.app_lcher;
			break;
		case 18: //ウィザード
			icon = R.drawable.wizard;
			break;
		case 19:
			icon = R.drawable.c_zoomup;
			break;
		case 20:
			icon = R.drawable.c_zoomdown;
			break;
		case 21:
			icon = R.drawable.arrow_up;
			break;
		case 22:
			icon = R.drawable.arrow_down;
			break;
		case 23:
			icon = R.drawable.up;
			break;
		case 24:
			icon = R.drawable.down;
			break;
		case 25:
			icon = android.R.drawable.ic_media_next;
			break;
		case 26:
			icon = android.R.drawable.ic_media_previous;
			break;
		case 27:
			icon = android.R.drawable.arrow_up_float;
			break;
		case 28:
			icon = android.R.drawable.arrow_down_float;
			break;
		case 29:
			icon = R.drawable.left_k;
			break;
		case 30:
			icon = R.drawable.right_k;
			break;
		case 31:
			icon = R.drawable.ic_menu_enter;
			break;
		case 32:
			icon = R.drawable.ic_menu_more;
			break;
		case 33:
			icon = R.drawable.monitor;
			break;
		case 34:
			icon = R.drawable.ic_menu_edit;
			break;
		case 35:
			icon = R.drawable.cursor2;
			break;
		case 36:
			icon = android.R.drawable.alert_dark_frame;
			break;
		case 37:
			icon = R.drawable.ic_menu_sort_alphabetically;
			break;
		case 38:
			icon = R.drawable.cm_download_history;
			break;
		case 39:
			icon = R.drawable.tab_history;
			break;
		case 40:
			icon = R.drawable.cus_find;
			break;
		case 41:
			icon = android.R.drawable.ic_menu_help;
			break;
		case 42:
			icon = R.drawable.cus_exit;
			break;
		case 43:
			icon = R.drawable.cs_quit;
			break;
		case 44:
			icon = android.R.drawable.ic_menu_always_landscape_portrait;
			break;
		case 45:
			icon = R.drawable.smenu;
			break;
		case 46:
			icon = R.drawable.gesture2;
			break;
		case 47:
			icon = android.R.drawable.ic_search_category_default;
			break;
		case 48:
			icon = R.drawable.qr;
			break;
		case 49:
			icon = R.drawable.showtab;
			break;
		case 50:
			icon = android.R.drawable.ic_menu_view;
			break;
		case 51:
			icon = R.drawable.ic_menu_end_conversation;
			break;
		case 52:
			icon = R.drawable.qtab;
			break;
		case 53: //ページ内全検索
			icon = R.drawable.world;
			break;
		case 54: //暗転
			icon = R.drawable.bri;
			break;
		case 55:
			icon = R.drawable.plugins;
			break;
		case 56: //新規タブ
			icon = R.drawable.qc_newtab;
			break;
		case 57: //タブ複製
			icon = R.drawable.rep_tab;
			break;
		case 58: //画像OnOff
			icon = R.drawable.qc_imgonoff;
			break;
		case 59: //JS OnOffミニ
			icon = R.drawable.qc_onoff;
			break;
		case 60:
			icon = R.drawable.world2;
			break;
		case 61:
			icon = R.drawable.animation;
			break;
		case 62:
			icon = R.drawable.black_list;
			break;
		case 63:
			icon = R.drawable.txt_copy;
			break;
		case 64:
			icon = R.drawable.sw;
			break;
		case 65:
			icon = R.drawable.rss;
			break;
		case 66:
			icon = R.drawable.allrss2;
			break;
		case 67:
			icon = R.drawable.allref;
			break;
		}
		return icon;
	}

	public PieControlPhone(Activity activity) {
		super(activity);
		// The cast requires the host to be an Angel activity; any other Activity throws
		// ClassCastException here.
		this.activity = (Angel) activity;
	}

	@Override
	public boolean onOpen() {
		try {
			// Preferences may have changed since the items were built, so every opening reloads
			// all seven choices and swaps icons on existing items instead of recreating them.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
			buttonChoice0 = prefs.getInt("PPMENU0", 23);
			buttonChoice1 = prefs.getInt("PPMENU1", 1);
			buttonChoice2 = prefs.getInt("PPMENU2", 24);
			buttonChoice3 = prefs.getInt("PPMENU3", 5);
			buttonChoice4 = prefs.getInt("PPMENU4", 6);
			buttonChoice5 = prefs.getInt("PPMENU5", 12);
			buttonChoice6 = prefs.getInt("PPMENU6", 14);
			lv2_flg = prefs.getBoolean("QC_LV2", true);
			// The first three items are never removed here, so only their icons at slots 0 to 2
			// are updated.
			mPie.setView(0, iconOf(buttonChoice0));
			mPie.setView(1, iconOf(buttonChoice1));
			mPie.setView(2, iconOf(buttonChoice2));
			
			if (lv2_flg == true) {
				boolean lv2Added = false;

				// An existing extra item keeps its object and gets a new icon at slots 3 to 6; one
				// cleared by an earlier opening with QC_LV2 off is rebuilt with makeItem and
				// appended.
				if (mOptions4 != null) {
					mPie.setView(3, iconOf(buttonChoice3));
				} else {
					mOptions4 = makeItem(iconOf(buttonChoice3), 2);
				    mPie.addItem(mOptions4);
				    lv2Added = true;
				}
				if (mOptions5 != null) {	
					mPie.setView(4, iconOf(buttonChoice4));
				} else {
					mOptions5 = makeItem(iconOf(buttonChoice4), 2);
					mPie.addItem(mOptions5);
					lv2Added = true;
				}
				if (mOptions6 != null) {
					mPie.setView(5, iconOf(buttonChoice5));
				} else {
					mOptions6 = makeItem(iconOf(buttonChoice5), 2);
					mPie.addItem(mOptions6);
					lv2Added = true;
				}
				if (mOptions7 != null) {
					mPie.setView(6, iconOf(buttonChoice6));
				} else {
				    mOptions7 = makeItem(iconOf(buttonChoice6), 2);
				    mPie.addItem(mOptions7);
				    lv2Added = true;
				} 
				// The listener is attached only when an item was newly built, since existing items
				// had it set when they were created.
				if (lv2Added == true) {
				    setClickListener(this, mOptions4, mOptions5, mOptions6, mOptions7);
				}
			} else {
				// Turning QC_LV2 off removes the four extra items and clears the fields, so the
				// next opening with QC_LV2 on recreates them.
				if (mOptions4 != null) {
					mPie.removeItem(mOptions4);
					mOptions4 = null;
				}
				if (mOptions5 != null) {
					mPie.removeItem(mOptions5);
					mOptions5 = null;
				}
				if (mOptions6 != null) {
					mPie.removeItem(mOptions6);
					mOptions6 = null;
				}	
				if (mOptions7 != null) {
					mPie.removeItem(mOptions7);
					mOptions7 = null;
				}
			}
	
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Builds all seven items whatever QC_LV2 holds, adding them in button order; onOpen later
	 * drops the last four if the flag is off. The first three get 1 as makeItem's second argument
	 * and the other four get 2.
	 */
	@Override
	protected void populateMenu() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.activity);
		buttonChoice0 = prefs.getInt("PPMENU0", 23);
		buttonChoice1 = prefs.getInt("PPMENU1", 1);
		buttonChoice2 = prefs.getInt("PPMENU2", 24);
		buttonChoice3 = prefs.getInt("PPMENU3", 5);
		buttonChoice4 = prefs.getInt("PPMENU4", 6);
		buttonChoice5 = prefs.getInt("PPMENU5", 12);
		buttonChoice6 = prefs.getInt("PPMENU6", 14);
		mOptions1 = makeItem(iconOf(buttonChoice0), 1);
		mOptions2 = makeItem(iconOf(buttonChoice1), 1);
		mOptions3 = makeItem(iconOf(buttonChoice2), 1);
		mPie.addItem(mOptions1);
		mPie.addItem(mOptions2);
		mPie.addItem(mOptions3);
		mOptions4 = makeItem(iconOf(buttonChoice3), 2);
	    mOptions5 = makeItem(iconOf(buttonChoice4), 2);
	    mOptions6 = makeItem(iconOf(buttonChoice5), 2);
	    mOptions7 = makeItem(iconOf(buttonChoice6), 2);
	    mPie.addItem(mOptions4);
	    mPie.addItem(mOptions5);
	    mPie.addItem(mOptions6);
	    mPie.addItem(mOptions7);
		setClickListener(this, mOptions1, mOptions2, mOptions3, mOptions4, mOptions5, mOptions6, mOptions7);
	}

	/**
	 * Checks each item's view by reference and sends the first match's stored number, e.g. tapping
	 * the second button with PPMENU1 unset calls ppmenu(1); a view matching no item is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (mOptions1.getView() == v) {
			activity.ppmenu(buttonChoice0);

		} else if (mOptions2.getView() == v) {
			activity.ppmenu(buttonChoice1);

		} else if (mOptions3.getView() == v) {
			activity.ppmenu(buttonChoice2);

		} else if (mOptions4.getView() == v) {
			activity.ppmenu(buttonChoice3);
		} else if (mOptions5.getView() == v) {
			activity.ppmenu(buttonChoice4);
		} else if (mOptions6.getView() == v) {
			activity.ppmenu(buttonChoice5);
		} else if (mOptions7.getView() == v) {
			activity.ppmenu(buttonChoice6);			
		} 
	}
}
