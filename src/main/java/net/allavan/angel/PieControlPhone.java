package net.allavan.angel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import net.allavan.angel.view.PieItem;

/**
 * Pie menu with three first-level slots and up to four second-level slots. Each slot holds a
 * choice number read from preferences PPMENU0 to PPMENU6. That number picks the icon and is passed
 * unchanged to ppmenu on click, so the icon and the action always come from the same value.
 */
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
	 * These defaults repeat those passed to getInt in onOpen and populateMenu; change them
	 * together.
	 */
	private int buttonChoice0 = 23;
	private int buttonChoice1 = 1;
	private int buttonChoice2 = 24;
	private int buttonChoice3 = 5;
	private int buttonChoice4 = 6;
	private int buttonChoice5 = 12;
	private int buttonChoice6 = 14;
	private boolean lv2_flg = true;


	/**
	 * Maps a choice number to its icon. Any number outside 1 to 67, including 0 and negatives,
	 * shows the web icon.
	 */
	private int guiSetCusBtn(int choice) {
		int s = choice;
		int reti = R.drawable.web;
		switch (s) {
		default:
			reti = R.drawable.web;
			break;
		case 1:
			reti = R.drawable.ic_menu_today;
			break;
		case 2:
			reti = R.drawable.back;
			break;
		case 3:
			reti = R.drawable.forward;
			break;
		case 4:
			reti = R.drawable.abc_refresh;
			break;
		case 5:
			reti = R.drawable.ic_menu_home;
			break;
		case 6:
			reti = R.drawable.menu_book;
			break;
		case 7:
			reti = R.drawable.g_memo;
			break;
		case 8:
			reti = R.drawable.arg2;
			break;
		case 9:
			reti = R.drawable.add_book;
			break;
		case 10:
			reti = R.drawable.ic_menu_camera;
			break;
		case 11:
			reti = R.drawable.tag3;
			break;
		case 12:
			reti = R.drawable.ic_menu_share;
			break;
		case 13:
			reti = R.drawable.hatebu;
			break;
		case 14:
			reti = R.drawable.abc_setting;
			break;
		case 15:
			reti = R.drawable.ic_menu_agenda;
			break;
		case 16:
			reti = R.drawable.ic_local;
			break;
		case 17: // アプリ起動
			reti = R.drawable.app_lcher;
			break;
		case 18: //ウィザード
			reti = R.drawable.wizard;
			break;
		case 19:
			reti = R.drawable.c_zoomup;
			break;
		case 20:
			reti = R.drawable.c_zoomdown;
			break;
		case 21:
			reti = R.drawable.arrow_up;
			break;
		case 22:
			reti = R.drawable.arrow_down;
			break;
		case 23:
			reti = R.drawable.up;
			break;
		case 24:
			reti = R.drawable.down;
			break;
		case 25:
			reti = android.R.drawable.ic_media_next;
			break;
		case 26:
			reti = android.R.drawable.ic_media_previous;
			break;
		case 27:
			reti = android.R.drawable.arrow_up_float;
			break;
		case 28:
			reti = android.R.drawable.arrow_down_float;
			break;
		case 29:
			reti = R.drawable.left_k;
			break;
		case 30:
			reti = R.drawable.right_k;
			break;
		case 31:
			reti = R.drawable.ic_menu_enter;
			break;
		case 32:
			reti = R.drawable.ic_menu_more;
			break;
		case 33:
			reti = R.drawable.monitor;
			break;
		case 34:
			reti = R.drawable.ic_menu_edit;
			break;
		case 35:
			reti = R.drawable.cursor2;
			break;
		case 36:
			reti = android.R.drawable.alert_dark_frame;
			break;
		case 37:
			reti = R.drawable.ic_menu_sort_alphabetically;
			break;
		case 38:
			reti = R.drawable.cm_download_history;
			break;
		case 39:
			reti = R.drawable.tab_history;
			break;
		case 40:
			reti = R.drawable.cus_find;
			break;
		case 41:
			reti = android.R.drawable.ic_menu_help;
			break;
		case 42:
			reti = R.drawable.cus_exit;
			break;
		case 43:
			reti = R.drawable.cs_quit;
			break;
		case 44:
			reti = android.R.drawable.ic_menu_always_landscape_portrait;
			break;
		case 45:
			reti = R.drawable.smenu;
			break;
		case 46:
			reti = R.drawable.gesture2;
			break;
		case 47:
			reti = android.R.drawable.ic_search_category_default;
			break;
		case 48:
			reti = R.drawable.qr;
			break;
		case 49:
			reti = R.drawable.showtab;
			break;
		case 50:
			reti = android.R.drawable.ic_menu_view;
			break;
		case 51:
			reti = R.drawable.ic_menu_end_conversation;
			break;
		case 52:
			reti = R.drawable.qtab;
			break;
		case 53: //ページ内全検索
			reti = R.drawable.world;
			break;
		case 54: //暗転
			reti = R.drawable.bri;
			break;
		case 55:
			reti = R.drawable.plugins;
			break;
		case 56: //新規タブ
			reti = R.drawable.qc_newtab;
			break;
		case 57: //タブ複製
			reti = R.drawable.rep_tab;
			break;
		case 58: //画像OnOff
			reti = R.drawable.qc_imgonoff;
			break;
		case 59: //JS OnOffミニ
			reti = R.drawable.qc_onoff;
			break;
		case 60:
			reti = R.drawable.world2;
			break;
		case 61:
			reti = R.drawable.animation;
			break;
		case 62:
			reti = R.drawable.black_list;
			break;
		case 63:
			reti = R.drawable.txt_copy;
			break;
		case 64:
			reti = R.drawable.sw;
			break;
		case 65:
			reti = R.drawable.rss;
			break;
		case 66:
			reti = R.drawable.allrss2;
			break;
		case 67:
			reti = R.drawable.allref;
			break;
		}
		return reti;
	}

	@Override
	protected int iconOf(int choice) {
		return guiSetCusBtn(choice);
	}

	public PieControlPhone(Activity activity) {
		super(activity);
		this.activity = (Angel) activity;
	}

	/**
	 * Preferences are reread on every open, so changed choices and QC_LV2 take effect without
	 * rebuilding the menu. setView indices 0 to 6 assume the items sit in the order populateMenu
	 * added them. Re-added second-level items go after the first three, which keeps them at 3 to
	 * 6. An exception stops the update part way, and the method still returns true.
	 */
	@Override
	public boolean onOpen() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
			buttonChoice0 = prefs.getInt("PPMENU0", 23);
			buttonChoice1 = prefs.getInt("PPMENU1", 1);
			buttonChoice2 = prefs.getInt("PPMENU2", 24);
			buttonChoice3 = prefs.getInt("PPMENU3", 5);
			buttonChoice4 = prefs.getInt("PPMENU4", 6);
			buttonChoice5 = prefs.getInt("PPMENU5", 12);
			buttonChoice6 = prefs.getInt("PPMENU6", 14);
			lv2_flg = prefs.getBoolean("QC_LV2", true);
			mPie.setView(0, guiSetCusBtn(buttonChoice0));
			mPie.setView(1, guiSetCusBtn(buttonChoice1));
			mPie.setView(2, guiSetCusBtn(buttonChoice2));
			
			if (lv2_flg == true) {
				boolean lv2null = false;

				if (mOptions4 != null) {
					mPie.setView(3, guiSetCusBtn(buttonChoice3));
				} else {
					mOptions4 = makeItem(guiSetCusBtn(buttonChoice3), 2);
				    mPie.addItem(mOptions4);
				    lv2null = true;
				}
				if (mOptions5 != null) {	
					mPie.setView(4, guiSetCusBtn(buttonChoice4));
				} else {
					mOptions5 = makeItem(guiSetCusBtn(buttonChoice4), 2);
					mPie.addItem(mOptions5);
					lv2null = true;
				}
				if (mOptions6 != null) {
					mPie.setView(5, guiSetCusBtn(buttonChoice5));
				} else {
					mOptions6 = makeItem(guiSetCusBtn(buttonChoice5), 2);
					mPie.addItem(mOptions6);
					lv2null = true;
				}
				if (mOptions7 != null) {
					mPie.setView(6, guiSetCusBtn(buttonChoice6));
				} else {
				    mOptions7 = makeItem(guiSetCusBtn(buttonChoice6), 2);
				    mPie.addItem(mOptions7);
				    lv2null = true;
				} 
				// Items created above have no click listener until this call.
				if (lv2null == true) {
				    setClickListener(this, mOptions4, mOptions5, mOptions6, mOptions7);
				}
			} else {
				// With QC_LV2 off, the second-level items are taken out of the pie and nulled, so
				// the next open with it on creates them again.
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
	 * Builds all seven items whatever QC_LV2 says: the first three at level 1, the rest at level
	 * 2. The order they are added in fixes the indices onOpen passes to setView, and onOpen
	 * removes the level-2 items when QC_LV2 is off.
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
		mOptions1 = makeItem(guiSetCusBtn(buttonChoice0), 1);
		mOptions2 = makeItem(guiSetCusBtn(buttonChoice1), 1);
		mOptions3 = makeItem(guiSetCusBtn(buttonChoice2), 1);
		mPie.addItem(mOptions1);
		mPie.addItem(mOptions2);
		mPie.addItem(mOptions3);
		mOptions4 = makeItem(guiSetCusBtn(buttonChoice3), 2);
	    mOptions5 = makeItem(guiSetCusBtn(buttonChoice4), 2);
	    mOptions6 = makeItem(guiSetCusBtn(buttonChoice5), 2);
	    mOptions7 = makeItem(guiSetCusBtn(buttonChoice6), 2);
	    mPie.addItem(mOptions4);
	    mPie.addItem(mOptions5);
	    mPie.addItem(mOptions6);
	    mPie.addItem(mOptions7);
		setClickListener(this, mOptions1, mOptions2, mOptions3, mOptions4, mOptions5, mOptions6, mOptions7);
	}

	/**
	 * The slot is found by comparing the clicked view with each item's view. That slot's current
	 * choice number goes to ppmenu.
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
