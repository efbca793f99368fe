/*
 * Edits three default SharedPreferences values through a checkbox and two text fields: the PRO_FLG
 * flag and the PRO_HOST and PRO_PORT strings. onCreate loads them and enables the fields only
 * while the checkbox is checked. onPause writes all three back, so leaving the screen saves any
 * edits.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class SetPro extends Activity{
	private boolean pro_flg = false;
	private EditText pro_host;
	private EditText pro_port;
	private CheckBox pro_cb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the soft keyboard hidden when the screen opens, even though it has text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.setContentView(R.layout.setpro); 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.pro_flg = prefs.getBoolean("PRO_FLG", false);
		this.pro_host = (EditText)this.findViewById(R.id.pro_host);
		this.pro_host.setText(prefs.getString("PRO_HOST",""));
		this.pro_port = (EditText)this.findViewById(R.id.pro_port);
		this.pro_port.setText(prefs.getString("PRO_PORT",""));
		this.pro_cb = (CheckBox) this.findViewById(R.id.enable_pro);
		this.pro_cb.setChecked(this.pro_flg);
		// The listener is attached after setChecked, so it reacts only to later changes; the
		// starting enabled state is set separately below.
		this.pro_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				if(isChecked){
					pro_host.setEnabled(true);
					pro_port.setEnabled(true);
				}else{
					pro_host.setEnabled(false);
					pro_port.setEnabled(false);
				}
			}
		});
		if(!this.pro_flg){
			this.pro_host.setEnabled(false);
			this.pro_port.setEnabled(false);
		}
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("PRO_FLG", this.pro_cb.isChecked());
		editor.putString("PRO_HOST", this.pro_host.getText().toString());
		// The port is saved as the typed string, not as a number.
		editor.putString("PRO_PORT", this.pro_port.getText().toString());
		// commit writes the values synchronously before onPause returns.
		editor.commit();
	}
}
