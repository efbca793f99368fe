/*
 * Matches a gesture drawn on the overlay against a gesture library kept in a private file, and
 * returns the best match's name to the caller. onCreate reads the display, message, strictness and
 * stroke-colour options from the extras and then loads the library. If the load fails, or MENU is
 * pressed, GestureBuilderActivity is opened with request code 14. Any result for that request
 * closes this screen. onGesturePerformed accepts the top prediction only when its score beats a
 * threshold chosen by ges_rec.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

public class GesView extends Activity implements
		GestureOverlayView.OnGesturePerformedListener {
	private GestureLibrary mLibrary;
	boolean msg_flg = true;
	/**
	 * These defaults hold only when there are no extras; if extras exist but a key is missing,
	 * getInt returns 0 and getBoolean returns false.
	 */
	private int ges_rec = 1, ges_stroke = 2;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of MENU is consumed; its key-up and all other keys go through normal
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
        	switch(event.getKeyCode()){
            case KeyEvent.KEYCODE_MENU:
				Intent ges_builder_i = new Intent(this, GestureBuilderActivity.class);
				startActivityForResult(ges_builder_i, 14);
				return true;
			default:
				break;
            }
        }
        return super.dispatchKeyEvent(event);
	} 


	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The activity finishes without calling setResult, so the caller gets RESULT_CANCELED
		// whatever the builder returned.
		if(requestCode == 14){
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ges_main);
		boolean f5_flg = true;

		// Read info
		Bundle b = getIntent().getExtras();
		if (b != null) {
			f5_flg = b.getBoolean("F5");
			msg_flg = b.getBoolean("MSG");
			ges_rec = b.getInt("REC");
			ges_stroke = b.getInt("STR");
		}

		// 全画面指定
		if (f5_flg) {
			// The mask is FLAG_FULLSCREEN and the value lacks that bit, so F5 true clears
			// fullscreen, and FLAG_LAYOUT_IN_SCREEN, being outside the mask, is not applied; F5
			// false turns fullscreen on.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
        mLibrary = GestureLibraries.fromPrivateFile(this, "galapagos_gesture");
        // load() returns false when the private file is missing or cannot be read; the gesture
        // listener is then never registered.
        if (!mLibrary.load()) {
            Intent ges_builder_i = new Intent(this, GestureBuilderActivity.class);
            startActivityForResult(ges_builder_i, 14);
            finish();
        } else {
            GestureOverlayView gestures =
                    (GestureOverlayView) findViewById(R.id.gestures);
    		// The certain and uncertain colours are set the same so a stroke keeps one colour
    		// while it is drawn; a value outside 0–8 leaves the overlay's default colours.
    		switch (ges_stroke) {
    			case 0:
    				gestures.setGestureColor(0xffff0000);
    				gestures.setUncertainGestureColor(0xffff0000);
    				break;
    			case 1:
    				gestures.setGestureColor(0xfff39800);
    				gestures.setUncertainGestureColor(0xfff39800);
    				break;
    			case 2:
    				gestures.setGestureColor(0xffffff00);
    				gestures.setUncertainGestureColor(0xffffff00);
    				break;
    			case 3:
    				gestures.setGestureColor(0xff90ee90);
    				gestures.setUncertainGestureColor(0xff90ee90);
    				break;
    			case 4:
    				gestures.setGestureColor(0xff00ff00);
    				gestures.setUncertainGestureColor(0xff00ff00);
    				break;
    			case 5:
    				gestures.setGestureColor(0xff9ca7e2);
    				gestures.setUncertainGestureColor(0xff9ca7e2);
    				break;
    			case 6:
    				gestures.setGestureColor(0xff0000ff);
    				gestures.setUncertainGestureColor(0xff0000ff);
    				break;
    			case 7:
    				gestures.setGestureColor(0xff800080);
    				gestures.setUncertainGestureColor(0xff800080);
    				break;
    			case 8:
    				gestures.setGestureColor(0xffef8f9c);
    				gestures.setUncertainGestureColor(0xffef8f9c);
    				break;
    		}
            gestures.addOnGesturePerformedListener(this);
        }
	}

	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

		// We want at least one prediction
		if (predictions.size() > 0) {
			// recognize returns predictions ordered best first, so index 0 holds the highest
			// score.
			Prediction prediction = predictions.get(0);
			
			// ジェスチャを認識
			double rscore = 1.0;
			if(ges_rec == 1){
				rscore = 2.0;
			} else if(ges_rec == 2){
				rscore = 3.0;
			} else if(ges_rec == 3){
				rscore = 4.5;
			} else if(ges_rec == 4){
				rscore = 6.0;
			}
			
			if (prediction.score > rscore) {
				String g_name = prediction.name;
				if(msg_flg){
					Toast.makeText(this, g_name,Toast.LENGTH_SHORT).show();
				}
				// On a match the name goes back in G_NAME and the screen closes; on a miss it
				// stays open for another try.
				Intent j = new Intent();
				j.putExtra("G_NAME", g_name);
				setResult(RESULT_OK, j);
				finish();

			} else {
				if(msg_flg){
					Toast.makeText(this, getResources().getString(R.string.gestures_recog),
                			Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
