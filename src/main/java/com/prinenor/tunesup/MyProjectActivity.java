package com.prinenor.tunesup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.prinenor.engine.BulkyEngineActivity;
import com.prinenor.engine.BulkyEngineLog;

import java.io.File;

/**
 * Application MyProjectActivity.
 */

public class MyProjectActivity extends BulkyEngineActivity {

	/**
	 * Landscape view in <i>sensor</i> mode (<i>Since API-9</i>).
	 * <p>
	 * It's orientation provided by the {@link SensorManager}.
	 */
	static public final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;

	/**
	 * Portrait view in <i>sensor</i> mode (<i>Since API-9</i>).
	 * <p>
	 * It's orientation provided by the {@link SensorManager}.
	 */
	static public final int SCREEN_ORIENTATION_SENSOR_PORTRAIT = 7;

	// static library
	static {
		// load the library (loading only on load class)
		if (BulkyEngineLog.DEBUGGABLE) {
			Log.i("BulkyEngine",
					"*** Load native lib: lib" + "myproject" + ".so ***");
		}
		// Runs once, when the class is first loaded, so the native code is present before any
		// engine callback.
		System.loadLibrary("myproject");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait in sensor mode
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// The literal 7 is used because the named constant only exists from API 9, hence the
			// version check.
			setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		try {
			File f = new File(this.getFilesDir(), "save/quiz_res");
			// mkdirs also creates the parent "save" folder; a false result is not checked, only
			// exceptions are logged.
			f.mkdirs();
		} catch (Exception e) {
			Log.e("BulkyLog", "Can't create the private folder quiz_res");
		}

		try {
			File f = new File(this.getFilesDir(), "save/Facebook");
			f.mkdirs();
		} catch (Exception e) {
			Log.e("BulkyLog", "Can't create the private folder Facebook");
		}

		/*
		 * Create folder for playlists
		 * (separate folder on debug build)
		 */
		String dirName = "playlists";
	    /* Only on debug build */
	    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
	    	// Debug builds keep playlists in a separate folder so they never mix with release
	    	// data.
	    	dirName = "playlists_dbg";
	    }
		try {
			File f = new File(this.getFilesDir(), "save/"+dirName);
			f.mkdirs();
		} catch (Exception e) {
			Log.e("BulkyLog", "Can't create the private folder " + dirName);
		}
	}
	
	/**
	 * Key handler
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// add custom handler before super
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// Volume keys adjust the audio stream here, then still reach the parent handler.
			audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}

		// keep the parent behavior
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void showSystemPopUp(String strMsg, boolean bIsError) {
		Resources r =this.getResources();
		// a Button OK and an icon
		showSystemPopUp(strMsg, bIsError,
							r.getString(R.string.systempopup_ok),
							(bIsError==true)?r.getDrawable(R.drawable.systempopup_icon): null);
	}

}
