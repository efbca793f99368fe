/*
 * Copies the app's preference files, databases and private files into staging folders under
 * /angel/backup on external storage, then packs those folders plus the memo and readlater folders
 * into one dated zip in the download folder. onCreate shows a waiting text and starts run on a
 * worker thread. run does all file work and reports each outcome to handler by message code. The
 * handler runs on the thread that created the activity, so it changes the screen, shows toasts and
 * finishes. The entry names in the zip mirror the staging layout that AngelRestore unpacks into.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AngelBackup extends Activity implements Runnable {

  /**
   * Full path of the archive; run writes it before sending code 0 or 3, and the handler reads it
   * for those two toasts.
   */
  String zipfile = "";

	// ////////////////////////////////
	// 初回起動
	// ////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.backup);

		TextView txt = (TextView) findViewById(R.id.gbr_txt);
		txt.setText(this.getResources().getString(R.string.pri_msg_01));

    // Committing a value makes angel_back.xml exist in shared_prefs before run starts, so the
    // shared_prefs copy below includes it; commit writes synchronously, so the file is on disk
    // before the worker thread begins.
    SharedPreferences pref_b = getSharedPreferences("angel_back", MODE_PRIVATE);
    SharedPreferences.Editor editor_b = pref_b.edit();
    editor_b.putInt("hogehoge", 1);
    editor_b.commit();

		// All copying runs off the UI thread, and the thread talks back only through handler.
		Thread thread = new Thread(this);
		thread.start();

	}

	/**
	 * ハンドラによる非同期処理
	 */
  private Handler handler = new Handler() {
    // Codes: 0 means the archive was written, 1 means the backup was refused because GAGAGA is
    // false, 2 means copying has started, and 3 means the archive could not be created. Only 0 and
    // 1 set RESULT_OK; 3 finishes with the default result.
    public void handleMessage(Message msg) {

      Intent i = new Intent();

      switch (msg.what) {
        case 0:
          Toast.makeText(AngelBackup.this,  AngelBackup.this.getResources().getString(R.string.pri_msg_04) + zipfile, Toast.LENGTH_LONG).show();
          setResult(RESULT_OK, i);
          finish();
          break;
        case 1:
          Toast.makeText(AngelBackup.this,  AngelBackup.this.getResources().getString(R.string.pri_msg_03), Toast.LENGTH_LONG).show();
          Intent intent4 = new Intent(Intent.ACTION_VIEW);
          intent4.setData(Uri.parse("market://details?id=net.allavan.zohar"));
          // If no app handles the view intent, the exception is dropped and the activity still
          // finishes.
          try {
            startActivity(intent4);
          } catch(ActivityNotFoundException e) {
          }
          setResult(RESULT_OK, i);
          finish();
          break;
        case 2:
          TextView txt = (TextView) findViewById(R.id.gbr_txt);
          txt.setText(AngelBackup.this.getResources().getString(R.string.pri_msg_02));
          break;
        case 3:
          Toast.makeText(AngelBackup.this,  AngelBackup.this.getResources().getString(R.string.set_sd_txt4) + "\n\n" + zipfile, Toast.LENGTH_LONG).show();
          finish();
          break;
              }
    }
  };

  /**
   * With GAGAGA unset or false, run sends code 1 and copies nothing. Otherwise it stages
   * everything first and only then zips. The zip steps read back from the staging folders rather
   * than the private ones, so each staged file must be written before its zip step.
   */
  public void run() {

    SharedPreferences prefs_down = PreferenceManager.getDefaultSharedPreferences(this); 
    boolean ex_check = prefs_down.getBoolean("GAGAGA", false);

    if (ex_check == false) {
      handler.sendEmptyMessage(1);
    } else {

      handler.sendEmptyMessage(2);

      // The staging folders must exist because FileOutputStream does not create parent folders;
      // without them every file_copy into them fails silently. They are never emptied, so the zip
      // holds whatever they contain.
      String directory_memo1 = Environment.getExternalStorageDirectory().getPath() + "/angel/backup";
      File dir_memo1 = new File(directory_memo1);
      if(!dir_memo1.exists()){
        dir_memo1.mkdirs();
      }

      String directory_memo2 = Environment.getExternalStorageDirectory().getPath() + "/angel/backup/files";
      File dir_memo2 = new File(directory_memo2);
      if(!dir_memo2.exists()){
        dir_memo2.mkdirs();
      }

      String directory_memo3 = Environment
        .getExternalStorageDirectory().getPath()
        + "/angel/backup/shared_prefs";
      File dir_memo3 = new File(directory_memo3);
      if (!dir_memo3.exists()) {
        dir_memo3.mkdirs();
      }

      // The default preference file is staged at the root of the backup folder, and AngelRestore
      // reads this copy back into angel_back.xml; the loop below also stages it under
      // shared_prefs.
      String pre_date = "/data/data/" + this.getPackageName()
        + "/shared_prefs/" + this.getPackageName()
        + "_preferences.xml";

      String pre_back = Environment.getExternalStorageDirectory()
        .getPath()
        + "/angel/backup/"
        + this.getPackageName()
        + "_preferences.xml";

      file_copy(pre_date, pre_back);

      // /////////////
      // shard prefs
      // /////////////

      File shared_files = new File("/data/data/" + this.getPackageName() + "/shared_prefs/");

      // listFiles returns null when the folder is missing or unreadable, hence the check before
      // looping.
      if (shared_files.listFiles() != null) {
        for (File file : shared_files.listFiles()) {
          if (file.isFile()) {
            File back_file = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/shared_prefs/" + file.getName());
            file_copy(file, back_file);
          }
        }
      }

      String DB_NAME01 = "orochi.db";
      String DB_NAME02 = "feed.db";
      String DB_NAME03 = "downloads.db";
      String DB_NAME04 = "browser.db";
      String DB_NAME05 = "scripts";

      // Each database is copied only if present; a missing one leaves any older staged copy in
      // place, and that copy is still zipped.
      File DBfile01 = new File(getDatabasePath(DB_NAME01).getPath());
      File DBfile02 = new File(getDatabasePath(DB_NAME02).getPath());
      File DBfile03 = new File(getDatabasePath(DB_NAME03).getPath());
      File DBfile04 = new File(getDatabasePath(DB_NAME04).getPath());
      File DBfile05 = new File(getDatabasePath(DB_NAME05).getPath());

      if (DBfile01.exists()) {
        File DBfile11 = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/" + DB_NAME01);
        file_copy(DBfile01, DBfile11);
      }

      if (DBfile02.exists()) {
        File DBfile12 = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/" + DB_NAME02);
        file_copy(DBfile02, DBfile12);
      }

      if (DBfile03.exists()) {
        File DBfile13 = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/" + DB_NAME03);
        file_copy(DBfile03, DBfile13);
      }

      if (DBfile04.exists()) {
        File DBfile14 = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/" + DB_NAME04);
        file_copy(DBfile04, DBfile14);
      }

      if (DBfile05.exists()) {
        File DBfile15 = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/" + DB_NAME05);
        file_copy(DBfile05, DBfile15);
      }

      // ////////
      // files
      // ////////

      File targetDirectory = getFilesDir();

      if (targetDirectory.listFiles() != null) {
        for (File file : targetDirectory.listFiles()) {
          if (file.isFile()) {
            File back_file = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/files/" + file.getName());
            file_copy(file, back_file);
          }
        }
      }

      // The archive folder comes from the DL_DIR2 preference, falling back to download under
      // external storage.
      String directory = prefs_down.getString("DL_DIR2", Environment.getExternalStorageDirectory().getPath()+"/download");

      // The stamp is an eight-digit year, month and day, so a second backup on the same day reuses
      // the name and FileOutputStream truncates the first archive.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
      String tmp = sdf.format(new Date());

      zipfile = directory + "/angel_backup_" + tmp + ".zip";
      // The folder is created first because the stream will not create it; if the file still
      // cannot be opened, code 3 is sent and the staged copies stay behind.
      new File(directory).mkdirs();

      ZipOutputStream zos = null;
      try {
        zos = new ZipOutputStream(new FileOutputStream(zipfile));
      } catch (FileNotFoundException e) {
        // The download folder cannot take the archive: nothing is saved.
        handler.sendEmptyMessage(3);
        return;
      }

      // //////////////////
      // pre copy
      // //////////////////
      zip_copy(zos, Environment.getExternalStorageDirectory().getPath() + "/angel/backup/" + this.getPackageName() + "_preferences.xml", this.getPackageName() + "_preferences.xml");

      // //////////////////
      // db copy
      // //////////////////
      zip_copy(zos, Environment.getExternalStorageDirectory().getPath() + "/angel/backup/" + DB_NAME01, DB_NAME01);
      zip_copy(zos, Environment.getExternalStorageDirectory().getPath() + "/angel/backup/" + DB_NAME02, DB_NAME02);
      zip_copy(zos, Environment.getExternalStorageDirectory().getPath() + "/angel/backup/" + DB_NAME03, DB_NAME03);
      zip_copy(zos, Environment.getExternalStorageDirectory().getPath() + "/angel/backup/" + DB_NAME04, DB_NAME04);
      zip_copy(zos, Environment.getExternalStorageDirectory().getPath() + "/angel/backup/" + DB_NAME05, DB_NAME05);

      // //////////////////
      // shard copy
      // //////////////////
      File sa_files = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/shared_prefs/");
      // Entries get the prefixes shared_prefs/, files/, memo/ and readlater/, so unzipping into
      // the backup folder recreates the layout AngelRestore copies from.
      if (sa_files.listFiles() != null) {
        for (File file : sa_files.listFiles()) {
          if (file.isFile()) {
            zip_copy(zos, file.getPath(), "shared_prefs/" + file.getName());
          }
        }
      }

      // //////////////////
      // files copy
      // //////////////////
      File tmp_files = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/files/");
      if (tmp_files.listFiles() != null) {
        for (File file : tmp_files.listFiles()) {
          if (file.isFile()) {
            zip_copy(zos, file.getPath(), "files/" + file.getName());
          }
        }
      }

      // //////////////////
      // memo copy
      // //////////////////
      File memo_files = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/memo/");
      // Memo and readlater files are zipped straight from their live folders under /angel, not
      // staged.
      if (memo_files.listFiles() != null) {
        for (File file : memo_files.listFiles()) {
          if (file.isFile()) {
            zip_copy(zos, file.getPath(), "memo/" + file.getName());
          }
        }
      }

      // //////////////////
      // readlater copy
      // //////////////////
      File readlater_files = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/");
      if (readlater_files.listFiles() != null) {
        for (File file : readlater_files.listFiles()) {
          if (file.isFile()) {
            zip_copy(zos, file.getPath(), "readlater/" + file.getName());
          }
        }
      }

      // Closing writes the zip's central directory; without it the archive cannot be read back. A
      // failure here is ignored and code 0 is still sent.
      try {
        if (zos != null) {
          zos.close();
        }
      } catch (IOException e) {
      }

      handler.sendEmptyMessage(0);

    }
  }

  /**
   * Adds the file at zip_back as an entry named zip_name, streaming it through a 1 KB buffer. If
   * the source cannot be opened, the exception comes before putNextEntry, so no entry is added.
   * Other errors are swallowed and the caller goes on to the next file.
   */
  private void zip_copy(ZipOutputStream zos, String zip_back, String zip_name) {
    InputStream is = null;
    byte[] buf = new byte[1024];
    try {
      is = new FileInputStream(zip_back);
      ZipEntry ze = new ZipEntry(zip_name);
      zos.putNextEntry(ze);
      while (true) {
        int len = is.read(buf);
        if (len == -1) {
          break;
        }
        zos.write(buf, 0, len);
      }
    } catch (Exception e) {
    } finally {
      try {
        is.close();
        zos.closeEntry();
      } catch (Exception e) {
      }
    }

  }

  /**
   * Overwrites backupPRE with the whole of currentPRE through a channel transfer. It does nothing
   * when the source is absent, leaving any existing destination unchanged, and drops every error.
   */
  private void file_copy(File currentPRE, File backupPRE) {
    try {
      FileChannel src = null;
      FileChannel dst = null;
      if (currentPRE.exists()) {
        try {
          src = new FileInputStream(currentPRE).getChannel();
          dst = new FileOutputStream(backupPRE).getChannel();
          dst.transferFrom(src, 0, src.size());
        } catch (Exception e) {
        } finally {
          src.close();
          dst.close();
        }
      }
    } catch (Exception e2) {
    }
  }

  /**
   * Same copy as the File overload, taking paths.
   */
  private void file_copy(String moto, String saki) {
    try {
      FileChannel src = null;
      FileChannel dst = null;
      File currentPRE = new File(moto);
      File backupPRE = new File(saki);
      if (currentPRE.exists()) {
        try {
          src = new FileInputStream(currentPRE).getChannel();
          dst = new FileOutputStream(backupPRE).getChannel();
          dst.transferFrom(src, 0, src.size());
        } catch (Exception e) {
        } finally {
          src.close();
          dst.close();
        }
      }
    } catch (Exception e2) {
    }
  }

}
