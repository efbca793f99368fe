/*
 * Restores a backup made by AngelBackup. run unpacks the chosen zip into the /angel/backup staging
 * folder, then copies the staged preference files, databases, private files, memos and readlater
 * items back to their live locations. onCreate takes the archive path from the DIR extra and
 * starts run on a worker thread. run reports through handler; its code 0 calls end_go on the
 * activity's thread to load the backed-up default preferences into the live ones, and code 1 means
 * the archive could not be opened.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AngelRestore extends Activity implements Runnable {

  /**
   * Archive path from the DIR extra; without extras it stays empty, which makes unzip fail and
   * sends code 1.
   */
  String zipfile = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.backup);

    Bundle b = getIntent().getExtras();
    if (b != null) {
      zipfile = b.getString("DIR");
    }

		TextView txt = (TextView) findViewById(R.id.gbr_txt);
		txt.setText(this.getResources().getString(R.string.pri_msg_06));

		Thread thread = new Thread(this);
		thread.start();

	}

  /**
   * Copies every entry of angel_back, which run has just filled with the backed-up default
   * preference file, into the live default preferences. Going through an editor makes the
   * in-memory instance take the values instead of having its file replaced under it. Integer and
   * Boolean keep their type, while anything else, such as a Long, Float or string set, is stored
   * as its toString text. Keys absent from the backup keep their current values.
   */
  public void end_go() {

    // angel_back was just replaced on disk (and AngelBackup may have loaded it in this process):
    // MODE_MULTI_PROCESS reads it again instead of the copy held in memory.
    SharedPreferences pref_b = getSharedPreferences("angel_back", MODE_MULTI_PROCESS);
    Map<String, ?> keys = pref_b.getAll();

    SharedPreferences prefs_down = PreferenceManager.getDefaultSharedPreferences(this); 
    SharedPreferences.Editor editor_b = prefs_down.edit();

    for (Map.Entry<String, ?> entry : keys.entrySet()) {
      if (entry.getValue() instanceof Integer) {
        editor_b.putInt(entry.getKey(), (Integer) entry.getValue() );
      } else if (entry.getValue() instanceof Boolean) {
        editor_b.putBoolean(entry.getKey(), (Boolean) entry.getValue() );
      } else {
        editor_b.putString(entry.getKey(), entry.getValue().toString() );
      }
    }

    editor_b.commit();

  }

	/**
	 * ハンドラによる非同期処理
	 */
  private Handler handler = new Handler() {
    // Code 0 applies the preferences and finishes with RESULT_OK; code 1 shows a toast and
    // finishes with the default result.
    public void handleMessage(Message msg) {

      switch (msg.what) {
        case 0:
          end_go();
          Intent i = new Intent();
          setResult(RESULT_OK, i);
          finish();
          break;
        case 1:
          Toast.makeText(AngelRestore.this, getResources().getString(R.string.bkmk_add_10), Toast.LENGTH_LONG).show();
          finish();
          break;
              }
    }
  };

  /**
   * Order matters: shared_prefs is restored before the default preference copy is written to
   * angel_back.xml. That copy therefore overwrites any angel_back.xml from shared_prefs, and
   * end_go reads the backed-up default preferences.
   */
  public void run() {

    // Only a failure to open the archive reaches the catch; errors during extraction are swallowed
    // inside unzip, and restoring goes on with whatever is staged.
    try{
      unzip(zipfile, Environment.getExternalStorageDirectory().getPath() + "/angel/backup/");
    } catch(Exception e) {
      // No archive to read: the files of an earlier backup are not restored in its place.
      handler.sendEmptyMessage(1);
      return;
    }

    File sa_files = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/shared_prefs/");

    if (sa_files.listFiles() != null) {
      for (File file : sa_files.listFiles()) {
        if (file.isFile()) {
          // Each staged preference file replaces the live one of the same name; live files with no
          // staged counterpart are kept.
          file_copy(file.getPath(), "/data/data/" + this.getPackageName() + "/shared_prefs/" + file.getName());
        }
      }
    }

    // ////////////////
    // pre restre
    // ////////////////

    String pre_back = Environment.getExternalStorageDirectory().getPath()
      + "/angel/backup/" + this.getPackageName()
      + "_preferences.xml";

    String pre_date = "/data/data/" + this.getPackageName()
      + "/shared_prefs/angel_back.xml";

    file_copy(pre_back, pre_date);

    // ////////////////
    // DB restre
    // ////////////////

    String DB_NAME01 = "orochi.db";
    String DB_NAME02 = "feed.db";
    String DB_NAME03 = "downloads.db";
    String DB_NAME04 = "browser.db";
    String DB_NAME05 = "scripts";

    File DBfile01 = new File(getDatabasePath(DB_NAME01).getPath());
    File DBfile02 = new File(getDatabasePath(DB_NAME02).getPath());
    File DBfile03 = new File(getDatabasePath(DB_NAME03).getPath());
    File DBfile04 = new File(getDatabasePath(DB_NAME04).getPath());
    File DBfile05 = new File(getDatabasePath(DB_NAME05).getPath());

    File DBfile11 = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/" + DB_NAME01);
    File DBfile12 = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/" + DB_NAME02);
    File DBfile13 = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/" + DB_NAME03);
    File DBfile14 = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/" + DB_NAME04);
    File DBfile15 = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/" + DB_NAME05);

    // Databases are overwritten only when a staged copy exists.
    if (DBfile11.exists()) {
      file_copy(DBfile11, DBfile01);
    }

    if (DBfile12.exists()) {
      file_copy(DBfile12, DBfile02);
    }

    if (DBfile13.exists()) {
      file_copy(DBfile13, DBfile03);
    }

    if (DBfile14.exists()) {
      file_copy(DBfile14, DBfile04);
    }

    if (DBfile15.exists()) {
      file_copy(DBfile15, DBfile05);
    }

    // ////////////////
    // files restre
    // ////////////////

    File targetDirectory = getFilesDir();
    File tmp_files = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/files/");

    if (tmp_files.listFiles() != null) {
      for (File file : tmp_files.listFiles()) {
        if (file.isFile()) {
          file_copy(file.getPath(), targetDirectory.getPath() + "/" + file.getName());
        }
      }
    }

    // ////////////////
    // memo restre
    // ////////////////
    File memo_files = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/memo/");

    // These come from the memo/ and readlater/ entries of the zip; their live folders must already
    // exist, since file_copy does not create them.
    if (memo_files.listFiles() != null) {
      for (File file : memo_files.listFiles()) {
        if (file.isFile()) {
          file_copy(file.getPath(), Environment.getExternalStorageDirectory().getPath() + "/angel/memo/" + file.getName());
        }
      }
    }

    // ////////////////
    // readlater restre
    // ////////////////
    File readlater_files = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/backup/readlater/");

    if (readlater_files.listFiles() != null) {
      for (File file : readlater_files.listFiles()) {
        if (file.isFile()) {
          file_copy(file.getPath(), Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/" + file.getName());
        }
      }
    }

    // Sent even if single copies failed, since file_copy drops its errors.
    handler.sendEmptyMessage(0);

  }

  /**
   * Overwrites backupPRE with the whole of currentPRE; it has no effect when the source is absent,
   * and every error is dropped.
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
   * Path form of the copy above.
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

  // An archive that cannot be opened throws; errors while extracting it are swallowed
  public static void unzip(String zipFile, String location) throws IOException {

    // Setup has its own try, so any failure to create the folder or open the archive, even with a
    // null path, becomes the IOException that run relies on.
    ZipInputStream zin;
    try {
      // フォルダが無い場合は作っておく
      if (!location.endsWith("/")) {
        location += "/";
      }
      File f = new File(location);
      if (!f.isDirectory()) {
        f.mkdirs();
      }

      zin = new ZipInputStream(new BufferedInputStream(
            new FileInputStream(zipFile), 1024));
    } catch (Exception e) {
      throw new IOException(e);
    }

    try {
      try {
        ZipEntry ze = null;
        String basePath = new File(location).getCanonicalPath();

        while ((ze = zin.getNextEntry()) != null) {
          // 対象となる部分のzipファイル名をくっつける
          String path = location + ze.getName();
          File unzipFile = new File(path);
          // Entries whose name resolves outside the target, for example ../x, are skipped and
          // never written.
          if (!isInside(basePath, unzipFile)) {
            continue;
          }

          // 更新時は最新ファイルで上書きする方針
          if (ze.isDirectory()) {
            if (!unzipFile.isDirectory()) {
              // フォルダがなかった場合は作成
              unzipFile.mkdirs();
            }
          } else {

            // Archives from AngelBackup carry no folder entries, so parents such as shared_prefs
            // are created here. The stream below opens with append false, so an existing file is
            // truncated and replaced.
            File parentDir = unzipFile.getParentFile();
            if (null != parentDir) {
              if (!parentDir.isDirectory()) {
                parentDir.mkdirs();
              }

            }

            // zipエントリーファイルを取り出す
            FileOutputStream out = new FileOutputStream(unzipFile, false);

            final int BUFFER = 1024;
            BufferedOutputStream fout = new BufferedOutputStream(out, BUFFER);

            try {
              int size = 0;
              byte[] buffer = new byte[BUFFER];

              while ((size = zin.read(buffer, 0, BUFFER)) != -1) {
                fout.write(buffer, 0, size);
              }

              zin.closeEntry();
            } finally {
              fout.flush();
              fout.close();
            }
          } // end outer else
        }

      } finally {
        zin.close();
      }
    } catch (Exception e) {
    }
  }

  /**
   * True when the target's canonical path is the base itself or lies beneath it. The separator is
   * added before the prefix test, so with base /x/backup a sibling /x/backup2/f is rejected while
   * /x/backup/files/f passes.
   */
  private static boolean isInside(String basePath, File target) throws IOException {
    String targetPath = target.getCanonicalPath();
    return targetPath.equals(basePath)
        || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
  }
}
