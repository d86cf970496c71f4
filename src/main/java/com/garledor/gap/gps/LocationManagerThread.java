/*
 * Runs one location request on its own thread: run() prepares a Looper, asks the LocationManager
 * for the best enabled provider at the given accuracy, and registers the LocationHandler on that
 * looper. stop() unregisters the handler and quits the looper, which ends the thread.
 */
package com.garledor.gap.gps;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.garledor.gap.util.Logger;

public class LocationManagerThread implements Runnable {
	
	private static final String TAG = "PhoneGap " + LocationManagerThread.class.getSimpleName();
	
	private Logger lg;
	private LocationManager lmgr = null;
	private LocationHandler listener = null;
	private int accuracy_criteria = Criteria.ACCURACY_COARSE; // default
	private Looper myLooper = null;
	
	LocationManagerThread(LocationService svc, LocationHandler locListener, int accuracy) {
		lg = new Logger();
		lmgr = (LocationManager) svc.getSystemService(Context.LOCATION_SERVICE);
		accuracy_criteria = accuracy;
		listener = locListener;
		// Linking back lets LocationHandler.stop() end this thread.
		locListener.setThread(this);			
	}
	
	public void stop() {
		lg.log(TAG, "Stopping LocationManagerThread " + this);
		lmgr.removeUpdates(listener);
		// Stop the thread's looper if it's not the main thread's looper  
		if (myLooper != null && myLooper != Looper.getMainLooper()) {
			Log.d(TAG, "Will quit looper after verifying that mylooper isn't the main looper");
			myLooper.quit();
		}
	}
	
	public void run() {
		try {
			Looper.prepare();
			// myLooper stays null until run() gets here, so an earlier stop() only removes
			// updates.
			myLooper = Looper.myLooper();

			Criteria criteria = new Criteria();
			criteria.setAccuracy(accuracy_criteria);
			// Only an enabled provider can deliver a fix.
			String provider = lmgr.getBestProvider(criteria, true);
			lg.log(TAG, "Starting provider " + provider);

			// Zero minimum time and distance deliver every fix; LocationHandler filters them by
			// interval and distance itself.
			lmgr.requestLocationUpdates(provider, 0, 0, listener,
					myLooper);
			// Blocks until stop() quits this looper.
			Looper.loop();
		} catch(Exception e) {
			lg.error(TAG, "Unexpected exception", e);
		}
	}
}
