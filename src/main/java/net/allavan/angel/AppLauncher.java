/*
 * Shows eight launcher slots, each an ImageButton with a TextView, and keeps each slot's type
 * code, title, package and class in the default SharedPreferences under keys indexed by slot.
 * onCreate loads the stored slots, picks each icon from its type code and wires the buttons: a
 * short press on a usable slot hands its code, package and class back to the caller through
 * setResult and finishes, while an empty or broken slot, or any long press, opens OthBrowser2
 * through set_apl. The choice comes back in onActivityResult, and set_bb writes it to the arrays,
 * the views and the preferences.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

public class AppLauncher extends Activity {
	/**
	 * Preference keys for the four per-slot settings; entry i of each array, and of every
	 * eight-element array below, belongs to slot i, so all must stay eight long and in the same
	 * order.
	 */
	private static final String[] PREF_APL_VA = {"APL_VA0", "APL_VA1", "APL_VA2", "APL_VA3", "APL_VA4", "APL_VA5", "APL_VA6", "APL_VA7"};
	private static final String[] PREF_APL_TI = {"APL_TI0", "APL_TI1", "APL_TI2", "APL_TI3", "APL_TI4", "APL_TI5", "APL_TI6", "APL_TI7"};
	private static final String[] PREF_APL_PK = {"APL_PK0", "APL_PK1", "APL_PK2", "APL_PK3", "APL_PK4", "APL_PK5", "APL_PK6", "APL_PK7"};
	private static final String[] PREF_APL_CL = {"APL_CL0", "APL_CL1", "APL_CL2", "APL_CL3", "APL_CL4", "APL_CL5", "APL_CL6", "APL_CL7"};
	private ImageButton[] cus_btn =new ImageButton[8];
	private TextView[] cus_viw =new TextView[8];
	/**
	 * Slot type code: 0 is empty, 1 and 2 use built-in icons, 9 marks a package that could not be
	 * found, and any other value (set_bb stores 8) loads the icon of the app named in cus_pkg.
	 */
	private int[] cus_va = new int[8];
	private String[] cus_title = {"","","","","","","",""};
	private String[] cus_pkg = {"","","","","","","",""};
	private String[] cus_class = {"","","","","","","",""};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // バーを消す
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Viewのセット
        setContentView(R.layout.applauncher);
		// Stays true only when the intent has no extras; if extras exist but lack F5,
		// Bundle.getBoolean yields false and the window goes fullscreen.
		boolean f5_flg = true;
        
		Bundle b = getIntent().getExtras();
		
		if(b != null)
		{
			f5_flg = b.getBoolean("F5");
		}

		// The mask is FLAG_FULLSCREEN and the value lacks that bit, so this call clears fullscreen
		// and does not set FLAG_LAYOUT_IN_SCREEN.
		if(f5_flg)
		{
	        //アプリの画面のフルスクリーンを解除する処理
			getWindow().setFlags(
	            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}else
		{
	        //アプリの画面をフルスクリーンにする処理
			getWindow().setFlags(
	            WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		cus_btn[0] = (ImageButton) findViewById(R.id.apl0);
		cus_btn[1] = (ImageButton) findViewById(R.id.apl1);
		cus_btn[2] = (ImageButton) findViewById(R.id.apl2);
		cus_btn[3] = (ImageButton) findViewById(R.id.apl3);
		cus_btn[4] = (ImageButton) findViewById(R.id.apl4);
		cus_btn[5] = (ImageButton) findViewById(R.id.apl5);
		cus_btn[6] = (ImageButton) findViewById(R.id.apl6);
		cus_btn[7] = (ImageButton) findViewById(R.id.apl7);
		
		cus_viw[0] = (TextView) findViewById(R.id.apt0);
		cus_viw[1] = (TextView) findViewById(R.id.apt1);
		cus_viw[2] = (TextView) findViewById(R.id.apt2);
		cus_viw[3] = (TextView) findViewById(R.id.apt3);
		cus_viw[4] = (TextView) findViewById(R.id.apt4);
		cus_viw[5] = (TextView) findViewById(R.id.apt5);
		cus_viw[6] = (TextView) findViewById(R.id.apt6);
		cus_viw[7] = (TextView) findViewById(R.id.apt7);
		

		//「共有プリファレンスの読み込み」
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Only slots 0 and 1 start with built-in types 1 and 2 and their titles; slots 2 to 7
		// default to type 0 with the empty-slot title, and package and class default to empty
		// strings.
		cus_va[0] = prefs.getInt(PREF_APL_VA[0], 1);
 		cus_title[0] = prefs.getString(PREF_APL_TI[0], getResources().getString(R.string.app_l1));
 		cus_pkg[0] = prefs.getString(PREF_APL_PK[0],"");
 		cus_class[0] = prefs.getString(PREF_APL_CL[0],"");
 		
		cus_va[1] = prefs.getInt(PREF_APL_VA[1], 2);
 		cus_title[1] = prefs.getString(PREF_APL_TI[1], getResources().getString(R.string.app_l2));
 		cus_pkg[1] = prefs.getString(PREF_APL_PK[1],"");
 		cus_class[1] = prefs.getString(PREF_APL_CL[1],"");
 		

		for (int i= 2; i <8; i++){
			cus_va[i] = prefs.getInt(PREF_APL_VA[i], 0);
	 		cus_title[i] = prefs.getString(PREF_APL_TI[i], getResources().getString(R.string.app_l0));
	 		cus_pkg[i] = prefs.getString(PREF_APL_PK[i],"");
	 		cus_class[i] = prefs.getString(PREF_APL_CL[i],"");
		}
		
        PackageManager packages = getPackageManager();   	
		
		for (int i =0; i<8; i++)
		{
			//説明文を位置づけ
			cus_viw[i].setText(cus_title[i]);
			// Same icon choice as in set_bb; the two must change together so a slot looks the same
			// after a restart as after editing.
			if(cus_va[i] == 0)
			{
				//アイコンを位置づけ
				cus_btn[i].setImageResource(R.drawable.def_app_icon);
			}else if(cus_va[i] == 1){
				cus_btn[i].setImageResource(R.drawable.icon);
			}else if(cus_va[i] == 2){
				cus_btn[i].setImageResource(R.drawable.mail);
			}else{
				// getApplicationIcon throws NameNotFoundException when the package is not
				// installed; the slot is then marked 9 in memory only, so a press opens setup
				// instead of returning the missing package.
				try {
		    		
		    		cus_btn[i].setImageDrawable(resizeIcon(packages.getApplicationIcon(cus_pkg[i])));
		        } catch (NameNotFoundException e) {
		        	// 見つからなかったらアラート
		        	cus_va[i] = 9;
		        	cus_btn[i].setImageResource(R.drawable.alert);

		        }			
			}
		}
		
        //「ボタンを押した時の処理」
		cus_btn[0].setOnClickListener(new View.OnClickListener() {
		  // A press on type 0 or 9 opens setup for this slot; any other type returns BK_CD, BK_PKG
		  // and BK_CLASS with RESULT_OK and closes. The seven listeners below repeat this with
		  // their own index.
		  public void onClick(View view) {
			// ZERO なら 設定画面にとばす

			if((cus_va[0] == 0) || (cus_va[0] == 9))
			{
				set_apl(0);
			}else
			{
				//ブラウザの機能を選択させるようにする
				//インテントに各種情報を入れて呼び出し元に返す
				Intent i = new Intent();
				i.putExtra( "BK_CD", cus_va[0]);
				i.putExtra( "BK_PKG", cus_pkg[0]);
				i.putExtra( "BK_CLASS", cus_class[0]);
				setResult(RESULT_OK, i);
				finish();
			}
		    
		  }
		});
		
		// ロングクリック時
		cus_btn[0].setOnLongClickListener(new OnLongClickListener(){
			// A long press opens setup whatever the type, so a configured slot can be reassigned;
			// returning true consumes the event so no click follows.
			public boolean onLongClick(View view) {
				set_apl(0);
				return true;
				   
			}
		});
        
		//「ボタンを押した時の処理」
		cus_btn[1].setOnClickListener(new View.OnClickListener() {
		  public void onClick(View view) {	
				// ZERO なら 設定画面にとばす
				
				if((cus_va[1] == 0) || (cus_va[1] == 9))
				{
					set_apl(1);
				}else
				{
					//ブラウザの機能を選択させるようにする
					//インテントに各種情報を入れて呼び出し元に返す
					Intent i = new Intent();
					i.putExtra( "BK_CD", cus_va[1]);
					i.putExtra( "BK_PKG", cus_pkg[1]);
					i.putExtra( "BK_CLASS", cus_class[1]);
					setResult(RESULT_OK, i);
					finish();
				}
		  }
		});

		
		// ロングクリック時
		cus_btn[1].setOnLongClickListener(new OnLongClickListener(){
			public boolean onLongClick(View view) {
				set_apl(1);
				return true;
			}
		});
		//「ボタンを押した時の処理」
		cus_btn[2].setOnClickListener(new View.OnClickListener() {
		  public void onClick(View view) {
			// ZERO なら 設定画面にとばす

				if((cus_va[2] == 0) || (cus_va[2] == 9))
				{
					set_apl(2);
				}else
				{
					//ブラウザの機能を選択させるようにする
					//インテントに各種情報を入れて呼び出し元に返す
					Intent i = new Intent();
					i.putExtra( "BK_CD", cus_va[2]);
					i.putExtra( "BK_PKG", cus_pkg[2]);
					i.putExtra( "BK_CLASS", cus_class[2]);
					setResult(RESULT_OK, i);
					finish();
				}
				}
		});

		
		// ロングクリック時
		cus_btn[2].setOnLongClickListener(new OnLongClickListener(){
			public boolean onLongClick(View view) {
				set_apl(2);
				return true;
			}
		});
		//「ボタンを押した時の処理」
		cus_btn[3].setOnClickListener(new View.OnClickListener() {
		  public void onClick(View view) {
			// ZERO なら 設定画面にとばす

			if((cus_va[3] == 0) || (cus_va[3] == 9))
			{
				set_apl(3);
			}else
			{
			//ブラウザの機能を選択させるようにする
			//インテントに各種情報を入れて呼び出し元に返す
					Intent i = new Intent();
					i.putExtra( "BK_CD", cus_va[3]);
					i.putExtra( "BK_PKG", cus_pkg[3]);
					i.putExtra( "BK_CLASS", cus_class[3]);
					setResult(RESULT_OK, i);
					finish();
			}
		  }
		});

		
		// ロングクリック時
		cus_btn[3].setOnLongClickListener(new OnLongClickListener(){
			public boolean onLongClick(View view) {
				set_apl(3);
				return true;
			}
		});
		//「ボタンを押した時の処理」
		cus_btn[4].setOnClickListener(new View.OnClickListener() {
		  public void onClick(View view) {
			// ZERO なら 設定画面にとばす

				if((cus_va[4] == 0) || (cus_va[4] == 9))
				{
					set_apl(4);
				}else
				{
				//ブラウザの機能を選択させるようにする
				//インテントに各種情報を入れて呼び出し元に返す
						Intent i = new Intent();
						i.putExtra( "BK_CD", cus_va[4]);
						i.putExtra( "BK_PKG", cus_pkg[4]);
						i.putExtra( "BK_CLASS", cus_class[4]);
						setResult(RESULT_OK, i);
						finish();
				}
			}
		});

		
		// ロングクリック時
		cus_btn[4].setOnLongClickListener(new OnLongClickListener(){
			public boolean onLongClick(View view) {
				set_apl(4);
				return true;
			}
		});
		//「ボタンを押した時の処理」
		cus_btn[5].setOnClickListener(new View.OnClickListener() {
		  public void onClick(View view) {
			// ZERO なら 設定画面にとばす

				if((cus_va[5] == 0) || (cus_va[5] == 9))
				{
					set_apl(5);
				}else
				{
				//ブラウザの機能を選択させるようにする
				//インテントに各種情報を入れて呼び出し元に返す
						Intent i = new Intent();
						i.putExtra( "BK_CD", cus_va[5]);
						i.putExtra( "BK_PKG", cus_pkg[5]);
						i.putExtra( "BK_CLASS", cus_class[5]);
						setResult(RESULT_OK, i);
						finish();
				}
		  }
		});

		
		// ロングクリック時
		cus_btn[5].setOnLongClickListener(new OnLongClickListener(){
			public boolean onLongClick(View view) {
				set_apl(5);
				return true;
			}
		});
		//「ボタンを押した時の処理」
		cus_btn[6].setOnClickListener(new View.OnClickListener() {
		  public void onClick(View view) {
			// ZERO なら 設定画面にとばす

			if((cus_va[6] == 0) || (cus_va[6] == 9))
			{
				set_apl(6);
			}else
			{
				//ブラウザの機能を選択させるようにする
				//インテントに各種情報を入れて呼び出し元に返す
						Intent i = new Intent();
						i.putExtra( "BK_CD", cus_va[6]);
						i.putExtra( "BK_PKG", cus_pkg[6]);
						i.putExtra( "BK_CLASS", cus_class[6]);
						setResult(RESULT_OK, i);
						finish();
			}
		  }
		});

		
		// ロングクリック時
		cus_btn[6].setOnLongClickListener(new OnLongClickListener(){
			public boolean onLongClick(View view) {
				set_apl(6);
				return true;
			}
		});
		//「ボタンを押した時の処理」
		cus_btn[7].setOnClickListener(new View.OnClickListener() {
		  public void onClick(View view) {
			// ZERO なら 設定画面にとばす

			if((cus_va[7] == 0) || (cus_va[7] == 9))
			{
				set_apl(7);
			}else
			{
				//ブラウザの機能を選択させるようにする
				//インテントに各種情報を入れて呼び出し元に返す
						Intent i = new Intent();
						i.putExtra( "BK_CD", cus_va[7]);
						i.putExtra( "BK_PKG", cus_pkg[7]);
						i.putExtra( "BK_CLASS", cus_class[7]);
						setResult(RESULT_OK, i);
						finish();
			}
		  }
		});

		
		// ロングクリック時
		cus_btn[7].setOnLongClickListener(new OnLongClickListener(){
			public boolean onLongClick(View view) {
				set_apl(7);
				return true;
			}
		});

	
	}
	
	/**
	 * Opens OthBrowser2 with the slot index under APL, using request code 0, the only code
	 * onActivityResult accepts; the result's KB_CD is then used as the slot to update.
	 */
	private void set_apl(int i){
		Intent i_apl = new Intent(this, OthBrowser2.class);
		i_apl.putExtra("APL", i);
		startActivityForResult(i_apl, 0);
	}

	/**
	 * Redraws an app icon into a new bitmap of the system app icon size, using ARGB_8888 when the
	 * icon is not opaque so transparency survives, else RGB_565; the filter clears dithering while
	 * drawing.
	 */
	private Drawable resizeIcon(Drawable icon)
	{
		Resources res = getResources();
        // getDimension gives pixels as a float and the cast truncates, so 72.0 becomes 72.
        int width = (int)res.getDimension(android.R.dimen.app_icon_size);
        int height = (int)res.getDimension(android.R.dimen.app_icon_size);
        Bitmap thumb = Bitmap.createBitmap(width, height, icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(thumb);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
        Rect oldBounds = new Rect();
        oldBounds.set(icon.getBounds());
        // Bounds are set to fill the bitmap only for this draw and then restored, so the passed
        // drawable keeps its old bounds.
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        icon.setBounds(oldBounds);
        return new BitmapDrawable(thumb);
	}

	/**
	 * Applies one slot's new setting: stores it in the arrays, refreshes title and icon with the
	 * same rules as onCreate, then writes all four keys for that slot. btn must be 0 to 7.
	 */
	private void set_bb(int btn,int va,String title,String pkg,String classz) {
		cus_va[btn] = va;
		cus_title[btn] = title;
		cus_pkg[btn] = pkg;
		cus_class[btn] = classz;
		
		cus_viw[btn].setText(cus_title[btn]);
		if(cus_va[btn] == 0)
		{
			//アイコンを位置づけ
			cus_btn[btn].setImageResource(R.drawable.def_app_icon);
		}else if(cus_va[btn] == 1){
			cus_btn[btn].setImageResource(R.drawable.icon);
		}else if(cus_va[btn] == 2){
			cus_btn[btn].setImageResource(R.drawable.mail);
		}else{
	        PackageManager packages = getPackageManager(); 
			
			try {
				
				
	    		cus_btn[btn].setImageDrawable(resizeIcon(packages.getApplicationIcon(cus_pkg[btn])));
	        } catch (NameNotFoundException e) {
	        	// 見つからなかったらアラート
	        	cus_va[btn] = 9;
	        	cus_btn[btn].setImageResource(R.drawable.alert);

	        }			
		}

		
		//「共有プリファレンスの読み込み」
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// 編集
		SharedPreferences.Editor editor = prefs.edit();
		// プリファレンスに書き出し
		editor.putInt(PREF_APL_VA[btn],cus_va[btn]);
		editor.putString(PREF_APL_TI[btn],cus_title[btn]);
		editor.putString(PREF_APL_PK[btn],cus_pkg[btn]);
		editor.putString(PREF_APL_CL[btn],cus_class[btn]);
		// commit writes synchronously, so the stored values are in place before the method
		// returns.
		editor.commit();
	}

	
    /**
     * Handles only the setup result (request 0, RESULT_OK). KB_CD names the slot and AK_CD the
     * choice: 0, 1 or 2 reset it to that built-in type with the matching default title and empty
     * package and class; 9 stores type 8 with TEXT1 as title, TEXT2 as package and TEXT3 as class;
     * any other code changes nothing. For example AK_CD 9 with KB_CD 3 makes slot 3 show the icon
     * of the package in TEXT2.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 呼び出し先アクティビティーからの戻りの処理
    	
    	if ((requestCode == 0) && (resultCode == RESULT_OK))
    	{
            int ak_cd = data.getExtras().getInt("AK_CD");
            int kb_cd = data.getExtras().getInt("KB_CD");
            

            String text1 = "";
            String text2 = "";
            String text3 = "";
    		
    		switch (ak_cd){
    		case 0:
    			//ブラウザの機能を選択させるようにする
    			//共用プリファレンスに登録する
				set_bb(kb_cd,0,getResources().getString(R.string.app_l0),"","");
    			break;
    		case 1:
				set_bb(kb_cd,1,getResources().getString(R.string.app_l1),"","");
    			break;
    		case 2:
				set_bb(kb_cd,2,getResources().getString(R.string.app_l2),"","");
    			break;
    		case 9:
                text1 = data.getExtras().getString("TEXT1");
                text2 = data.getExtras().getString("TEXT2");
                text3 = data.getExtras().getString("TEXT3");
    			set_bb(kb_cd,8,text1,text2,text3);
    			break;
    		}
    	}
    	
    }  
	
	
 
    
  /**
   * On key down only: Menu returns RESULT_OK with BK_CD 0 and no package or class, Back returns
   * RESULT_CANCELED, and both finish and consume the key; every other key and every key-up goes to
   * the default handling.
   */
  public boolean dispatchKeyEvent(KeyEvent event) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
      switch (event.getKeyCode()) {
  // メニューキー
      case KeyEvent.KEYCODE_MENU:
  			//インテントに各種情報を入れて呼び出し元に返す
  					Intent i = new Intent();

  					// 初期値の設定
  					i.putExtra( "BK_CD", 0);
  					setResult(RESULT_OK, i);
  					finish();
  					return true;
  // 戻るボタン
      case KeyEvent.KEYCODE_BACK:
  					setResult(RESULT_CANCELED);
  					finish();
      		return true;
      }
      }
      return super.dispatchKeyEvent(event);
  
  }


}
