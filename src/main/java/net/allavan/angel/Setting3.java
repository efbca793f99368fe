/*
 * Preference screen whose list-style items show the text of the chosen option as their summary.
 * For each of sixteen preferences it finds the item by key and loads a matching string array, then
 * maps the stored letter code to an array index: "A" is 0, "B" is 1, and so on up to "J" at 9.
 * Change listeners apply that mapping to each new value. After the listeners are set, the stored
 * values (or per-key defaults) supply the initial summaries. The tab_tab listener also shows a
 * notice. The parent's result starts as RESULT_CANCELED, and each resume stores 2 under
 * "sttab-current".
 */
package net.allavan.angel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class Setting3 extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The preferences must be inflated before any findPreference call below, or every lookup
		// returns null.
		addPreferencesFromResource(R.xml.browser_preferences3);

		// 設定を変化させたときにするオプション項目
		final Preference st1 = findPreference("pre_st_01");
		final Preference st2 = findPreference("pre_st_02");
		final Preference st3 = findPreference("pre_st_03");
		final Preference st4 = findPreference("pre_st_04");
		// ez1 is bound to key pre_ex_z1 but reads array pre_ex_ad1_choices, so the key and array
		// names do not match.
		final Preference ez1 = findPreference("pre_ex_z1");
		final Preference st5 = findPreference("pre_st_05");
		final Preference ser = findPreference("pre_st_ser");
		final Preference st6 = findPreference("pre_st_06");
		// st7 is bound to key pre_st_bak01 and to array pre_st_07_choices.
		final Preference st7 = findPreference("pre_st_bak01");
		final Preference dn1 = findPreference("pre_down_d1");
		final Preference fm4 = findPreference("PRE_MENU_F4");
		final Preference plg = findPreference("pre_plug_flg");
		final Preference memo = findPreference("pre_memo_sd");
		final Preference rlater = findPreference("pre_rlater_sd");
		final Preference appc = findPreference("pre_app_sd");
		final Preference tabtab = findPreference("tab_tab");
		// Each array must be at least as long as the highest letter its code accepts, e.g. p_st2
		// needs ten entries to reach "J", or the lookup throws ArrayIndexOutOfBoundsException.
		final String[] p_st1 = this.getResources().getStringArray(
				R.array.pre_st_01_choices);
		final String[] p_st2 = this.getResources().getStringArray(
				R.array.pre_st_02_choices);
		final String[] p_st3 = this.getResources().getStringArray(
				R.array.pre_st_03_choices);
		final String[] p_st4 = this.getResources().getStringArray(
				R.array.pre_st_04_choices);
		final String[] p_ez1 = this.getResources().getStringArray(
				R.array.pre_ex_ad1_choices);
		final String[] p_st5 = this.getResources().getStringArray(
				R.array.pre_st_05_choices);
		final String[] p_ser = this.getResources().getStringArray(
				R.array.pre_st_ser_choices);
		final String[] p_st6 = this.getResources().getStringArray(
				R.array.pre_st_06_choices);
		final String[] p_st7 = this.getResources().getStringArray(
				R.array.pre_st_07_choices);
		final String[] p_dn1 = this.getResources().getStringArray(
				R.array.pre_down_d1_choices);
		final String[] p_fm4 = this.getResources().getStringArray(
				R.array.pre_menu4_choices);
		final String[] p_plg = this.getResources().getStringArray(
				R.array.pre_plug_choices);
		final String[] p_memo = this.getResources().getStringArray(
				R.array.pre_memo_sd_choices);
		final String[] p_rlater = this.getResources().getStringArray(
				R.array.pre_rlater_sd_choices);
		final String[] p_appc = this.getResources().getStringArray(
				R.array.pre_app_sd_choices);
		final String[] p_tabtab = this.getResources().getStringArray(
				R.array.pre_tabtab_choices);

		// Accepts four codes, A through D; a new value of "C" sets the summary to p_st1[2].
		st1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				// Assumes newValue is a String; any other type throws ClassCastException before
				// the summary is touched.
				String value = (String) newValue;
				if (value.equals("A")) {
					st1.setSummary(p_st1[0]);
				} else if (value.equals("B")) {
					st1.setSummary(p_st1[1]);
				} else if (value.equals("C")) {
					st1.setSummary(p_st1[2]);
				} else if (value.equals("D")) {
					st1.setSummary(p_st1[3]);
				}
				// A code outside A–D leaves the old summary in place, yet returning true still
				// lets the new value be saved.
				return true;
			}
		});

		// Ten codes, A through J; for example "E" maps to index 4 and "J" to index 9.
		st2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				String value = (String) newValue;
				if (value.equals("A")) {
					st2.setSummary(p_st2[0]);
				} else if (value.equals("B")) {
					st2.setSummary(p_st2[1]);
				} else if (value.equals("C")) {
					st2.setSummary(p_st2[2]);
				} else if (value.equals("D")) {
					st2.setSummary(p_st2[3]);
				} else if (value.equals("E")) {
					st2.setSummary(p_st2[4]);
				} else if (value.equals("F")) {
					st2.setSummary(p_st2[5]);
				} else if (value.equals("G")) {
					st2.setSummary(p_st2[6]);
				} else if (value.equals("H")) {
					st2.setSummary(p_st2[7]);
				} else if (value.equals("I")) {
					st2.setSummary(p_st2[8]);
				} else if (value.equals("J")) {
					st2.setSummary(p_st2[9]);
				}
				return true;
			}
		});

		// Five codes, A through E, mapped to p_st3[0] through p_st3[4].
		st3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				String value = (String) newValue;
				if (value.equals("A")) {
					st3.setSummary(p_st3[0]);
				} else if (value.equals("B")) {
					st3.setSummary(p_st3[1]);
				} else if (value.equals("C")) {
					st3.setSummary(p_st3[2]);
				} else if (value.equals("D")) {
					st3.setSummary(p_st3[3]);
				} else if (value.equals("E")) {
					st3.setSummary(p_st3[4]);
				}
				return true;
			}
		});

		// Only A and B are mapped; any other value keeps the current summary.
		st4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				String value = (String) newValue;
				if (value.equals("A")) {
					st4.setSummary(p_st4[0]);
				} else if (value.equals("B")) {
					st4.setSummary(p_st4[1]);
				}
				return true;
			}
		});

		// Nine codes, A through I, into p_ez1; "I" reaches index 8.
		ez1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				String value = (String) newValue;
				if (value.equals("A")) {
					ez1.setSummary(p_ez1[0]);
				} else if (value.equals("B")) {
					ez1.setSummary(p_ez1[1]);
				} else if (value.equals("C")) {
					ez1.setSummary(p_ez1[2]);
				} else if (value.equals("D")) {
					ez1.setSummary(p_ez1[3]);
				} else if (value.equals("E")) {
					ez1.setSummary(p_ez1[4]);
				} else if (value.equals("F")) {
					ez1.setSummary(p_ez1[5]);
				} else if (value.equals("G")) {
					ez1.setSummary(p_ez1[6]);
				} else if (value.equals("H")) {
					ez1.setSummary(p_ez1[7]);
				} else if (value.equals("I")) {
					ez1.setSummary(p_ez1[8]);
				}
				return true;
			}
		});
		// Three codes, A through C, into p_st5.
		st5.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				String value = (String) newValue;
				if (value.equals("A")) {
					st5.setSummary(p_st5[0]);
				} else if (value.equals("B")) {
					st5.setSummary(p_st5[1]);
				} else if (value.equals("C")) {
					st5.setSummary(p_st5[2]);
				}
				return true;
			}
		});

		// Five codes, A through E, into p_ser.
		ser.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				String value = (String) newValue;
				if (value.equals("A")) {
					ser.setSummary(p_ser[0]);
				} else if (value.equals("B")) {
					ser.setSummary(p_ser[1]);
				} else if (value.equals("C")) {
					ser.setSummary(p_ser[2]);
				} else if (value.equals("D")) {
					ser.setSummary(p_ser[3]);
				} else if (value.equals("E")) {
					ser.setSummary(p_ser[4]);
				}
				return true;
			}
		});
		// The same five-code mapping, applied to p_st6.
		st6.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				String value = (String) newValue;
				if (value.equals("A")) {
					st6.setSummary(p_st6[0]);
				} else if (value.equals("B")) {
					st6.setSummary(p_st6[1]);
				} else if (value.equals("C")) {
					st6.setSummary(p_st6[2]);
				} else if (value.equals("D")) {
					st6.setSummary(p_st6[3]);
				} else if (value.equals("E")) {
					st6.setSummary(p_st6[4]);
				}
				return true;
			}
		});
		// The pre_st_bak01 item: three codes, A through C, into p_st7.
		st7.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				String value = (String) newValue;
				if (value.equals("A")) {
					st7.setSummary(p_st7[0]);
				} else if (value.equals("B")) {
					st7.setSummary(p_st7[1]);
				} else if (value.equals("C")) {
					st7.setSummary(p_st7[2]);
				}
				return true;
			}
		});
		// Three codes, A through C, into p_dn1.
		dn1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				String value = (String) newValue;
				if (value.equals("A")) {
					dn1.setSummary(p_dn1[0]);
				} else if (value.equals("B")) {
					dn1.setSummary(p_dn1[1]);
				} else if (value.equals("C")) {
					dn1.setSummary(p_dn1[2]);
				}
				return true;
			}
		});
		// PRE_MENU_F4 with codes A through C into p_fm4.
		fm4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				String value = (String) newValue;
				if (value.equals("A")) {
					fm4.setSummary(p_fm4[0]);
				} else if (value.equals("B")) {
					fm4.setSummary(p_fm4[1]);
				} else if (value.equals("C")) {
					fm4.setSummary(p_fm4[2]);
				}
				return true;
			}
		});
		// Three codes, A through C, into p_plg.
		plg.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				String value = (String) newValue;
				if (value.equals("A")) {
					plg.setSummary(p_plg[0]);
				} else if (value.equals("B")) {
					plg.setSummary(p_plg[1]);
				} else if (value.equals("C")) {
					plg.setSummary(p_plg[2]);
				}
				return true;
			}
		});
		// This item and every one after it, through tab_tab, maps only A and B.
		memo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				String value = (String) newValue;
				if (value.equals("A")) {
					memo.setSummary(p_memo[0]);
				} else if (value.equals("B")) {
					memo.setSummary(p_memo[1]);
				}
				return true;
			}
		});
		// Two codes, A and B, into p_rlater.
		rlater.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				String value = (String) newValue;
				if (value.equals("A")) {
					rlater.setSummary(p_rlater[0]);
				} else if (value.equals("B")) {
					rlater.setSummary(p_rlater[1]);
				}
				return true;
			}
		});
		// Two codes, A and B, into p_appc.
		appc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				String value = (String) newValue;
				if (value.equals("A")) {
					appc.setSummary(p_appc[0]);
				} else if (value.equals("B")) {
					appc.setSummary(p_appc[1]);
				}
				return true;
			}
		});
		// Works like the other two-code items, but after updating the summary it shows the
		// setting_prs6 message on every change, including values that match neither code.
		tabtab.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String value = (String) newValue;
				if (value.equals("A")) {
					tabtab.setSummary(p_tabtab[0]);
				} else if (value.equals("B")) {
					tabtab.setSummary(p_tabtab[1]);
				}
				String wm = Setting3.this.getResources().getString(
						R.string.setting_prs6);
				Toast.makeText(Setting3.this, wm, Toast.LENGTH_LONG).show();
				// The toast is only informational; returning true lets the change be saved
				// regardless.
				return true;
			}
		});

		// Initial summaries come from the stored values, because the listeners above fire only on
		// later changes.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The second argument is used only when nothing is stored and is never written back; with
		// nothing stored, "B" selects p_st1[1].
		String pr1 = prefs.getString("pre_st_01", "B");
		if (pr1.equals("A")) {
			st1.setSummary(p_st1[0]);
		} else if (pr1.equals("B")) {
			st1.setSummary(p_st1[1]);
		} else if (pr1.equals("C")) {
			st1.setSummary(p_st1[2]);
		} else if (pr1.equals("D")) {
			st1.setSummary(p_st1[3]);
		}
		// With nothing stored, default "C" shows p_st2[2].
		String pr2 = prefs.getString("pre_st_02", "C");
		if (pr2.equals("A")) {
			st2.setSummary(p_st2[0]);
		} else if (pr2.equals("B")) {
			st2.setSummary(p_st2[1]);
		} else if (pr2.equals("C")) {
			st2.setSummary(p_st2[2]);
		} else if (pr2.equals("D")) {
			st2.setSummary(p_st2[3]);
		} else if (pr2.equals("E")) {
			st2.setSummary(p_st2[4]);
		} else if (pr2.equals("F")) {
			st2.setSummary(p_st2[5]);
		} else if (pr2.equals("G")) {
			st2.setSummary(p_st2[6]);
		} else if (pr2.equals("H")) {
			st2.setSummary(p_st2[7]);
		} else if (pr2.equals("I")) {
			st2.setSummary(p_st2[8]);
		} else if (pr2.equals("J")) {
			st2.setSummary(p_st2[9]);
		}
		// Default "C" shows p_st3[2].
		String pr3 = prefs.getString("pre_st_03", "C");
		if (pr3.equals("A")) {
			st3.setSummary(p_st3[0]);
		} else if (pr3.equals("B")) {
			st3.setSummary(p_st3[1]);
		} else if (pr3.equals("C")) {
			st3.setSummary(p_st3[2]);
		} else if (pr3.equals("D")) {
			st3.setSummary(p_st3[3]);
		} else if (pr3.equals("E")) {
			st3.setSummary(p_st3[4]);
		}
		// Default "A" shows p_st4[0].
		String pr4 = prefs.getString("pre_st_04", "A");
		if (pr4.equals("A")) {
			st4.setSummary(p_st4[0]);
		} else if (pr4.equals("B")) {
			st4.setSummary(p_st4[1]);
		}
		// Default "A" shows p_ez1[0].
		String prez1 = prefs.getString("pre_ex_z1", "A");
		if (prez1.equals("A")) {
			ez1.setSummary(p_ez1[0]);
		} else if (prez1.equals("B")) {
			ez1.setSummary(p_ez1[1]);
		} else if (prez1.equals("C")) {
			ez1.setSummary(p_ez1[2]);
		} else if (prez1.equals("D")) {
			ez1.setSummary(p_ez1[3]);
		} else if (prez1.equals("E")) {
			ez1.setSummary(p_ez1[4]);
		} else if (prez1.equals("F")) {
			ez1.setSummary(p_ez1[5]);
		} else if (prez1.equals("G")) {
			ez1.setSummary(p_ez1[6]);
		} else if (prez1.equals("H")) {
			ez1.setSummary(p_ez1[7]);
		} else if (prez1.equals("I")) {
			ez1.setSummary(p_ez1[8]);
		}
		// Default "B" shows p_st5[1].
		String pr5 = prefs.getString("pre_st_05", "B");
		if (pr5.equals("A")) {
			st5.setSummary(p_st5[0]);
		} else if (pr5.equals("B")) {
			st5.setSummary(p_st5[1]);
		} else if (pr5.equals("C")) {
			st5.setSummary(p_st5[2]);
		}

		// Default "B" shows p_ser[1].
		String pser = prefs.getString("pre_st_ser", "B");
		if (pser.equals("A")) {
			ser.setSummary(p_ser[0]);
		} else if (pser.equals("B")) {
			ser.setSummary(p_ser[1]);
		} else if (pser.equals("C")) {
			ser.setSummary(p_ser[2]);
		} else if (pser.equals("D")) {
			ser.setSummary(p_ser[3]);
		} else if (pser.equals("E")) {
			ser.setSummary(p_ser[4]);
		}

		// Default "A" shows p_st6[0].
		String pr6 = prefs.getString("pre_st_06", "A");
		if (pr6.equals("A")) {
			st6.setSummary(p_st6[0]);
		} else if (pr6.equals("B")) {
			st6.setSummary(p_st6[1]);
		} else if (pr6.equals("C")) {
			st6.setSummary(p_st6[2]);
		} else if (pr6.equals("D")) {
			st6.setSummary(p_st6[3]);
		} else if (pr6.equals("E")) {
			st6.setSummary(p_st6[4]);
		}

		// Reads key pre_st_bak01; default "B" shows p_st7[1].
		String pr7 = prefs.getString("pre_st_bak01", "B");
		if (pr7.equals("A")) {
			st7.setSummary(p_st7[0]);
		} else if (pr7.equals("B")) {
			st7.setSummary(p_st7[1]);
		} else if (pr7.equals("C")) {
			st7.setSummary(p_st7[2]);
		}
		// Default "A" shows p_dn1[0].
		String pd1 = prefs.getString("pre_down_d1", "A");
		if (pd1.equals("A")) {
			dn1.setSummary(p_dn1[0]);
		} else if (pd1.equals("B")) {
			dn1.setSummary(p_dn1[1]);
		} else if (pd1.equals("C")) {
			dn1.setSummary(p_dn1[2]);
		}
		// Default "C" shows p_fm4[2], the last of its three entries.
		String ff4 = prefs.getString("PRE_MENU_F4", "C");
		if (ff4.equals("A")) {
			fm4.setSummary(p_fm4[0]);
		} else if (ff4.equals("B")) {
			fm4.setSummary(p_fm4[1]);
		} else if (ff4.equals("C")) {
			fm4.setSummary(p_fm4[2]);
		}
		// Default "A" shows p_plg[0].
		String ppg = prefs.getString("pre_plug_flg", "A");
		if (ppg.equals("A")) {
			plg.setSummary(p_plg[0]);
		} else if (ppg.equals("B")) {
			plg.setSummary(p_plg[1]);
		} else if (ppg.equals("C")) {
			plg.setSummary(p_plg[2]);
		}
		// Default "A" shows p_memo[0].
		String mmo = prefs.getString("pre_memo_sd", "A");
		if (mmo.equals("A")) {
			memo.setSummary(p_memo[0]);
		} else if (mmo.equals("B")) {
			memo.setSummary(p_memo[1]);
		}
		// Default "A" shows p_rlater[0].
		String rrl = prefs.getString("pre_rlater_sd", "A");
		if (rrl.equals("A")) {
			rlater.setSummary(p_rlater[0]);
		} else if (rrl.equals("B")) {
			rlater.setSummary(p_rlater[1]);
		}
		// Default "A" shows p_appc[0].
		String rac = prefs.getString("pre_app_sd", "A");
		if (rac.equals("A")) {
			appc.setSummary(p_appc[0]);
		} else if (rac.equals("B")) {
			appc.setSummary(p_appc[1]);
		}
		// Default "A" shows p_tabtab[0]. No toast appears here, because reading the value does not
		// invoke the listener.
		String ttab = prefs.getString("tab_tab", "A");
		if (ttab.equals("A")) {
			tabtab.setSummary(p_tabtab[0]);
		} else if (ttab.equals("B")) {
			tabtab.setSummary(p_tabtab[1]);
		}
		// parent の ActivityResult をセットする。
		setResultToParent(RESULT_CANCELED, null);
	}

	// parent の ActivityResult をセットする。
	private void setResultToParent(final int resultCode, final Intent data) {
		(getParent() == null ? this : getParent()).setResult(resultCode,
				data);
	}
    /**
     * Marks this screen as current by storing 2; Setting2 stores 1 under the same key.
     */
    @Override
    protected void onResume() {
        super.onResume();
		SharedPreferences rprefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor reditor = rprefs.edit();
    	// commit() writes synchronously before onResume returns, and its boolean result is
    	// ignored.
    	reditor.putInt("sttab-current",2);
    	reditor.commit();
    }

}
