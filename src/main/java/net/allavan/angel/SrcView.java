/*
 * Downloads the text at the URL named in the starting intent on a background thread, then shows it
 * in a text view, or shows the exception text if the download fails. The worker sends its result
 * back through a handler on the main looper because views may only be changed on the main thread.
 * A button closes the screen.
 */
package net.allavan.angel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the source text of SRC_URL as it is fetched with SRC_MYU as the user agent.
 */
public class SrcView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.src_view);
		setTitle(R.string.srcview_title);
		final TextView text = (TextView) findViewById(R.id.src_no_txt);
		findViewById(R.id.src_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		final String url = getIntent().getStringExtra("SRC_URL");
		final String ua = getIntent().getStringExtra("SRC_MYU");
		// The handler is bound to the main looper so the posted runnable runs on the UI thread,
		// whichever thread posts it.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				String src;
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					// A missing or empty user agent leaves the connection's default User-Agent
					// header in place.
					if (ua != null && ua.length() > 0) {
						con.setRequestProperty("User-Agent", ua);
					}
					InputStream in = con.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					// read returns -1 at the end of the stream, and the greater-than-zero test
					// ends the loop on that and also on a zero-length read.
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
					in.close();
					// The bytes are decoded as UTF-8 whatever charset the server declares.
					src = out.toString("UTF-8");
				} catch (Exception e) {
					// Any failure ends up in the view as its exception text, for example a null
					// URL or an HTTP error status, which makes getInputStream throw.
					src = e.toString();
				}
				// The result is copied into a final local so that the anonymous runnable below can
				// capture it.
				final String shown = src;
				handler.post(new Runnable() {
					public void run() {
						text.setText(shown);
					}
				});
			}
		}).start();
	}
}
