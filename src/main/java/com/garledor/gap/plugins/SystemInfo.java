/*
 * Answers the "get" action with the app's version name and a build stamp read from the installed
 * APK. It opens the package archive, takes the timestamp stored on its classes.dex entry, formats
 * it, and returns both values as a JSON object. Any exception on the way becomes an ERROR result
 * carrying the exception message.
 */
package com.garledor.gap.plugins;

import android.content.pm.PackageInfo;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class SystemInfo extends GenericPlugin {
	private static final String TAG = "PhoneGap " + SystemSettings.class.getSimpleName();

	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);

		try {
			if (action.equals("get")) {
				PackageInfo packageInfo = ctx.getContext().getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
				ZipFile zf = new ZipFile(packageInfo.applicationInfo.sourceDir);
				// If the archive has no such entry, getEntry returns null, getTime then throws,
				// and the catch turns that into ERROR.
				ZipEntry ze = zf.getEntry("classes.dex");
				zf.close();
				long time = ze.getTime();
				
				// The pattern yields abbreviated month, day, year, 24-hour time and zone, in the
				// device's default locale and time zone.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d yyyy HH:mm:ss z");
				String s = dateFormat.format(new Date(time));

				JSONObject json = new JSONObject();
				json.accumulate("appVersion", packageInfo.versionName);
				json.accumulate("appTag", s);

				result = new PluginResult(PluginResult.Status.OK, json);

			} else {
				result = new PluginResult(PluginResult.Status.INVALID_ACTION);
			}
		} catch (Exception boo) {
			Log.e(TAG, "Unexpected exception", boo);
			result = new PluginResult(PluginResult.Status.ERROR, boo.getMessage());
		}
		return result;
	}
}
