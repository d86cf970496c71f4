/*
 * Relays an alarm broadcast to LocationService. It copies the broadcast's action and extras into a
 * service intent and calls LocationService.acquireWakeLock before startService. Failures go
 * through Logger.error, which also posts them to the remote log endpoint.
 */
package com.garledor.gap.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garledor.gap.gps.LocationService;

public class AlarmEventReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger lg = new Logger(context); 
		lg.log("ShiftEventReceiver activated");

		try {
	 		Intent action = new Intent(context.getApplicationContext(), LocationService.class);
	 		action.putExtras(intent.getExtras());
			action.setAction(intent.getAction());
			LocationService.acquireWakeLock();
			context.startService(action);
		} catch (Exception e) {
			lg.error("Unexpected exception", e);
		}
	}
}
