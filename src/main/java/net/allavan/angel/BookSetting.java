/*
 * Preference screen that keeps the feedcn_new_tab summary in step with its chosen value and lets
 * the user enter the account id and pass that BookList reads. onCreate loads the entries from
 * browser_preferences4, reads the stored id and pass into fields and sets the summary from the
 * saved value. It also wires the book_google entry to google_setting, which edits those fields and
 * writes them back under google-id and google-pass.
 */
package net.allavan.angel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class BookSetting extends PreferenceActivity {

	private String google_id;
	private String google_pass;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.browser_preferences4);
		//PreferenceManager#getDefaultSharedPreferences
		//PreferenceActivityのPreferenceManagerからデフォルトの
		//SharedPreferencesインスタンスを取得します。詳しくは
		//getDefaultSharedPreferences()をご参照ください。
		SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(this);
		
		//google
		google_id = prefs.getString("google-id", "");
        // Empty strings when nothing is stored yet; these fields prefill the dialog.
        google_pass = prefs.getString("google-pass", "");
        
        final Preference feedcn_new_tab = findPreference("feedcn_new_tab");
        final String[] p_feedcn_new_tab = getResources().getStringArray(R.array.feed_st_01_choices);
        feedcn_new_tab.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
        	public boolean onPreferenceChange(Preference preference, Object newValue)
        	{
        		String value = (String)newValue;
        		
        		// A, B and C map to entries 0, 1 and 2 of feed_st_01_choices; any other value
        		// leaves the summary as it was.
        		if(value.equals("A")){
        			feedcn_new_tab.setSummary(p_feedcn_new_tab[0]);
        		}else if(value.equals("B")){
        			feedcn_new_tab.setSummary(p_feedcn_new_tab[1]);
        		}else if(value.equals("C")){
        			feedcn_new_tab.setSummary(p_feedcn_new_tab[2]);
        		}
        		
        		// true lets the new value be saved.
        		return true;
        	}
        });
        
        //現在の値を設定値として表示
        String ttab = prefs.getString("feedcn_new_tab", "B"); 
        // Same mapping for the stored value, which falls back to B when nothing is stored.
        if(ttab.equals("A")){
			feedcn_new_tab.setSummary(p_feedcn_new_tab[0]);
		}else if(ttab.equals("B")){
			feedcn_new_tab.setSummary(p_feedcn_new_tab[1]);
		}else if(ttab.equals("C")){
			feedcn_new_tab.setSummary(p_feedcn_new_tab[2]);
		}
		
		Preference myPref = findPreference("book_google");
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		    	google_setting();
		    // false leaves the click unconsumed, so the preference's own click handling still
		    // runs.
		    return false;
		    }
		});
		
	}
	//google設定
	private void google_setting(){
        //本はLayoutInflaterを使って自分でつくたlayoutからViewをインスタンス化する
        LayoutInflater factory = LayoutInflater.from(this);
        //bookset.xmlからViewをインスタンス化
        final View settingBookView = factory.inflate(R.layout.bookset, null);
        //bookset.xmlで設定したEditTextを取得して初期文字列を設定します。
        EditText book_edit_g1 = (EditText)settingBookView.findViewById(R.id.google_id);
        book_edit_g1.setText(google_id);
        EditText book_edit_g2 = (EditText)settingBookView.findViewById(R.id.google_pass);
        book_edit_g2.setText(google_pass);

        // This dialog only saves; it does no length check and launches nothing.
        new AlertDialog.Builder(this)
        .setIcon(R.drawable.google)
		.setTitle(R.string.bmn_e06)
		.setView(settingBookView)
		.setPositiveButton(R.string.ok, 
			new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	//eを生成してsettingBookViewからEditTextのViewを探して取得します。
		        	EditText book_edit_g1 = (EditText)settingBookView.findViewById(R.id.google_id);
		            // The fields are updated too, so reopening the dialog shows what was just
		            // saved.
		            google_id = book_edit_g1.getText().toString();
		            EditText book_edit_g2 = (EditText)settingBookView.findViewById(R.id.google_pass);
		            google_pass = book_edit_g2.getText().toString();
		        	
		            SharedPreferences prefs_g =
		                PreferenceManager.getDefaultSharedPreferences(BookSetting.this);
		            
		        	SharedPreferences.Editor editor_g = prefs_g.edit();
		        	editor_g.putString("google-id", google_id);
		        	editor_g.putString("google-pass", google_pass);
		    		editor_g.commit();
		    		dialog.dismiss();
		        }
		})
		.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	
			    	dialog.dismiss();
			    }
			})
		.show();
    }
	
}
