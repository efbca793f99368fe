/*
 * A one-screen memo editor that keeps its text in the app-private file memo.txt. onCreate loads
 * that file as UTF-8 and restores the selection and text size from default SharedPreferences, and
 * onPause writes the selection and the text back. Six image buttons move the cursor by sending
 * D-pad key events, start speech recognition (whose result onActivityResult splices into the
 * selection), and open a menu for sharing, text size and export. The export dialog sets the shared
 * field tmp_ts, which save_sd then reads to choose a charset before writing to external storage.
 * LinedEditText draws a rule under each line of text.
 */
package net.allavan.angel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

public class NoteEditor extends Activity {
    /**
     * App-private file name, read once in onCreate and rewritten in full on every onPause.
     */
    private static final String MEMO_FILE = "memo.txt";
    /**
     * Preference key read by the export dialog for the starting encoding index; its default
     * depends on app_lng.
     */
    private static final String PREF_FLGENC  = "FLGENC";

    private ImageButton[] note_btn = new ImageButton[6];
    /**
     * Encoding index shared between the export spinner and save_sd: 0 is ISO-8859-1, 2 is
     * ISO-2022-JP, 3 is SHIFT_JIS and 4 is EUC-JP, while 1 or any other value falls through to
     * UTF-8.
     */
    private int tmp_ts = 1;

