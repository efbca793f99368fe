/*
 * Passes whatever started it on to the Angel activity as an ACTION_VIEW intent and then closes: a
 * viewed URI is forwarded, a voice-search result opens its first result URL, and any other action
 * opens about:blank.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

public class Anzel extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// インテントを取得
		Intent intent = getIntent();
		String action = intent.getAction();

		
        if (Intent.ACTION_VIEW.equals(action)) {
		// ACTION_VIEW の時の処理(呼び出し元：ブラウザなど)
			String first_uri = "http://google.jp";;
				try
				{
					// With no data URI, toString throws and the empty catch keeps the fallback
					// address.
					first_uri = intent.getData().toString();
				}
				catch(Exception e){};

				
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setClassName("net.allavan.angel","net.allavan.angel.Angel");
			i.setData(Uri.parse(first_uri));
			startActivity(i);			
			
		} else if ("android.speech.action.VOICE_SEARCH_RESULTS".equals(action)) {
		// VOICE_SEARCH_RESULTS の時の処理(呼び出し元:音声検索を行う各アプリ)
			ArrayList strings = intent.getStringArrayListExtra("android.speech.extras.VOICE_SEARCH_RESULT_STRINGS");
			
			if (strings != null)
			{
				ArrayList urls = intent.getStringArrayListExtra("android.speech.extras.VOICE_SEARCH_RESULT_URLS");
				int key_count = strings.size();
				
				// The first URL is opened only when both lists exist, are non-empty and have the
				// same length; otherwise nothing is started.
				if ( (urls != null) && key_count > 0 && (key_count == urls.size()) )
				{
					String base_url = (String) urls.get(0);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setClassName("net.allavan.angel", "net.allavan.angel.Angel");
					i.setData(Uri.parse(base_url));
					startActivity(i);
				} 
			}
			
		} else {
		// それ以外の時の処理
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setClassName("net.allavan.angel","net.allavan.angel.Angel");
			i.setData(Uri.parse("about:blank"));
			startActivity(i);
		}

		// Reached on every path, so this activity never stays open.
		finish();
	}
}
