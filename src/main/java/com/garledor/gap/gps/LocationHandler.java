package com.garledor.gap.gps;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.garledor.gap.model.FareConfig;
import com.garledor.gap.util.Logger;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for fixes, filters out redundant ones and posts the rest to the configured URL. A
 * single-fix config gets a timeout that retries on the coarse provider, and a repeating config
 * gets a heartbeat that asks for a coarse fix when updates stall.
 */
public class LocationHandler implements LocationListener, ServerThread.HttpResponseDelegate {

	private static final String TAG = "PhoneGap " + LocationHandler.class.getSimpleName();
	private static final int PREFERRED_ACCURACY = 200;
	public static int savePower = 0;
	
	/**
	 * Static, so it is shared by every handler. The heartbeat therefore sees fixes from any
	 * listener, including its own coarse retries.
	 */
	protected static Location lastUsedLocation = null;
	private Timer timer = new Timer();
	private LocationService service = null;
	private Config config;
	private Logger lg;
	private LocationManagerThread locMgrThread;
	
	/**
	 * Initialise a callback on GPS coordinate changes that posts the data to
	 * the defined url, with the desired frequency and optional timeout
	 * 
	 * @param svc
	 *            The LocationService that needs to be informed about stopping
	 *            the listener when it's over
	 * @param cfg The config object describing this listener 
	 */
	LocationHandler(LocationService svc, Config cfg) {
		config = cfg;
		service = svc;
		lg = new Logger();

		if (cfg.singleFix() && cfg.getTimeout() > 0) {
			lg.log(TAG, "Started loc listener with timeout "
					+ (cfg.getTimeout() / 1000) + "s");
			// if this is a one-off request, then we set the timer to stop this
			// listener in specified amount of time
			// if the task runs - we timed out - disable the fine provider
			// for the next fixes
			TimerTask timeoutTask = new TimerTask() {
				@Override
				public void run() {
					// Disabling fine provider for the next 2 fixes
					lg.log(TAG,
							"Listener timed out, will be disabling fine "
									+ "provider for the next 2 fixes");
					// Any later code reading savePower sees 2 here. It goes back to 0 once a fix
					// moves at least the minimum distance.
					savePower = 2;
					stop();
					// try again, just with a coarse provider
					Config coarseConfig = config.getCopy();
					// Zero timeout, so the retry cannot time out and spawn another retry.
					coarseConfig.setTimeout(0);
					LocationHandler listener = new LocationHandler(service,
							coarseConfig);
					new Thread(new LocationManagerThread(service, listener, Criteria.ACCURACY_COARSE))
							.start();
				}
			};
			if (config.getTimeout() > 0) {
				timer.schedule(timeoutTask, config.getTimeout());
			}
		} else if (!cfg.singleFix() && cfg.getTimeout() > 0) {
			lg.log(TAG, "Started loc listener with heartbeat "
					+ (cfg.getTimeout() / 1000) + "s");
			TimerTask heartbeatTask = new TimerTask() {
				@Override
				public void run() {
					// True when no fix was ever used, or the last one is older than one period.
					// With a 60000 ms timeout, a fix from 61 s ago triggers a supplement.
					if (lastUsedLocation == null
							|| lastUsedLocation.getTime() < new Date().getTime()
									- config.getTimeout()) {
						lg.log(TAG, "No gps update in the last "
								+ (config.getTimeout() / 1000)
								+ "s. Will supplement with coarse provider");
						Config asapFixConfig;
						if (config.hasFare()) {
							// The four-argument constructor makes a single fix with no timeout, so
							// the supplement stops itself after one fix.
							asapFixConfig = new Config(0, 0, 0, config.getFareConfig());
						} else {
							asapFixConfig = new Config(0, 0, 0, config.getUrl());
						}
						LocationHandler listener = new LocationHandler(service,
								asapFixConfig);
						new Thread(new LocationManagerThread(service, listener, Criteria.ACCURACY_COARSE))
								.start();
					} else {
						lg.log(TAG,
								"Executed heartbeat, found no need to supplement with coarse provider");
					}
				}
			};
			if (config.getTimeout() > 0) {
				timer.schedule(heartbeatTask, config.getTimeout(),
						config.getTimeout());
			}
		}
	}
	
	/**
	 * Called by LocationManagerThread so stop() can remove updates and quit that thread's looper.
	 */
	public void setThread(LocationManagerThread t) {
		locMgrThread = t;
	}
	
