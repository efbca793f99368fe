/*
 * Shows the memo text of one chizu_memo row, chosen by the _id passed in the ABC_ONE_ID extra,
 * with a button that closes the screen.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AbcUserOne extends Activity {

  private String user_id;
  private String one_st;

  private OrochiDb dbHelper;

  @Override
  protected void onDestroy() {
    super.onDestroy();
    dbHelper.close();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.abc_user_one);

    dbHelper = new OrochiDb(this);

    Intent i_flg = getIntent();
    if (i_flg != null) {
      // Bound as the _id in the query below; getExtras must not return null here.
      user_id = i_flg.getExtras().getString("ABC_ONE_ID");

      try {

        SQLiteDatabase dbread_user = dbHelper.getReadableDatabase();
        String sql_user = "select memo from chizu_memo where _id = ? ";
        Cursor cs_user = dbread_user.rawQuery(sql_user, new String[]{user_id});
        // If several rows matched, the last memo read wins; if none matched, one_st stays null.
        if (cs_user.moveToFirst()) {
          do {
     
            one_st = cs_user.getString(0);

          } while (cs_user.moveToNext());
        }
        cs_user.close();

      } catch (SQLException e) {
      } catch (Exception ne) {
      }
    
      Button close_button = (Button)findViewById(R.id.abc_one_close);
      close_button.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          finish();
        }
      });

      TextView cus_v = (TextView)findViewById(R.id.abc_one_txt);
      cus_v.setText(one_st);

      return;
    }
  }
}
