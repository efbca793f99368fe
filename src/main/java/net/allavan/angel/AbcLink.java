/*
 * Shows one image that is downloaded in the background and lets the user save it as a JPEG.
 * onCreate shows a placeholder and a spinner, then starts run on a worker thread, using the "LIB"
 * extra as the id in the query. run stores the decoded bitmap in image and always signals handler,
 * which swaps the bitmap in and closes the spinner on the UI thread. The save menu item is enabled
 * only once image is non-null. Choosing it asks for a file name, and save_sd writes the file,
 * asking before it replaces an existing one.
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

public class AbcLink extends Activity implements Runnable {

	/**
	 * Used for both width and height, so the image view fills the whole window.
	 */
	private final int FP = ViewGroup.LayoutParams.FILL_PARENT;
	private ImageView iv = null;
	/**
	 * The id is used twice: in the download query and as the default file name when saving.
	 */
	private String lid = "";

    /**
     * Written by the worker thread in run and read on the UI thread. It stays null when the
     * download or decode fails, which keeps saving disabled.
     */
    private Bitmap image = null;
    private ProgressDialog progressDialog;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        this.iv = new ImageView(this); 
        this.iv.setImageDrawable(getResources().getDrawable(R.drawable.abc_temp));
		setContentView(this.iv, new ViewGroup.LayoutParams(FP,FP));
	    
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

    		this.lid = extras.getString("LIB");

    		this.progressDialog = new ProgressDialog(this); 
          	this.progressDialog.setMessage(
          			getResources().getString(R.string.galap15));
          	this.progressDialog.setIndeterminate(false);
          	this.progressDialog.setCancelable(true);
          	this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          	// The spinner is shown before the thread starts, so the dismiss in handler always has
          	// a dialog to close.
          	this.progressDialog.show();

          	Thread thread = new Thread(this);
          	thread.start();

        } else {
        	// With no extras no download is started, so the activity closes at once with a
        	// cancelled result.
        	setResult(RESULT_CANCELED);
    		finish();
        }
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, 0, 0, R.string.galap11)
        	.setIcon(android.R.drawable.ic_menu_save);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// This runs each time the menu is about to open, so the save item turns on as soon as a
    	// bitmap has arrived.
    	if (this.image == null) {
        	menu.findItem(0).setEnabled(false);
    	} else {
        	menu.findItem(0).setEnabled(true);
    	}
        return true;
    }

    /**
     * overwrite 1 skips the existence check, and any other value asks first. The Yes button calls
     * back in with 1, so the second pass writes over the file.
     */
    public void save_sd(String filename, int overwrite) {
    	// SDカードが使えるかどうかチェック
    	String status = Environment.getExternalStorageState();
    	if (!status.equals(Environment.MEDIA_MOUNTED)) {
    		new AlertDialog.Builder(this)
    			.setIcon(R.drawable.ic_dialog_alert)
    			.setMessage(R.string.set_sd_txt2)
    			.setPositiveButton("OK", null).show();
    	} else {
			SharedPreferences prefs_down =
				PreferenceManager.getDefaultSharedPreferences(this);
			// The folder comes from the DL_DIR2 preference. It defaults to the external storage
			// path plus "/download", and mkdirs creates any missing parents.
			final String directory = 
				prefs_down.getString("DL_DIR2", Environment.getExternalStorageDirectory().getPath()+"/download"); 
    		String filePath = directory + "/" + filename;
			FileOutputStream fos = null;
    		try {
				File dir = new File(directory);
				if (!dir.exists()) dir.mkdirs();
				File fp = new File(filePath);
				// For example, if the file exists and overwrite is 0, only the confirm dialog is
				// shown and nothing is written on this pass.
				if (fp.exists() && overwrite != 1) {
					final String filename2 = filename;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);   
		        	builder.setMessage(R.string.set_sd_txt5);
		        	builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int whichButton) {
		                	  save_sd(filename2,1);
		                	  dialog.dismiss();
		                  }
		        	});
		            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int whichButton) {
		                	  dialog.dismiss();
		                  }
		            });
		            builder.show();
				} else {
		    		try {
		    			fos = new FileOutputStream(filePath);
		    			if (fos != null) {
		    				// A false result from compress is turned into an IOException, so it
		    				// reaches the failure toast rather than the success one.
		    				if (!image.compress(Bitmap.CompressFormat.JPEG, 100, fos)) throw new IOException();
		    				fos.close(); 
		    			}
		    		} catch(Exception ifp) {
		    			if (fos != null) {
		    				try {
		    					fos.close();
		    				} catch (Exception closeError) {
		    				}
		    			}
		    			// Reported by the catch below instead of the saved message.
		    			throw ifp;
		    		}
					// The scan runs after the stream is closed, so the media store indexes the
					// finished JPEG.
					MediaScannerConnection.scanFile(this, new String[]{filePath}, new String[]{"image/jpeg"}, null);
					Toast.makeText(this, 
							getResources().getText(R.string.set_sd_txt3) + "\n" +
							"\n" + filePath, Toast.LENGTH_LONG).show();
				}
			} catch (OutOfMemoryError e) {
        	    Toast.makeText(this, 
        	    		getResources().getText(R.string.set_sd_txt4),
        	    		Toast.LENGTH_LONG).show();
			} catch(Exception e) {
				Toast.makeText(this, 
						getResources().getText(R.string.set_sd_txt4),
						Toast.LENGTH_LONG).show();
    		}
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case 0:
				final EditText edtInput = new EditText(this);
				// The default name is the id plus ".jpg"; for example, id "42" gives "42.jpg".
				edtInput.setText(this.lid+".jpg");
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setIcon(android.R.drawable.ic_menu_save);
	            builder.setTitle(R.string.set_sd_txt1);
	            builder.setView(edtInput);
	            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int whichButton) {
		                	  // Passing 0 means a name that already exists triggers the overwrite
		                	  // question.
		                	  save_sd(edtInput.getText().toString(), 0);
		                	  dialog.dismiss();
		                  }
		            } );
	            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int whichButton) {
		                	  dialog.dismiss();
		                  }
		            } );
	            builder.show();
	            return true;
    	}
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Runs on the worker thread, which keeps network I/O off the UI thread. Errors are swallowed
	 * and leave image null.
	 */
	public void run() {
        try {
            URL imageUrl = new URL("http://chat-backend.example/timepost2?id="+lid);
        	InputStream imageIs = imageUrl.openStream();
        	image = BitmapFactory.decodeStream(imageIs);
        	imageIs.close();
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
        // The message is sent whether or not the load worked, so the spinner is always dismissed.
        handler.sendEmptyMessage(0);
    }
	
    /**
     * The handler is built on the UI thread when the activity is created, so handleMessage runs
     * where views may be touched.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	if (image != null) {
        		iv.setImageBitmap(image);;
        	}
            progressDialog.dismiss();
        }
    };
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
