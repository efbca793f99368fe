/*
 * Signs in to a bookmarking service with credentials from the launching intent, then posts a batch
 * of title and URL pairs with one shared tag on a background thread, and reports back to the
 * caller through a GBR result extra. onCreate reads the extras, builds the client and starts run()
 * on a new thread. run() signs in, fetches the sig token, then posts each pair in order. The
 * handler carries numeric codes from that worker thread to the UI thread, which updates the status
 * text or finishes.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GBook2 extends Activity implements Runnable {

	private GoogleBookmarksClient client;
	private String signature;
	private String google_id, google_pass;
	private String[] google_string;
	private String[] google_title;
	private String google_tag;
	private int getgb_ct = 0;

	/**
	 * Lazily captures the quoted value of the hidden sig input; for example, `<input type=hidden
	 * name=sig value="abc"` yields abc.
	 */
	private static final Pattern SAVE_SIG_PATTERN = Pattern
			.compile("<input type=hidden name=sig value=\"(.*?)\"");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gbook);

		Intent i_flg = getIntent();
		if (i_flg != null) {
			google_id = i_flg.getExtras().getString("google_id");
			google_pass = i_flg.getExtras().getString("google_pass");
			google_string = i_flg.getExtras().getStringArray("google_string");
			google_title = i_flg.getExtras().getStringArray("google_title");
			google_tag = i_flg.getExtras().getString("google_tag");
		}
		client = new GoogleBookmarksClient(google_id, google_pass);

		// 処理を実行
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * When the pattern finds nothing, signature keeps its earlier value (null on the first call),
	 * and that is what doPost receives.
	 */
	public void refreshSignature() {
		final String savePageText = client
				.doGet("http://www.google.com/bookmarks/mark?op=edit&output=popup");

		Matcher matcher = SAVE_SIG_PATTERN.matcher(savePageText);
		if (matcher.find()) {
			signature = matcher.group(1);
		}
	}

	/**
	 * Built during field initialisation on the UI thread, so handleMessage runs there; codes are 0
	 * for done, 1 for started and 2 for one more entry posted.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 完了を返す
				Intent i = new Intent();
				i.putExtra("GBR", 0);
				setResult(RESULT_OK, i);
				finish();
				break;
			case 1:
				TextView tv_gbr = (TextView) findViewById(R.id.gbr_txt);
				tv_gbr.setText(getResources().getString(
						R.string.bmn_a20));
				break;
			case 2:
				// 進捗を表示
				TextView tv_gbr2 = (TextView) findViewById(R.id.gbr_txt);
				// After three posts the text is bmn_a21, then 3, then bmn_al7 and bmn_al8.
				tv_gbr2.setText(getResources().getString(R.string.bmn_a21)
						+ getgb_ct
						+ getResources().getString(R.string.bmn_al7)
						+ getResources().getString(R.string.bmn_al8));
				break;
			}
		}
	};

	public void run() {
		checkLoggedin();
		// A failed sign-in has set GBR 1 and finished; nothing is posted then.
		if (!client.isLoggedin()) return;
		handler.sendEmptyMessage(1);
		refreshSignature();
		// An exception from any post ends the loop and skips the remaining entries, yet code 0 is
		// still sent, so the caller receives GBR 0.
		try {
			getgb_ct = 0;
			// google_string is read at the same index as google_title, so it must be at least as
			// long.
			for (int i = 0; i < google_title.length; i++) {
				client.doPost(google_title[i], google_string[i], google_tag,
						signature);
				getgb_ct++;
				handler.sendEmptyMessage(2);
			}
		} catch (Exception e) {
			// nothing
		}
		handler.sendEmptyMessage(0);
	}

	/**
	 * Login is tried only when the client is not already signed in; a false return and an
	 * IOException both end with GBR 1.
	 */
	private void checkLoggedin() {
		if (!client.isLoggedin()) {
			try {
				if (client.login() == false) {
					// 処理中断
					Intent i = new Intent();
					i.putExtra("GBR", 1);
					setResult(RESULT_OK, i);
					finish();
				}
			} catch (IOException e) {
				// 処理中断
				Intent i = new Intent();
				i.putExtra("GBR", 1);
				setResult(RESULT_OK, i);
				finish();
			}
		}
	}
}
