/*
 * Edits one booklet row's title and source text, or creates a new row when the caller passes no
 * usable id. onCreate reads BOOK_ID and BOOK_POSITION from the intent and preloads that row's
 * fields. Save writes either an update or an insert and returns RESULT_OK, while Cancel finishes
 * without setting a result.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class Booknote extends Activity {

	private EditText mText;
    private EditText mTitle;
    private OrochiDb odb;
	/**
	 * After onCreate, an empty value means a new row; otherwise it holds the _id to update.
	 */
	private String id = "";
	/**
	 * The caller's list position as a string, stored as st for a new row.
	 */
	private String position = "";
	@Override
	protected void onDestroy() {
		super.onDestroy();
                  odb.close();
	}	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_note);			
		mTitle = (EditText) findViewById(R.id.sc_ti);
        mText = (EditText) findViewById(R.id.sc_note);
        // Sets allowEmoji in the input method extras of both text fields.
        Bundle b = mTitle.getInputExtras(true);
        if (b != null)
                b.putBoolean("allowEmoji", true);
        b = mText.getInputExtras(true);
        if (b != null)
                b.putBoolean("allowEmoji", true);
        odb = new OrochiDb(this);
        
        Intent i = getIntent();
		if (i != null) {
			try {
				// With no extras, the exception is caught and id stays empty, so Save inserts a
				// new row.
				id = i.getExtras().getString("BOOK_ID");
				position = "" + i.getExtras().getInt("BOOK_POSITION");
				SQLiteDatabase db = odb.getReadableDatabase();
				String SQL = "select title, src from booklet where _id = ? ";
				Cursor c = db.rawQuery(SQL, new String[] { id });
				if (c.moveToFirst()) {
					do {
						mTitle.setText(c.getString(0));
						mText.setText(c.getString(1));
					} while (c.moveToNext());
				}
				c.close();
			} catch (SQLException e) {
			} catch (Exception e) {
			}
		}
		// A missing BOOK_ID and "NA" both mean a new row, and both become empty so the Save check
		// can rely on id's length.
		if (id == null)	id = "";
		if (id.equals("NA"))	id = "";

		Button goButton = (Button) findViewById(R.id.sc_go_button);
		goButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Source text shorter than 14 characters is refused with a message, and nothing is
				// saved.
				if (mText.getText().toString().length() < 14) {
					Toast.makeText(Booknote.this,getResources().getString(R.string.sc_b16),Toast.LENGTH_SHORT).show();
				} else {
					if (id.length() > 0 && !id.equals("") && !id.equals("NA")) {
						SQLiteDatabase db = odb.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("title", mTitle.getText().toString());
						values.put("src", mText.getText().toString());							
						try {
							db.update("booklet",values, "_id = ?", new String[] { id });
						} catch (SQLException e) {
						}
					} else {
						SQLiteDatabase db = odb.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("title", mTitle.getText().toString());
						values.put("src", mText.getText().toString());	
						// New rows are always type "S", the type that Bookmarklet returns and
						// offers edit and delete for; st takes the caller's position so the row
						// sorts at that slot.
						values.put("type", "S");	
						values.put("st", position);
						try {
							db.insert("booklet", null, values);
						} catch (SQLException e) {
						}
					}
					Intent i = new Intent();
					// RESULT_OK is what makes Bookmarklet reload its list.
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});
		
		Button sc_cancel_button = (Button) findViewById(R.id.sc_cancel_button);
		sc_cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing without setResult gives the caller RESULT_CANCELED, so the list is not
				// reloaded.
				finish();
			}
		});		
    }	
}
