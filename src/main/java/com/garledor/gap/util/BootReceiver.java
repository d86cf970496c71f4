/*
 * Starts LocationService for any broadcast this receiver gets. It passes on the broadcast's action
 * but none of its extras, and builds the intent from the application context.
 */
package com.garledor.gap.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garledor.gap.gps.LocationService;

public class BootReceiver extends BroadcastReceiver {
	private final String TAG = "PhoneGap " + BootReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context ctx, Intent i) {
		Log.d(TAG, "BootReceiver received intent");
		Intent intent = new Intent(ctx.getApplicationContext(), LocationService.class);
		intent.setAction(i.getAction());
		ctx.startService(intent);
	}	
}