    private EditText mText;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first entry of the results list is inserted; any other candidates are
            // ignored.
            if (results.size() > 0) {
                CharSequence str = mText.getText();
                int tmp_st = mText.getSelectionStart();
                int tmp_ed = mText.getSelectionEnd();
        
                // A usable selection must lie inside the current text; otherwise the result is
                // appended at the end with the cursor after it.
                if(tmp_st != -1 && tmp_ed != -1 && str.length() >= tmp_st && str.length() >= tmp_ed){
                  int tmp_mp;
              
                  // A selection can be made backwards, so the ends are swapped to make tmp_st the
                  // lower index before taking substrings.
                  if(tmp_st  > tmp_ed ){
                    tmp_mp = tmp_ed;
                    tmp_ed = tmp_st;
                    tmp_st = tmp_mp;
               
                  }
               
                  // The four branches are the general splice head + result + tail, with an empty
                  // head or tail dropped. Example: "hello world" with selection 6..11 and result
                  // "there" becomes "hello there", and the cursor goes to the end.
                  if(str.length() == tmp_ed){
                    if(tmp_st == 0){
                      mText.setText(results.get(0));
                      mText.setSelection((results.get(0)).length());
                    }else{
                      mText.setText(str.toString().substring(0, tmp_st) + results.get(0));
                      mText.setSelection(mText.getText().length());
                    }
                  }else{
                    if(tmp_st == 0){
                      mText.setText(results.get(0) + str.toString().substring(tmp_ed));
                      mText.setSelection((results.get(0)).length());
                    }else{
                      // Example: "abcdef" with selection 2..4 and result "XY" gives "ab" + "XY" +
                      // "ef" = "abXYef", with the cursor at 2 + 2 = 4, just after the inserted
                      // words.
                      mText.setText(str.toString().substring(0, tmp_st) + results.get(0) + str.toString().substring(tmp_ed));
                      mText.setSelection((results.get(0)).length() + tmp_st);
                    }
                  }
                }else{
                    mText.setText(str + results.get(0));
                    mText.setSelection(mText.getText().length());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	   setContentView(R.layout.note_editor);
     mText = (EditText) findViewById(R.id.note);

        // Passing true creates the extras bundle if none exists. These keys are read only by input
        // methods that recognize them.
        Bundle extras = mText.getInputExtras(true);
        if (extras != null) {
            extras.putBoolean("allowEmoji", true);
            extras.putBoolean("allowDecoEmoji", true);
        }

        note_btn[0] = (ImageButton)findViewById(R.id.note_btn0);
        // Button B1 sends a down event and then an up event, a complete key press, through the
        // activity, so the focused editor moves its cursor left one step.
        note_btn[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){		
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_LEFT));
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DPAD_LEFT));
            }
        });
    
        // Button B2
        note_btn[1] = (ImageButton)findViewById(R.id.note_btn1);
        note_btn[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){		
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_UP));
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DPAD_UP));
            }
        });
        // Returning true consumes the long press, so the short-click cursor move does not also
        // run; the cursor jumps to the start of the text.
        note_btn[1].setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v){		
                mText.setSelection(0);
               return true;
            }
        });

        // Button B3
        note_btn[2] = (ImageButton)findViewById(R.id.note_btn2);
        note_btn[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){		
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_DOWN));
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DPAD_DOWN));
            }
        });
        // A long press puts the cursor after the last character.
        note_btn[2].setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v){		
                mText.setSelection(mText.getText().length());
                return true;
            }
        });

    // Button B4
    note_btn[3] = (ImageButton)findViewById(R.id.note_btn3);
        note_btn[3].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){		
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_RIGHT));
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DPAD_RIGHT));
            }
        });
    
         // Button B5
        note_btn[4] = (ImageButton)findViewById(R.id.note_btn4);
        // Button B5 starts free-form speech recognition with request code 1, the code
        // onActivityResult checks. If no activity handles it, a toast is shown and a store search
        // is opened instead, with the query chosen by app_lng; a second failure is silently
        // ignored.
        note_btn[4].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                try{
                    Intent intent = new Intent();
                    intent.setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(
                                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.app_32));
                    startActivityForResult(intent, 1);
                 }catch(ActivityNotFoundException e){
                    Toast.makeText(NoteEditor.this, getResources().getString(R.string.app_33), Toast.LENGTH_LONG).show();

                    String url = "";

                       if(getResources().getString(R.string.app_lng).equals("JA")){
                          url = "market://search?q=Google 音声検索";
                       }else{
                          url = "market://search?q=Google voice search";
                       }
                          Intent i = new Intent(Intent.ACTION_VIEW);
                          i.setData(Uri.parse(url));
                          try{
                             startActivity(i);
                          }catch (ActivityNotFoundException nothing){}
                 }
              }
        });

         // Button B6
        note_btn[5] = (ImageButton)findViewById(R.id.note_btn5);
        note_btn[5].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){		
                // The item order fixes the index test below: 0 shares the text, 1 changes text
                // size, and 2 exports.
                CharSequence[] items = {getResources().getString(R.string.galap09) , getResources().getString(R.string.setting_txt2), getResources().getString(R.string.setting_txt3)};
                new AlertDialog.Builder(NoteEditor.this)
                .setItems(
                items,
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialoginterface, int i){
                         if(i == 0){
                           Intent share_i = new Intent(android.content.Intent.ACTION_SEND);
                           share_i.setType("text/plain");
                           share_i.putExtra(Intent.EXTRA_TEXT, mText.getText().toString());
                           try{
                               // Started with request code 9, which onActivityResult lets pass
                               // unhandled.
                               startActivityForResult(share_i,9);
                           }catch (ActivityNotFoundException nothing){}

                         }else if(i==1){
                              // 文字サイズを変更するダイアログ
                                    AlertDialog.Builder b = new AlertDialog.Builder(NoteEditor.this);
                                        b.setTitle(R.string.setting_txt4);
                                        LayoutInflater factory_b = LayoutInflater.from(NoteEditor.this);
                                        View textEntryView = factory_b.inflate(R.layout.note_seekbar, null);
                                        b.setView(textEntryView);
                                          //SeekBarセットアップ
                                          SeekBar seekBar = (SeekBar)textEntryView.findViewById(R.id.seekBar);
                                          seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.prog));
                                          // Progress 0..20 maps to text size progress + 10, that
                                          // is 10..30 sp; the default of 8 gives 18 sp, matching
                                          // onCreate.
                                          seekBar.setMax(20);
                                          SharedPreferences pref0 = PreferenceManager.getDefaultSharedPreferences(NoteEditor.this);
                                          int prog_int = pref0.getInt("progress-val", 8);
                                          seekBar.setProgress(prog_int);
                                          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                                            public void onStartTrackingTouch(SeekBar seekBar){
                                            }
                                            // Each change is applied and committed at once, so
                                            // closing the dialog needs no extra save, and onCreate
                                            // reads the same "progress-val" key on the next
                                            // launch.
                                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                                                mText.setTextSize(progress+10);
                                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteEditor.this);
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putInt("progress-val", progress);
                                                editor.commit();
                                            }
                                            public void onStopTrackingTouch(SeekBar seekBar){
                                            }
                                        });
                                        b.setPositiveButton(R.string.qq, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                              dialog.dismiss();
                                            }
                                        });
                                   b.show();

                         }else{

                                             // メモをエクスポートするダイアログ
                                                SharedPreferences prefs_note = PreferenceManager.getDefaultSharedPreferences(NoteEditor.this);
                                                // The default index is 3 (SHIFT_JIS in save_sd) for
                                                // JA resources, else 1 (UTF-8).
                                                if(getResources().getString(R.string.app_lng).equals("JA")){
                                                  tmp_ts = prefs_note.getInt(PREF_FLGENC, 3);
                                                }else{
                                                  tmp_ts = prefs_note.getInt(PREF_FLGENC, 1);
                                                }
                                                  AlertDialog.Builder s = new AlertDialog.Builder(NoteEditor.this);
                                                  s.setIcon(android.R.drawable.ic_menu_save);
                                                  s.setTitle(R.string.set_sd_txt1);
                                                  LayoutInflater factory_c = LayoutInflater.from(NoteEditor.this);
                                                  final View bookEditView = factory_c.inflate(R.layout.bexport, null);
                                                  s.setView(bookEditView);
                                                  final EditText edtInput = (EditText) bookEditView.findViewById(R.id.export_edit);
                                                  // The suggested export name is the same as the
                                                  // private memo file name.
                                                  edtInput.setText("memo.txt");

                                                  final Spinner select_encoding = (Spinner) bookEditView.findViewById(R.id.jis_select);
                                                  // The five entries are added in the order that
                                                  // save_sd's tmp_ts mapping expects.
                                                  ArrayAdapter<SpinnerItem> adapter3 = new ArrayAdapter<SpinnerItem>(NoteEditor.this, android.R.layout.simple_spinner_item);
                                                 adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                  adapter3.add(new SpinnerItem(getResources().getString(R.string.setting_enc1)));
                                                  adapter3.add(new SpinnerItem(getResources().getString(R.string.setting_enc2)));
                                                  adapter3.add(new SpinnerItem(getResources().getString(R.string.setting_enc3)));
                                                  adapter3.add(new SpinnerItem(getResources().getString(R.string.setting_enc4)));
                                                  adapter3.add(new SpinnerItem(getResources().getString(R.string.setting_enc5)));
                                                  select_encoding.setAdapter(adapter3);
                                                  // The stored index is selected before the listener
                                                  // is attached; a later pick overwrites tmp_ts, which
                                                  // save_sd reads when OK is pressed.
                                                  select_encoding.setSelection(tmp_ts);
                                                  select_encoding.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                      tmp_ts = position;
                                                    }
                                                    public void onNothingSelected(AdapterView<?> parent) {
                                                    }
                                                  });
                                                  s.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                          // Passing 0 keeps the overwrite check, so an
                                                          // existing file first asks for confirmation.
                                                          save_sd(edtInput.getText().toString(), 0);
                                                          dialog.dismiss();
                                                    }
                                                    });
                                                    s.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                          dialog.dismiss();
                                                    }
                                                });
                                               s.show();
                          }
                      }
                 })
                .setOnCancelListener(
                  new DialogInterface.OnCancelListener(){
                        public void onCancel(DialogInterface dialog){
                        }
                 }).show();
	    }
    });

        // The soft keyboard stays hidden when the screen opens; the buttons and a tap on the text
        // give access to input.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A missing file, as on first run, leaves the editor empty, and read errors are ignored.
        // readLine drops line ends and "\n" is appended to each line, so text saved without a
        // final newline gains one on the next load and then stays the same.
        try {
            InputStream in = openFileInput(MEMO_FILE);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String s;
            while ((s = reader.readLine()) != null) {
                mText.append(s);
                mText.append("\n");
            }
            reader.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        // テキスト選択範囲をもとに戻す
        CharSequence str =  mText.getText();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int selectionStart = prefs.getInt("selection-start", -1);
        int selectionEnd = prefs.getInt("selection-end", -1);
        // -1 is the "never saved" default. The bounds check stops a stale selection from failing
        // against text that is now shorter.
        if (selectionStart != -1 && selectionEnd != -1 && str.length() >= selectionStart && str.length() >= selectionEnd) {
           mText.setSelection(selectionStart, selectionEnd);
        }

        // テキストサイズをもとに戻す
        int prog_int = prefs.getInt("progress-val", 8);
        mText.setTextSize(prog_int+10);
    }

    /**
     * Writes the editor text to external storage under DL_DIR2 (default: the storage root plus
     * "/download") using the charset picked by tmp_ts. uwa 1 skips the overwrite check. The
     * confirmation dialog's Yes button calls save_sd again with 1, so the write itself happens in
     * that second call.
     */
    public void save_sd(String filename, int uwa){
              // Without mounted external storage, only an alert is shown and nothing is written.
              if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                new AlertDialog.Builder(this)
                   .setIcon(android.R.drawable.ic_dialog_alert)
                   .setMessage(R.string.set_sd_txt2)
                   .setPositiveButton("OK", null)
                   .show();
              }else{
               // EXPORT MEMO DATA
                SharedPreferences prefs_down = PreferenceManager.getDefaultSharedPreferences(this);
                String directory = prefs_down.getString("DL_DIR2", Environment.getExternalStorageDirectory().getPath() +"/download");
                String filePath = directory + "/" + filename;
                String abc_enc = "UTF-8";
                      if(tmp_ts == 0){
                         abc_enc = "ISO-8859-1";
                       }else if(tmp_ts == 2){
                         abc_enc = "ISO-2022-JP";
                       }else if(tmp_ts == 3){
                         abc_enc = "SHIFT_JIS";
                       }else if(tmp_ts == 4){
                         abc_enc = "EUC-JP";
                        }
                try{
                    File dir = new File(directory);
                    // Missing parent directories are created so the FileOutputStream below can
                    // open the path.
                    if ( !dir.exists()){
                      dir.mkdirs();
                    }
                    File imageFile = new File(filePath);
                    if(imageFile.exists() && uwa != 1){
                           AlertDialog.Builder s = new AlertDialog.Builder(NoteEditor.this);
                            s.setMessage(R.string.set_sd_txt5);
                            s.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                      save_sd(filename, 1);
                                      dialog.dismiss();
                                }
                            });
                            s.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                      dialog.dismiss();
                                }
                            });
                           s.show();
                      }else{
                        try{
                           // FileOutputStream truncates an existing file, so a confirmed overwrite
                           // replaces the old content completely.
                           OutputStream out = new FileOutputStream(filePath);
                           PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, abc_enc));
                           writer.append(mText.getText().toString());
                           writer.close();
                           // PrintWriter keeps write errors to itself; a full disk is a failure.
                           if (writer.checkError()) throw new IOException();
                           Toast.makeText(this, getResources().getText(R.string.set_sd_txt3) +"\n\n" +filePath, Toast.LENGTH_LONG).show();

                        }catch(IOException e){
                            Toast.makeText(this, getResources().getText(R.string.set_sd_txt4), Toast.LENGTH_LONG).show();
                      }
                   }
                 }catch(OutOfMemoryError e){
                      Toast.makeText(this, getResources().getText(R.string.set_sd_txt4), Toast.LENGTH_LONG).show();
               }catch(Exception e){
                      Toast.makeText(this, getResources().getText(R.string.set_sd_txt4), Toast.LENGTH_LONG).show();
               }
            }
     }

    /**
     * ArrayAdapter shows each item by its toString, so the spinner label is just the stored name.
     */
    private class SpinnerItem {
        String name;
        SpinnerItem(String aname) {
            name     = aname;
        }
        public String toString() {
            return name;
        }
    }

    /**
     * Static nested, so the layout inflater can create it from XML without an enclosing activity
     * instance.
     */
    public static class LinedEditText extends EditText {
        private Rect mRect;
        private Paint mPaint;

        // we need this constructor for LayoutInflater
        public LinedEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
    
            mRect = new Rect();
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.STROKE);
            // ARGB colour with half alpha, a semi-transparent blue for the ruled lines.
            mPaint.setColor(0x800000FF);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = getLineCount();
            Rect r = mRect;
            Paint paint = mPaint;

            for (int i = 0; i < count; i++) {
                // getLineBounds fills r with the line's box and returns its baseline y. The rule
                // is drawn 4 px below the baseline across the full width, before super.onDraw, so
                // the text is painted over it.
                int baseline = getLineBounds(i, r);

                canvas.drawLine(r.left, baseline + 4, r.right, baseline + 4,
                        paint);
            }

            super.onDraw(canvas);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 画面の向きに合わせてサイズを決める
        float scale = getBaseContext().getResources().getDisplayMetrics().density;
        int editorSize = 0;
        // In landscape only the width is set, and in portrait only the height; the other dimension
        // keeps its layout value.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            editorSize = getWindowManager().getDefaultDisplay().getWidth() - (int) (36 * scale + 0.5f);
            mText.setWidth(editorSize);
        }else{
            editorSize = getWindowManager().getDefaultDisplay().getHeight()-(int) (60 * scale + 0.5f);
            mText.setHeight(editorSize);
        }
    }

    @Override
    protected void onPause() {
        // onPause runs whenever the screen is left, so the selection and text saved here are what
        // onCreate restores next time.
        super.onPause();

        // テキスト選択範囲を保存しておく
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("selection-start", mText.getSelectionStart());
        editor.putInt("selection-end", mText.getSelectionEnd());
        editor.commit();

        try {
            // MODE_PRIVATE replaces the whole file, and the text is written as UTF-8 to match the
            // reader in onCreate.
            OutputStream out = openFileOutput(MEMO_FILE, Context.MODE_PRIVATE);
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.append(mText.getText().toString());
            writer.close();
            if (writer.checkError()) throw new IOException();
        } catch (IOException e) {
            // The edits could not be kept: say so instead of losing them quietly.
            Toast.makeText(this, getResources().getText(R.string.set_sd_txt4), Toast.LENGTH_LONG).show();
        }
    }
}
