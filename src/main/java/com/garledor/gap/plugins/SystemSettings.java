/*
 * Opens the phone's settings screen when JavaScript sends "open". It answers NO_RESULT on success,
 * INVALID_ACTION for any other action, and ERROR with the exception message if the launch throws.
 */
package com.garledor.gap.plugins;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class SystemSettings extends GenericPlugin {
	private static final String TAG = "PhoneGap " + SystemSettings.class.getSimpleName();

	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);

		try {
			if (action.equals("open")) {
				Intent settingsIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);

				// The explicit component decides which activity is launched, so if
				// com.android.phone.Settings is missing the launch throws and ends as ERROR.
				ComponentName cName = new ComponentName("com.android.phone", "com.android.phone.Settings");
				settingsIntent.setComponent(cName);

				ctx.startActivity(settingsIntent);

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