	public void stop() {
		// A cancelled Timer cannot schedule again, so a stopped handler must not be restarted.
		timer.cancel();
		if (locMgrThread != null) {
			locMgrThread.stop();
			locMgrThread = null;
		}
		// A single fix that carries the fare (the heartbeat's supplement) ends only itself; a
		// "finished" reply to it ends the fare in httpResponse.
		if (config.hasFare() && !config.singleFix()) {
			service.stopFare();
		}
	}
	
	@Override
	public void onLocationChanged(Location loc) {
		if (config.singleFix()) {
			// Cancel first so the timeout task cannot fire while this fix is handled.
			timer.cancel();
		}
		
		boolean shouldUse = true;
		String shouldNotUseReason = "";
		Date now = new Date();
		float distanceSinceLastFix = 0;
		long timeSinceLastFix = 0;
		if (lastUsedLocation != null) {
			/** if no fix so far, don't even need to verify validity */
			// only check for time from last fix if the fix doesn't improve accuracy
			float[] results = new float[1];
			Location.distanceBetween(lastUsedLocation.getLatitude(),
					lastUsedLocation.getLongitude(), loc
							.getLatitude(), loc.getLongitude(), results);
			distanceSinceLastFix = results[0];
			timeSinceLastFix = now.getTime()
					- lastUsedLocation.getTime();
			// check if accuracy goes from >200m to <200m and if so, then
			// count this fix as good even if a certain amount of time
			// hasn't passed
			boolean isAccuracyImproved = lastUsedLocation.getAccuracy() > PREFERRED_ACCURACY
					&& (loc.getAccuracy() < PREFERRED_ACCURACY);
			// With minInterval 60000, a fix 30 s after one at 500 m accuracy is still kept if it
			// is under 200 m. For single-fix configs minInterval is -1, so this test never
			// rejects.
			if (timeSinceLastFix < config.getMinInterval()
					&& !isAccuracyImproved) {
				// this fix is before time threshold and wouldn't improve
				// significantly? Then skip the fix as redundant
				shouldUse = false;
				shouldNotUseReason = "less than "
						+ Math.round(config.getMinInterval() / 1000)
						+ "s since last fix, accuracy not improved "
						+ "(redundant)";
			}
			// Checked after the time test and overrides its reason. A close fix is skipped until
			// maxInterval has passed, even if accuracy improved.
			if (distanceSinceLastFix < config.getMinDistance()
					&& timeSinceLastFix < config.getMaxInterval()) {
				// If distance has moved less than own threshold since last
				// fix and this is before time threshold then ignore this
				// location as too close to be a good movement fix
				shouldUse = false;
				shouldNotUseReason = "moved less than "
						+ config.getMinDistance() + "m since last fix "
						+ "(too close)";
				// Also disable fine provider for the next "2" fixes - use
				// coarse network location instead to save battery
				savePower = 2;
			} else if (distanceSinceLastFix >= config.getMinDistance()) {
				// Moved far enough, stop saving power
				savePower = 0;
			}
		}
		
		// Do logging
		String logStr = loc.getProvider() + ": ";
		logStr += "Use fix " + (shouldUse ? "YES" : "NO: "
			+ shouldNotUseReason) + ". ";
		if (lastUsedLocation != null) {
			// Integer division happens before rounding, so 119000 ms logs as 1min.
			logStr += Math.round(timeSinceLastFix / 1000 / 60) + "min, "
				+ distanceSinceLastFix + "m since last. ";
		}
		logStr += "Coordinates: " + loc.getLatitude() + ","
			+ loc.getLongitude() + " (" + loc.getAccuracy() + "m)";
		lg.log(TAG, logStr);
		
		// Send to server if we're going to use
		if (shouldUse && config.getUrl() != null ) {
			try {
				JSONObject json = new JSONObject();
				json.accumulate("latitude", loc.getLatitude());
				json.accumulate("longitude", loc.getLongitude());
				json.accumulate("accuracy", loc.getAccuracy());
				if (config.hasFare()) {
					FareConfig fareConfig= config.getFareConfig();
					json.accumulate("fareId", fareConfig.fareId);
					// Any other client type posts only the fareId.
					if (fareConfig.clientType.equals(FareConfig.RIDER)) {
						json.accumulate("riderId", fareConfig.clientId);
					} else if (fareConfig.clientType.equals(FareConfig.DRIVER)) {
						json.accumulate("driverId", fareConfig.clientId);
					}
				}
				ServerThread postData = new ServerThread(this, new URI(config.getUrl()), json);
				new Thread(postData).start();
				lastUsedLocation = loc;
			} catch (Exception e) {
				lg.error(TAG, "Unexpected exception", e);
			}
		}

		if (config.singleFix()) {
			stop();
		}
	}

