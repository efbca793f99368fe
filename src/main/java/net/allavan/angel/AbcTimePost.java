/*
 * Form that writes one memo into chizu_memo. With flg 0 it inserts a new row carrying the passed
 * lat, lng and address plus today's date; with any other flg it updates the memo text of the row
 * whose id was passed. Empty input only shows a toast, and a successful write returns RESULT_OK
 * and closes the screen.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AbcTimePost extends Activity {

  private EditText et_com;
  
  /**
   * 0 means insert; with no extras it stays 0, so a row is written with lat 0, lng 0 and an empty
   * address.
   */
  private int flg = 0;
  private int lat = 0;
  private int lng = 0;
  private String address = "";

  private String id = "";
  private String memo = "";


  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setSoftInputMode(
      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    setContentView(R.layout.abc_tl_post);

    Bundle b = getIntent().getExtras();
    if (b != null) {
      // Bundle.getInt returns 0 for a missing key, so an intent without flg is treated as an
      // insert.
      flg = b.getInt("flg");
      if (flg == 0) {
        lat  = b.getInt("lat");
        lng  = b.getInt("lng");
        address = b.getString("address");
      } else {
        id = b.getString("id");
        memo = b.getString("memo");
      }
    }

    et_com = (EditText)findViewById(R.id.abc_post_com);
    // Empty in insert mode, since memo is set from extras only in the edit branch.
    et_com.setText(memo);  // exist string

    Button cancel_button = (Button)findViewById(R.id.abc_postcancel_button);
    cancel_button.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        finish();

      }
    });

    Button go_button = (Button)findViewById(R.id.abc_postgo_button);
    go_button.setOnClickListener(new OnClickListener() {
      

      public void onClick(View v) {

        if (et_com.getText().toString().equals("")) {
          Toast toast = Toast.makeText(AbcTimePost.this,  getResources().getString(R.string.abc_post_ng1), Toast.LENGTH_SHORT);
          toast.show();
        } else {

          OrochiDb odb = new OrochiDb(AbcTimePost.this);
          SQLiteDatabase db2 = odb.getWritableDatabase();

          try {
            Date date1 = new Date();

            SimpleDateFormat sdf1;
            // The date is stored as already formatted text, which the timeline list shows as is.
            // JA picks a year-month-day pattern with Japanese unit characters; any other value
            // picks weekday, day, abbreviated month and year.
            if (getResources().getString(R.string.app_lng).equals("JA")) {
              sdf1 = new SimpleDateFormat("yyyy'年'MM'月'dd'日'");
            } else {
              sdf1 = new SimpleDateFormat("EEE, d MMM yyyy");
            }

            if (flg == 0) { 
            
              db2.execSQL("insert into chizu_memo(location, lat, lng, memo, date)  VALUES(?, ?, ?, ?, ?) ",
                  new Object[]{address, lat, lng, et_com.getText().toString(), sdf1.format(date1)});

            } else {
            
              // Only the memo changes on update; location, coordinates and the original date are
              // kept.
              db2.execSQL("update chizu_memo set memo = ? where _id = ? ",
                  new Object[]{et_com.getText().toString(), id}); 
              
            }

          } catch (Exception e){
            // Not saved: the screen stays open with the text, so that it can be posted again.
            odb.close();
            Toast.makeText(AbcTimePost.this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
          };

          // Closed and followed by RESULT_OK once the write succeeded.
          odb.close();

          Intent i = new Intent();
          // The empty intent carries no data; callers only see the result code.
          setResult(Activity.RESULT_OK, i);

          finish();
        }
      }
    });

  }

}
