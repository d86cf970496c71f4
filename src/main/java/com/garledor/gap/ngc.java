package com.garledor.gap;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.garledor.gap.util.ForegroundCheckTask;

import org.apache.cordova.DroidGap;

/** The launcher activity: opens the app's web page, whose calls reach the plugins. */
public class ngc extends DroidGap {
	private static Context appContext = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		super.loadUrl("file:///android_asset/www/index.html");
	}

	/** True when the app's process is in the foreground; false before ngc has started. */
	public static boolean hasForeground() {
		if (appContext == null) {
			return false;
		}
		try {
			return new ForegroundCheckTask().execute(appContext).get();
		} catch (Exception e) {
			Log.e("PhoneGap ngc", "Foreground check failed", e);
			return false;
		}
	}
}
