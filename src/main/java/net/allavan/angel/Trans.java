/*
 * Lets the user translate either a web page address or plain text into the language chosen in a
 * spinner; the chosen index is kept in shared preferences under "SET_LANG". A page address, which
 * can arrive in the "URL15" extra, is turned into a translation-page URL and handed back to the
 * calling activity. Plain text is queued through a GUI-thread Handler, and that runnable cancels
 * any earlier future before it submits a TranslateTask3 to a single-thread executor. The task
 * reports back through setTranslated, which switches to the GUI thread to show the result with its
 * share and speak buttons. Speech recognition can fill the input box, and text-to-speech can read
 * the result aloud.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class Trans extends Activity implements TextToSpeech.OnInitListener {
    /**
     * Page address taken from the launching intent, with about:blank and file: addresses blanked;
     * it is passed to TranslateTask3 as its from argument.
     */
    private String trans_url = "";

	private EditText origText;
    private Spinner toSpinner;
    private ImageButton img_t2p,img_sh;
    private TextView trans_txt, copy_txt;
    private Button go_trans;

    private LinearLayout shareLay;

    /**
     * set_la is the committed language index used by every request and speech lookup, while
     * tmp_lang follows the spinner and is copied into set_la only when Translate is tapped.
     */
    private int set_la = 0;
    private int tmp_lang = 0;

    private ExecutorService transThread;
    /**
     * Future of the most recently submitted translation, kept so the next request can interrupt it
     * before it starts another.
     */
    private Future<?> transPending;
    private Handler guiThread;
    private Runnable updateTask;

    /* Text to Speech */
    private TextToSpeech tts;

    /**
     * Readiness of the speech engine is not tracked; the speak button checks language availability
     * each time instead.
     */
    @Override
    public void onInit(int status) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one the speech button uses; the first entry is the recognizer's
        // top candidate.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results.size() > 0) origText.setText(results.get(0));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trans);

        /* Text to Speech */
        tts = new TextToSpeech(this.getApplicationContext(), this);

        Intent i_src = getIntent();
        if(i_src != null){
            Bundle e_src = i_src.getExtras();
            trans_url = e_src.getString("URL15");
        }

        // These two kinds of address are cleared, so the input box starts empty rather than
        // offering them for translation.
        if(trans_url.equals("about:blank")) trans_url = "";
        if(trans_url.startsWith("file:")) trans_url = "";

        origText = (EditText) findViewById(R.id.original_text);
        origText.setText(trans_url);
        // Selecting the whole prefilled address means that typing replaces it instead of appending
        // to it.
        origText.setSelection(0,trans_url.length());

        origText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consuming Enter on key-down stops a newline from being inserted, which keeps the
                // input to one line.
                if(event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });

        ImageButton speechButton = (ImageButton) findViewById(R.id.go_speech);
        speechButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                try{
                    // Cleared first so that the recognized text replaces whatever was in the box.
                    origText.setText("");
                    Intent intent = new Intent();
                    intent.setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT,getResources().getString(R.string.app_32));
                    startActivityForResult(intent, 1);
                }catch(ActivityNotFoundException e){
                    Toast.makeText(Trans.this,getResources().getString(R.string.app_33), Toast.LENGTH_LONG).show();
                    String url;
                    if(getResources().getString(R.string.app_lng).equals("JA")){
                        url = "market://search?q=Google 音声検索";
                    }else{
                        url = "market://search?q=Google voice search";
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException anfe) {
                    }
                }
            }
        });

        //Language Spinner//
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Index of the last committed language, with 0, the first spinner entry, as the default.
        set_la = prefs.getInt("SET_LANG", 0);

        toSpinner = (Spinner)findViewById(R.id.to_language);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.languages, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        toSpinner.setAdapter(adapter);
        toSpinner.setSelection(set_la);

        toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only remembered here; it is saved to preferences and to set_la when Translate is
                // tapped.
                tmp_lang = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        shareLay = (LinearLayout) findViewById(R.id.share_layout);
        shareLay.setVisibility(View.GONE);

        img_sh = (ImageButton)findViewById(R.id.share_btn);
        img_sh.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent share_i = new Intent(Intent.ACTION_SEND);
                share_i.setType("text/plain");
                share_i.putExtra(Intent.EXTRA_TEXT, trans_txt.getText().toString());
                try{
                    startActivityForResult(share_i, 9);
                }catch(android.content.ActivityNotFoundException ignored){
                }
            }
        });

        img_t2p = (ImageButton)findViewById(R.id.sp_img_btn);
        img_t2p.setVisibility(View.GONE);
        img_t2p.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Locale locale = null;

                    // Only indices 0 and 2 to 5 map to a speech locale; guiSetText shows this
                    // button only for those indices.
                    switch(set_la){
                        case 0:
                            locale = Locale.ENGLISH;
                        break;
                        case 2:
                            locale = Locale.FRENCH;
                        break;
                        case 3:
                            locale = Locale.GERMAN;
                        break;
                        case 4:
                            locale = new Locale("spa","ESP");
                        break;
                        case 5:
                            locale = Locale.ITALIAN;
                        break;
                        default:
                    }

                // Negative results mean the language or its data is unavailable; zero and above
                // mean some level of support.
                if(tts.isLanguageAvailable(locale) >= 0){
                    tts.setLanguage(locale);
                    if(tts.isSpeaking()) tts.stop();

                    HashMap<String, String> speakParams = new HashMap<String, String>();
                    // Speech is routed to the ring audio stream rather than the default one.
                    speakParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_RING));
                    tts.speak(trans_txt.getText().toString(), TextToSpeech.QUEUE_FLUSH, speakParams);
                }else{
                    Toast.makeText(Trans.this, getResources().getText(R.string.trans_msg2), Toast.LENGTH_LONG).show();
                }
            }
        });

        trans_txt = (TextView)findViewById(R.id.translated_text);
        trans_txt.setVisibility(View.GONE);

        copy_txt = (TextView)findViewById(R.id.translated_copyright);
        copy_txt.setVisibility(View.GONE);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        go_trans = (Button)findViewById(R.id.go_language);
        go_trans.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
            	
        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Trans.this);
        		SharedPreferences.Editor editor = preferences.edit();
        		// The choice is committed before any request is built, so both the page URL and
        		// the text task use the new language.
        		editor.putInt("SET_LANG", tmp_lang);
        		editor.commit();
                set_la = tmp_lang;

        		if(origText.getText().toString().startsWith("http") && origText.getText().toString().length() > 11){
                    final String SCHEME = "http://";

                    Intent i = new Intent();

                    String tr_url = "";
                    try {
                        // The source language is left to auto-detection, the target comes from
                        // ret_tl_str (for example index 3 gives "de"), and the address goes
                        // URL-encoded in the u parameter; if encoding fails, an empty string is
                        // still returned.
                        tr_url = SCHEME+"translate.google.com/translate?sl=auto&tl="+ret_tl_str(set_la)+"&u="+URLEncoder.encode(origText.getText().toString(),"UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                    }

                    i.putExtra("TRANS_URL", tr_url);

                    // The caller receives the translation-page URL under "TRANS_URL", and this
                    // activity closes.
                    setResult(Activity.RESULT_OK, i);

                    Trans.this.finish();
                }else{
                	if(origText.getText().toString().length() > 0){
                        // Clears any earlier result and its buttons and shows a placeholder until
                        // the worker posts the new text.
                        if(tts.isSpeaking()) tts.stop();
                        shareLay.setVisibility(View.GONE);
                        img_t2p.setVisibility(View.GONE);
                        copy_txt.setVisibility(View.GONE);
                        trans_txt.setVisibility(View.VISIBLE);
                        trans_txt.setText(R.string.trans_start);
        				// Removing an unrun post first means repeated taps leave at most one
        				// updateTask waiting on the GUI thread.
        				guiThread.removeCallbacks(updateTask);
        				guiThread.post(updateTask);
                	}else{
                        Toast.makeText(Trans.this, getResources().getText(R.string.trans_msg1), Toast.LENGTH_SHORT).show();
                	}
                }
            }
        });

        initThreading();
    }

    /**
     * Maps a spinner index to the target language code, and any index without a case falls back to
     * "en"; for example 13 gives "zh-CN", which TranslateTask3 renames before sending.
     */
    private String ret_tl_str(int set_la){
     String ret = "en";
        switch(set_la){
            case 0:
                ret = "en";
            break;
            case 1:
                ret = "ja";
            break;
            case 2:
                ret = "fr";
            break;
            case 3:
                ret = "de";
            break;
            case 4:
                ret = "es";
            break;
            case 5:
                ret = "it";
            break;
            case 6:
                ret = "pt";
            break;
            case 7:
                ret = "ar";
            break;
            case 8:
                ret = "ru";
            break;
            case 9:
                ret = "ms";
            break;
            case 10:
                ret = "hi";
            break;
            case 11:
                ret = "ur";
            break;
            case 12:
                ret = "ko";
            break;
            case 13:
                ret = "zh-CN";
            break;
            case 14:
                ret = "zh-TW";
            break;
            default:
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
    	// Interrupts a running translation and drops queued ones; later submits then throw
    	// RejectedExecutionException, which updateTask catches.
    	transThread.shutdownNow();
    	super.onDestroy();
        if(tts != null){
            tts.shutdown();
        }
    }
    
    private void initThreading() {
    	// The Handler is bound to the thread running onCreate, so every runnable posted to it
    	// touches views on the GUI thread.
    	guiThread = new Handler();
    	transThread = Executors.newSingleThreadExecutor();
    	
    	updateTask = new Runnable() {
    		public void run() {
    			// Text is read here on the GUI thread and passed by value, so the worker never
    			// reads the view.
    			String original = origText.getText().toString().trim();
    			
    			// cancel(true) interrupts the earlier worker, and its interrupted checks make it
    			// return the sentinel and skip its update.
    			if(transPending != null) {
    				//Cancel any pending update task.
    				transPending.cancel(true);
    			}
    			
    			try {
    		    	TranslateTask3 translateTask = new TranslateTask3(
    		    			Trans.this,
    		    			original,
    		    			trans_url,
    		    			ret_tl_str(set_la));

    				transPending = transThread.submit(translateTask);
    			} catch (RejectedExecutionException rejected) {
    				//Unable to schedule a new translate task.
    			}
    		}
        };
    }
    
    /**
     * Called on the worker thread, so the text is handed to guiSetText rather than set directly.
     */
    public void setTranslated(String translated) {
		guiSetText(trans_txt, translated);
    }
    
    private void guiSetText(final TextView view, final String text) {
    	guiThread.post(new Runnable() {
    		public void run() {
    			shareLay.setVisibility(View.VISIBLE);
    			// The speak button appears only for language indices that have a speech locale in
    			// the speak button's switch.
    			if(set_la == 0 || (set_la >= 2 && set_la <= 5)) img_t2p.setVisibility(View.VISIBLE); 
    			view.setText(text);
    			copy_txt.setVisibility(View.VISIBLE);
    		}
    	});
    }
}
