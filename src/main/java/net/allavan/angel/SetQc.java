/*
 * Lets the user edit six checkboxes and seven spinners whose values live in the app's default
 * SharedPreferences. onCreate reads each value with a fallback default and pushes it into the
 * views from the setqc layout. It also gives each spinner a listener that copies the chosen
 * position into a matching int field. onPause writes the checkbox states and those int fields back
 * under the same keys and commits them, so the screen saves whenever it leaves the foreground,
 * with no separate save action. The key strings in onCreate and onPause must stay identical for a
 * value to survive a round trip.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

public class SetQc extends Activity {
	/**
	 * Starting checked state for the enable_qc checkbox. onCreate replaces it from "QC_FLG", and
	 * nothing updates it afterwards, because onPause reads the checkbox itself rather than this
	 * field.
	 */
	private boolean qc_flg=true;
	/**
	 * Same role as qc_flg, for the enable_lv2 checkbox and the "QC_LV2" key.
	 */
	private boolean lv2_flg=true;
	private CheckBox qc_cb;
	private CheckBox qc_lv2;
	/**
	 * ppmenu0 to ppmenu6 hold the selected positions of qc_setmenu0 to qc_setmenu6, as indexes
	 * into the qcmenu string array. onCreate always overwrites these initializers, so the getInt
	 * defaults there decide what a first launch shows. These fields are the only copy of the
	 * spinner choices that onPause saves.
	 */
	private int ppmenu0=23;
	private int ppmenu1=1;
	private int ppmenu2=24;
	private int ppmenu3=5;
	private int ppmenu4=6;
	private int ppmenu5=12;
	private int ppmenu6=14;
	
	/**
	 * Four checkboxes with no mirroring field: onCreate loads them from keys spelled like their
	 * field names, and onPause reads them straight from the views.
	 */
	private CheckBox qc_rrr,
					 qc_lll,
					 qc_uuu,
					 qc_ddd;
	
	/**
	 * All seven spinners show the same list, but each gets its own adapter and its own SpinnerItem
	 * objects.
	 */
	private Spinner qc_menu0, qc_menu1, qc_menu2, qc_menu3, qc_menu4, qc_menu5, qc_menu6;
    // スピナーの種類を定義するクラス
    private class SpinnerItem {
        String name;
    	SpinnerItem(String aname) {
            name = aname;
        }

        /**
         * ArrayAdapter's default binding puts each item's toString() into the simple_spinner_item
         * text view. Returning name is what makes the label visible instead of the default Object
         * description.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * setContentView has to run before any findViewById, which searches the inflated layout. The
     * preferences are read next, so the fields hold stored values before any view is configured
     * from them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setqc);
        
        // 設定情報を取り出す
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        
		// Keys differ in case ("QC_FLG" here, "qc_rrr" below). A lookup with any other spelling or
		// case misses and silently falls back to the default.
		qc_flg=pref.getBoolean("QC_FLG", true);
		lv2_flg=pref.getBoolean("QC_LV2", true);
		// Worked case: if nothing is stored under "PPMENU2", getInt returns 24, so spinner 2 opens
		// on index 24, the 25th qcmenu entry. Stored values are plain positions, so reordering or
		// shortening the qcmenu resource changes what a saved index means.
		ppmenu0 = pref.getInt("PPMENU0", 23);
		ppmenu1 = pref.getInt("PPMENU1", 1);
		ppmenu2 = pref.getInt("PPMENU2", 24);
		ppmenu3 = pref.getInt("PPMENU3", 5);
		ppmenu4 = pref.getInt("PPMENU4", 6);
		ppmenu5 = pref.getInt("PPMENU5", 12);
		ppmenu6 = pref.getInt("PPMENU6", 14);

		// Each direction checkbox defaults to checked when its key has never been written.
		qc_rrr = (CheckBox) findViewById(R.id.qc_rrr);
		qc_rrr.setChecked( pref.getBoolean("qc_rrr", true) );
		qc_lll = (CheckBox) findViewById(R.id.qc_lll);
		qc_lll.setChecked( pref.getBoolean("qc_lll", true) );
		qc_uuu = (CheckBox) findViewById(R.id.qc_uuu);
		qc_uuu.setChecked( pref.getBoolean("qc_uuu", true) );
		qc_ddd = (CheckBox) findViewById(R.id.qc_ddd);
		qc_ddd.setChecked( pref.getBoolean("qc_ddd", true) );

		// These two checkboxes take the values already loaded into qc_flg and lv2_flg, unlike the
		// four above, which read the preferences directly.
		qc_cb = (CheckBox) findViewById(R.id.enable_qc);
		qc_cb.setChecked(qc_flg);
		qc_lv2 = (CheckBox) findViewById(R.id.enable_lv2);
		qc_lv2.setChecked(lv2_flg);

		// Read once and reused to fill all seven adapters. Its length decides how many positions
		// each spinner offers.
		String[] cus_qc = getResources().getStringArray(R.array.qcmenu);

        // Spinner 0 sets the pattern that spinners 1 to 6 repeat. The steps are: build an adapter
        // with simple_spinner_item for the closed view and the dropdown layout for the open list,
        // add every qcmenu entry, attach the adapter, select the stored index, then register the
        // listener.
        qc_menu0 = (Spinner)findViewById(R.id.qc_setmenu0);
        // スピナーのアイテムとなるArrayAdapterをつくる
        ArrayAdapter<SpinnerItem> adapter0 = 
            new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item);
            // ドロップダウンリストのレイアウトを設定する
        adapter0.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // ArrayAdapterにアイテムを追加する
            for (int i=0; i<cus_qc.length; i++) {
	            // The wrapper's toString() supplies the text that each row displays.
	            adapter0.add(new SpinnerItem(cus_qc[i]));
            }
            
                // スピナーにArrayAdapterを設定する
                qc_menu0.setAdapter(adapter0);
                // This call has to follow setAdapter, since the position refers to the adapter's
                // items.
                qc_menu0.setSelection(ppmenu0);
                // リスナーを設定する
                qc_menu0.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // アイテムが選択された時
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    	// This listener is the only path from spinner 0 to ppmenu0. Android also
                    	// reports the initial selection after layout, which writes back the same
                    	// stored index.
                    	ppmenu0 = position;
                    }
                    // アイテムが選択されなかった
                	public void onNothingSelected(AdapterView<?> parent) {
                	}
                });
                
                    // Spinner 1 follows the spinner 0 pattern and is tied to ppmenu1 and
                    // "PPMENU1", with a default index of 1.
                    qc_menu1 = (Spinner) findViewById(R.id.qc_setmenu1);
                    // スピナーのアイテムとなるArrayAdapterをつくる
                        ArrayAdapter<SpinnerItem> adapter1 = 
                            new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item);
                            // ドロップダウンリストのレイアウトを設定する
                                adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                // ArrayAdapterにアイテムを追加する
                                for (int i=0; i<cus_qc.length; i++) {
                                	adapter1.add(new SpinnerItem(cus_qc[i]));
                                }
                                    // スピナーにArrayAdapterを設定する
                                    qc_menu1.setAdapter(adapter1);
                                    // Shows the position loaded from "PPMENU1", or 1 if that key
                                    // was never saved.
                                    qc_menu1.setSelection(ppmenu1);
                                    // リスナーを設定する
                                        qc_menu1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                          // アイテムが選択された時
                                        	 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        		 // Keeps ppmenu1 current, so onPause saves whatever
                                        		 // spinner 1 shows at that moment.
                                        		 ppmenu1 = position;
                                                }
                                                    // アイテムが選択されなかった時
                                                    public void onNothingSelected(AdapterView<?> parent) {
                                                    }
                                                });


                    // Spinner 2 follows the same pattern, tied to ppmenu2 and "PPMENU2", with a
                    // default index of 24.
                    qc_menu2 = (Spinner) findViewById(R.id.qc_setmenu2);
                    // スピナーのアイテムとなるArrayAdapterをつくる
                        ArrayAdapter<SpinnerItem> adapter2 = 
                            new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item);
                            // ドロップダウンリストのレイアウトを設定する
                                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                // ArrayAdapterにアイテムを追加する
                                for (int i=0; i<cus_qc.length; i++) {
                                	adapter2.add(new SpinnerItem(cus_qc[i]));
                                }
                                    // スピナーにArrayAdapterを設定する
                                    qc_menu2.setAdapter(adapter2);
                                    // The default of 24 needs qcmenu to have at least 25 entries
                                    // for the first launch to land on a real item.
                                    qc_menu2.setSelection(ppmenu2);
                                    // リスナーを設定する
                                        qc_menu2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                          // アイテムが選択された時
                                        	 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        		 ppmenu2 = position;
                                                }
                                                    // アイテムが選択されなかった時
                                                    public void onNothingSelected(AdapterView<?> parent) {
                                                    }
                                                });


                    // Spinner 3 follows the same pattern, tied to ppmenu3 and "PPMENU3", with a
                    // default index of 5.
                    qc_menu3 = (Spinner) findViewById(R.id.qc_setmenu3);
                    // スピナーのアイテムとなるArrayAdapterをつくる
                        ArrayAdapter<SpinnerItem> adapter3 = 
                            new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item);
                            // ドロップダウンリストのレイアウトを設定する
                                adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                // ArrayAdapterにアイテムを追加する
                                for (int i=0; i<cus_qc.length; i++) {
                                	adapter3.add(new SpinnerItem(cus_qc[i]));
                                }
                                    // スピナーにArrayAdapterを設定する
                                    qc_menu3.setAdapter(adapter3);
                                    qc_menu3.setSelection(ppmenu3);
                                    // リスナーを設定する
                                        qc_menu3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                          // アイテムが選択された時
                                        	 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        		 // Only this listener updates ppmenu3, and onPause
                                        		 // saves that field.
                                        		 ppmenu3 = position;
                                                }
                                                    // アイテムが選択されなかった時
                                                    public void onNothingSelected(AdapterView<?> parent) {
                                                    }
                                                });


                    // Spinner 4 follows the same pattern, tied to ppmenu4 and "PPMENU4", with a
                    // default index of 6.
                    qc_menu4 = (Spinner) findViewById(R.id.qc_setmenu4);
                    // スピナーのアイテムとなるArrayAdapterをつくる
                        ArrayAdapter<SpinnerItem> adapter4 = 
                            new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item);
                            // ドロップダウンリストのレイアウトを設定する
                                adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                // ArrayAdapterにアイテムを追加する
                                for (int i=0; i<cus_qc.length; i++) {
                                	adapter4.add(new SpinnerItem(cus_qc[i]));
                                }
                                    // スピナーにArrayAdapterを設定する
                                    qc_menu4.setAdapter(adapter4);
                                    qc_menu4.setSelection(ppmenu4);
                                    // リスナーを設定する
                                        qc_menu4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                          // アイテムが選択された時
                                        	 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        		 // Only this listener updates ppmenu4, and onPause
                                        		 // saves that field.
                                        		 ppmenu4 = position;
                                                }
                                                    // アイテムが選択されなかった時
                                                    public void onNothingSelected(AdapterView<?> parent) {
                                                    }
                                                });


                    // Spinner 5 follows the same pattern, tied to ppmenu5 and "PPMENU5", with a
                    // default index of 12.
                    qc_menu5 = (Spinner) findViewById(R.id.qc_setmenu5);
                    // スピナーのアイテムとなるArrayAdapterをつくる
                        ArrayAdapter<SpinnerItem> adapter5 = 
                            new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item);
                            // ドロップダウンリストのレイアウトを設定する
                                adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                // ArrayAdapterにアイテムを追加する
                                for (int i=0; i<cus_qc.length; i++) {
                                	adapter5.add(new SpinnerItem(cus_qc[i]));
                                }
                                    // スピナーにArrayAdapterを設定する
                                    qc_menu5.setAdapter(adapter5);
                                    qc_menu5.setSelection(ppmenu5);
                                    // リスナーを設定する
                                        qc_menu5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                          // アイテムが選択された時
                                        	 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        		 // Only this listener updates ppmenu5, and onPause
                                        		 // saves that field.
                                        		 ppmenu5 = position;
	                                                }
	                                                    // アイテムが選択されなかった時
	                                                    public void onNothingSelected(AdapterView<?> parent) {
	                                                    }
	                                                });


	                                                    // Spinner 6 follows the same pattern, tied to
	                                                    // ppmenu6 and "PPMENU6", with a default index of 14.
	                                                    qc_menu6 = (Spinner) findViewById(R.id.qc_setmenu6);
	                                                    // スピナーのアイテムとなるArrayAdapterをつくる
	                                                        ArrayAdapter<SpinnerItem> adapter6 = 
	                                                            new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item);
	                                                            // ドロップダウンリストのレイアウトを設定する
	                                                                adapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	                                                                // ArrayAdapterにアイテムを追加する
	                                                                for (int i=0; i<cus_qc.length; i++) {
	                                                                	adapter6.add(new SpinnerItem(cus_qc[i]));
	                                                                }
	                                                                    // スピナーにArrayAdapterを設定する
	                                                                    qc_menu6.setAdapter(adapter6);
	                                                                    qc_menu6.setSelection(ppmenu6);
	                                                                    // リスナーを設定する
	                                                                        qc_menu6.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	                                                                          // アイテムが選択された時
	                                                                        	 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	                                                                        		 // The last spinner listener; it keeps ppmenu6 in
	                                                                        		 // step with the visible choice.
	                                                                        		 ppmenu6 = position;
	                                                                                }

	                                                                                // Leaves ppmenu6 unchanged, so the last chosen or
	                                                                                // loaded index is still the one saved.
	                                                                                public void onNothingSelected(AdapterView<?> parent) {
	                                                                                }
	                                                                            });
	}
        
        /**
         * Saving here rather than on a button means every exit from the screen persists the
         * current view state, including back navigation and switching apps. super.onPause() runs
         * first, and the fields and views are still valid afterwards.
         */
        protected void onPause() {
    		super.onPause();
    		
    		// This is the same default preference file that onCreate read, so the next onCreate
    		// sees these values.
    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SetQc.this);
    		// 書き込みモードでエディタを取得
    		SharedPreferences.Editor editor = pref.edit();
    		// All puts are staged in one editor and applied together by the commit() below, which
    		// writes synchronously before onPause returns.
    		editor.putBoolean("qc_rrr", qc_rrr.isChecked());
    		editor.putBoolean("qc_lll", qc_lll.isChecked());
    		editor.putBoolean("qc_uuu", qc_uuu.isChecked());
    		editor.putBoolean("qc_ddd", qc_ddd.isChecked());
    		// Both flags come from the checkboxes, not from qc_flg or lv2_flg, which still hold
    		// the values loaded at creation.
    		editor.putBoolean("QC_FLG", qc_cb.isChecked());
    		editor.putBoolean("QC_LV2", qc_lv2.isChecked());
    		// A spinner the user never touched saves the index loaded in onCreate, which means a
    		// first visit writes the getInt defaults out as real values.
    		editor.putInt("PPMENU0", ppmenu0);
    		editor.putInt("PPMENU1", ppmenu1);
    		editor.putInt("PPMENU2", ppmenu2);
    		editor.putInt("PPMENU3", ppmenu3);
    		editor.putInt("PPMENU4", ppmenu4);
    		editor.putInt("PPMENU5", ppmenu5);
    		editor.putInt("PPMENU6", ppmenu6);
    		
    		// 変更をコミット
    		editor.commit();
    		
    	}
}
