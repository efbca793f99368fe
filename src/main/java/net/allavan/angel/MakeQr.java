/*
 * Shows a QR code for the string passed in the "url" extra. A placeholder image and spinner appear
 * first, a background thread fetches a 300x300 QR image from a remote chart service, and a message
 * to the UI-thread handler shows it and dismisses the spinner. The bitmap shared by the two
 * threads also gates the save menu item, which asks for a file name and writes a JPEG into a
 * download folder on external storage, asking before it overwrites an existing file.
 */
package net.allavan.angel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Runnable so that the activity itself is the body of the fetch thread started in onCreate.
 */
public class MakeQr extends Activity implements Runnable {
    private ProgressDialog progressDialog;
    private final int FP=-1;
    private ImageView iv=null;
    private String url="";
    /**
     * Written by the fetch thread and read on the UI thread after the handler message; stays null
     * if the fetch or decode failed.
     */
    private Bitmap image=null;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        iv = new ImageView(this);
        iv.setImageDrawable(getResources().getDrawable(R.drawable.abc_temp));
        setContentView(iv,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));

        Bundle extras = getIntent().getExtras();

        // With no extras at all, the activity ends as cancelled before the spinner or thread is
        // started.
        if(extras!=null){
            this.url=extras.getString("url");
        }else{
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        this.progressDialog = new ProgressDialog(MakeQr.this);
        this.progressDialog.setMessage(getResources().getString(R.string.galapqr));
        this.progressDialog.setIndeterminate(false);
        // Cancelling only hides the spinner; the fetch keeps running, and the image still appears
        // when it ends.
        this.progressDialog.setCancelable(true);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.show();

        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Built on the UI thread when the activity is constructed, so handleMessage runs there and may
     * touch the views; the message content is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(image !=null) iv.setImageBitmap(image);
            progressDialog.dismiss();
        }
    };

    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result = super.onCreateOptionsMenu(menu);

        menu.add(0, 0, 0, R.string.galap11).setIcon(android.R.drawable.ic_menu_save);

        return result;
    }

    /*メニュー生成*/
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the menu is shown, so saving stays disabled until a bitmap exists; save_sd
        // reaches image.compress only through this item.
        if(image==null){
            menu.findItem(0).setEnabled(false);
        }else{
            menu.findItem(0).setEnabled(true);
        }
        return true;
    }
    /**
     * uwa 1 overwrites without asking, and any other value prompts when the file exists. With no
     * DL_DIR2 preference and the name "QRcode.jpg", the path is the external storage root plus
     * "/download/QRcode.jpg".
     */
    public void save_sd(String filename,int uwa) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert).setMessage(R.string.set_sd_txt2).setPositiveButton("OK", null).show();
            return;

        } else {
            SharedPreferences prefs_down = PreferenceManager.getDefaultSharedPreferences(this);
            String strDir=prefs_down.getString("DL_DIR2", Environment.getExternalStorageDirectory().getPath()+"/download");

            String strPath=strDir+"/"+filename;

            FileOutputStream fos = null;
            try {
                File imageFile = new File(strPath);
                File dir = new File(strDir);

                // The mkdirs result is not checked; a folder that cannot be made shows up as a
                // failure when the stream is opened.
                if(!dir.exists()) dir.mkdirs();

                // Returns right after showing the question; Yes calls save_sd again with uwa 1,
                // which skips this branch and writes.
                if(imageFile.exists() && uwa!=1){
                    /* save AlertDialog */
                    AlertDialog.Builder adbuilder = new AlertDialog.Builder(this);
                    adbuilder.setMessage(R.string.set_sd_txt5);
                    adbuilder.setPositiveButton( R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    save_sd(filename,1);
                                    dialog.dismiss();
                                }
                            });
                    adbuilder.setNegativeButton( R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    adbuilder.show();
                    return;
                }

                try {
                    fos = new FileOutputStream(strPath);
                    if(fos!=null){
                        // JPEG at quality 100; a false return from compress is turned into an
                        // IOException so that it shows the failure toast.
                        if (!image.compress(Bitmap.CompressFormat.JPEG, 100, fos)) throw new IOException();
                        fos.close();
                    }
                }catch(Exception e3){
                    if (fos != null) {
                        try{fos.close();}catch(Exception e4){}
                    }
                    // Reported by the catch below instead of the saved message.
                    throw e3;
                }
                // Registers the new file with the media scanner so that gallery apps can list it.
                MediaScannerConnection.scanFile(
                        this,
                        new String[]{strPath},
                        new String[]{"image/jpeg"},
                        null
                );
                Toast.makeText(this,getResources().getText(R.string.set_sd_txt3)+"\n\n"+strPath,Toast.LENGTH_LONG).show();
            }catch(OutOfMemoryError e){
                Toast.makeText(this,getResources().getText(R.string.set_sd_txt4),Toast.LENGTH_LONG).show();
            }catch(Exception e){
                Toast.makeText(this,getResources().getText(R.string.set_sd_txt4),Toast.LENGTH_LONG).show();
            }
        }
    }
    public boolean onOptionsItemSelected(MenuItem menu_item) {
        boolean flg = true;
        switch (menu_item.getItemId()) {
            case 0:
                final EditText edtInput = new EditText(this);
                // The name offered by default; whatever the user types is used as is and appended
                // to the folder path.
                edtInput.setText("QRcode.jpg");
                AlertDialog.Builder adbuilder = new AlertDialog.Builder(this);
                adbuilder.setIcon(android.R.drawable.ic_menu_save);
                adbuilder.setTitle(R.string.set_sd_txt1);
                adbuilder.setView(edtInput);
                adbuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                save_sd(edtInput.getText().toString(),0);
                                dialog.dismiss();
                            }
                        });
                adbuilder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                adbuilder.show();
                break;
            default:
                flg = super.onOptionsItemSelected(menu_item);
        }
        return flg;
    }

    /**
     * MalformedURLException and IOException are swallowed, and the handler message is sent after
     * both success and those errors, so the spinner is dismissed and a failed fetch leaves the
     * placeholder shown.
     */
    public void run() {
        try {
            // The text is URL-encoded before being appended as the chl query parameter, with a
            // 300x300 size and UTF-8 output requested.
            URL url = new URL("http://chart.apis.google.com/chart?cht=qr&chs=300x300&choe=UTF-8&chl="+URLEncoder.encode(this.url));
            InputStream in = url.openStream();
            // decodeStream returns null for data it cannot decode, which leaves image null and the
            // save item disabled.
            this.image=BitmapFactory.decodeStream(in);
            in.close();

        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }

        // 画像を画面に設定
        handler.sendEmptyMessage(0);
    }

    protected void onDestroy(){
        super.onDestroy();
        // Closed here when the fetch has not ended, e.g. on rotation; the later dismiss does nothing.
        if (progressDialog != null) progressDialog.dismiss();
    }
}