	public void onProviderDisabled(String provider) {
		Log.i(TAG, "The provider " + provider + " is disabled");
	}

	public void onProviderEnabled(String provider) {
		Log.i(TAG, "The provider " + provider + " is enabled");
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (status == LocationProvider.OUT_OF_SERVICE) {
			Log.d(TAG, provider + " is OUT OF SERVICE");
		} else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
			Log.d(TAG, provider + " is TEMPORARILY_UNAVAILABLE");
		} else {
			Log.d(TAG, provider + " is Available");
		}
	}

	@Override
	public void httpResponse(int status, String responseText) {
		if (status == HttpURLConnection.HTTP_OK) {
			String fId = null, fareStatus = null; 
			if (config.hasFare()) {
				try { 
					JSONObject json = new JSONObject(responseText);
					fId = json.getString("id");
					fareStatus = json.getString("status");
				} catch (JSONException e) {
					// not json, just have null id and status, check done below
				}
				// Both fields must parse. Otherwise the response is ignored and tracking
				// continues.
				if (fareStatus != null && fId != null) {
					lg.log(TAG, "Received status " + fareStatus + " for fare id "
							+ fId);
					if (fareStatus.equals("finished")) {
						stop();
						if (config.singleFix()) service.stopFare();
						LocationService.releaseWakeLock();
					}
				}
			} else {
				LocationService.releaseWakeLock();
			}
			
		} else if (!config.hasFare()) {
			// A failed post ends this fix as well; a fare keeps its lock until it finishes.
			LocationService.releaseWakeLock();
		}
		
	}
	
	public static class Config {
		
		boolean single;
		int minms;
		int maxms;
		int minmeters;
		int tmout;
		FareConfig fConfig;
		String postUrl;
		
		Config(int min_ms, int max_ms, int min_meters, int timeout, FareConfig fareConfig) {
			// A negative minimum interval marks a one-shot request. The four-argument constructors
			// pass -1.
			single = (min_ms < 0);
			minms = min_ms;
			maxms = max_ms;
			minmeters = min_meters;
			tmout = timeout;
			this.fConfig = fareConfig;			
		}
		
		Config(int min_ms, int max_ms, int min_meters, int timeout, String url) {
			single = (min_ms < 0);
			minms = min_ms;
			maxms = max_ms;
			minmeters = min_meters;
			tmout = timeout;
			postUrl = url;
			fConfig = null;
		}
		
		Config(int max_ms, int min_meters, int timeout, FareConfig fareConfig) {
			this(-1, max_ms, min_meters, timeout, fareConfig);
		}

		Config(int max_ms, int min_meters, int timeout, String url) {
			this(-1, max_ms, min_meters, timeout, url);
		}
		
		public void setTimeout(int timeout) {
			tmout = timeout;
		}
		
		public boolean singleFix() {
			return single;
		}
		
		public int getMinInterval() {
			return minms;
		}
		
		public int getMaxInterval() {
			return maxms;
		}
		
		public int getMinDistance() {
			return minmeters;
		}

		public int getTimeout() {
			return tmout;
		}
		
		public String getUrl() {
			// The fare's URL takes precedence over postUrl.
			return fConfig != null ? fConfig.postUrl : postUrl;
		}
		
		public FareConfig getFareConfig() {
			return fConfig;
		}

		public boolean hasFare() {
			return fConfig != null;
		}
		
		public Config getCopy() {
			// Single configs are rebuilt through the constructors that restore the -1 interval.
			if (single) {
				return hasFare() ? 
						new Config(maxms, minmeters, tmout, fConfig)
					:	new Config(maxms, minmeters, tmout, postUrl);
			} else {
				return hasFare() ? 
						new Config(minms, maxms, minmeters, tmout, fConfig)
					:	new Config(minms, maxms, minmeters, tmout, postUrl);
			}
		}
	}

}
