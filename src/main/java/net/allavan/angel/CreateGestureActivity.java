/*
 * Lets the user draw one gesture and store it under a name taken from the launching intent. When
 * the intent asks, it also records the gesture's action and URL in the gesture_db table. onCreate
 * reads the extras and attaches the overlay listener, GesturesProcessor keeps the latest stroke in
 * mGesture, and the done and cancel handlers set the result and finish. mGesture is kept across
 * recreation through the saved state bundle.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public class CreateGestureActivity extends Activity {
	
	private View mDoneButton;
	private Gesture mGesture;
	private OrochiDb odb;
	/**
	 * Stays true when no extras arrive; when true, addGesture writes the database row and shows
	 * the save message, otherwise the edit message.
	 */
	private boolean g_flg = true;
	private String g_name = "";
	private int g_action = 0;
	private String g_url = "";
	
	
	/**
	 * A finished stroke shorter than this total length is cleared from the overlay.
	 */
	private static final float LENGTH_THRESHOLD = 120.0f;
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
        odb.close();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.create_gesture);
		
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			g_flg = b.getBoolean("G_FLG");
			g_name = b.getString("G_NAME");
			g_action = b.getInt("G_ACTION");
			g_url = b.getString("G_URL");			
		}
		
		// With action 0 the URL replaces the name, so the gesture is titled and stored under
		// g_url; for example, G_ACTION 0 with G_URL "x" gives the key "x".
		if (g_action == 0) {
			g_name = g_url;
		}
		
		this.setTitle(g_name);
		
		odb = new OrochiDb(this);
				
		mDoneButton = findViewById(R.id.done);
		GestureOverlayView overlay = (GestureOverlayView) findViewById(R.id.gestures_overlay);
		overlay.addOnGestureListener(new GesturesProcessor());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (mGesture != null) {
			outState.putParcelable("gesture", mGesture);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		mGesture = savedInstanceState.getParcelable("gesture");
		if (mGesture != null) {
			final GestureOverlayView overlay =
					(GestureOverlayView) findViewById(R.id.gestures_overlay);
			// Posted to the overlay's message queue rather than run at once, so the gesture is set
			// after this restore call has returned.
			overlay.post(new Runnable() {
				@Override
				public void run() {
					overlay.setGesture(mGesture);
				}
			});
			
			mDoneButton.setEnabled(true);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void addGesture(View v) {
		// With no drawn gesture nothing is stored and the result is RESULT_CANCELED.
		if (mGesture != null) {
			GestureLibrary store = GestureBuilderActivity.getStore();
			ArrayList<Gesture> existing = store.getGestures(g_name);
			if (existing != null && existing.size() > 0) {
				// Removes every gesture already under g_name, saving after each removal, so after
				// the add the name maps to just this gesture.
				for (int i = 0; i < existing.size(); i++) {
					store.removeGesture(g_name, existing.get(i));
					store.save();
				}
			}
			store.addGesture(g_name, mGesture);
			store.save();
			
			if (g_flg) {
				try {
					SQLiteDatabase dbg = odb.getWritableDatabase();
					ContentValues cvg = new ContentValues();
					cvg.put("name", g_name);
					cvg.put("action", g_action);
					cvg.put("atr1", g_url);
					// Updates the row whose name matches and inserts only when none was updated,
					// so each name keeps one row holding the latest action and URL.
					int updated = dbg.update("gesture_db", cvg , "name = ?" , new String[] { g_name });
					
					if (updated == 0) {
						dbg.insert("gesture_db", null, cvg);
					}
				} catch (SQLException e) {
				}
			}
			setResult(RESULT_OK);
				
			if (g_flg) {
				Toast.makeText(this, getString(R.string.ges_save_success), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, getString(R.string.ges_edit_success), Toast.LENGTH_SHORT).show();
			}
		}else{
			setResult(RESULT_CANCELED);
		}
		
		finish();
	}
	
	public void cancelGesture(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private class GesturesProcessor implements GestureOverlayView.OnGestureListener {
		public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
			mDoneButton.setEnabled(false);
			mGesture = null;
		}

		public void onGesture(GestureOverlayView overlay, MotionEvent event) {
		}

		public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
			mGesture = overlay.getGesture();
			// Short strokes are wiped from the overlay, but mGesture still holds what getGesture
			// returned.
			if (mGesture.getLength() < LENGTH_THRESHOLD) {
				overlay.clear(false);
			}
			mDoneButton.setEnabled(true);
		}
		
		public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
		}
	}
}
