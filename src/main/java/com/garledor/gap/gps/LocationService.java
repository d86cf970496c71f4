/*
 * Runs an Android background service that collects location either continuously for one fare or as
 * separate fixes during scheduled shifts. Shift timing uses RTC_WAKEUP alarms aimed at
 * AlarmEventReceiver, whose action strings are the same ones onStartCommand handles: a start
 * alarm, a stop alarm and a repeating fix request. Each fix, and each fare, starts a
 * LocationManagerThread around a LocationHandler. Battery state lives in static flags set by a
 * battery broadcast receiver; these flags choose the fix interval, accuracy and timeout, and a
 * change restarts the repeating alarm. Bound clients reach the service through apiEndpoint.
 * onStartCommand releases the shared partial wake lock except when a fix thread is started.
 */
package com.garledor.gap.gps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garledor.gap.LocationServiceApi;
import com.garledor.gap.model.FareConfig;
import com.garledor.gap.model.LocationServiceConfig;
import com.garledor.gap.model.ScheduleConfig;
import com.garledor.gap.model.Shift;
import com.garledor.gap.util.AlarmEventReceiver;
import com.garledor.gap.util.Logger;

import java.util.Date;

import org.json.JSONException;

public class LocationService extends Service {
	
	private static final String TAG = "PhoneGap " + LocationService.class.getSimpleName();
	public static final String ACTION_HANDLE_BINDING = "com.garledor.gap.HANDLE_BINDING";
	private static final String ACTION_START_SHIFT = "com.garledor.gap.START_SHIFT";
	private static final String ACTION_END_SHIFT = "com.garledor.gap.END_SHIFT";
	private static final String ACTION_REQUEST_FIX = "com.garledor.gap.REQUEST_FIX";
	/**
	 * Tolerance in milliseconds handed to getCurrentShift and getNextShift when looking up shifts.
	 */
	private static final int SCHEDULE_TOLERANCE = 120000;
	private static final int GPS_TIMEOUT = 10000;
	private static final int GPS_TIMEOUT_AGGRESSIVE = 30000;
	private static final int MIN_MS_INTERVAL = 120000;
	private static final int MIN_MS_INTERVAL_POWERSSAVER = 180000;
	private static final int MIN_MS_INTERVAL_POWERSAVERPLUS = 540000;	// 4.5 times as rare
	private static final int MIN_MS_INTERVAL_AGGRESSIVE = 60000;
	private static final int MAX_MS_INTERVAL = 900000;
	private static final int METERS_BETWEEN_UPDATES = 50;

	private static final int FARE_MIN_MS_INTERVAL = 30000;
	private static final int FARE_MAX_MS_INTERVAL = 60000;
	private static final int FARE_HEARTBEAT_INTERVAL = 120000;

	private static final int TEST_MIN_MS_INTERVAL = 60000;
	private static final int TEST_MAX_MS_INTERVAL = 300000;
	private static final int TEST_METERS_BETWEEN_UPDATES = 10;
	
	/**
	 * Static, and null until onCreate creates it, so acquireWakeLock and releaseWakeLock do
	 * nothing before then. It is not reference counted, so one release frees it however many
	 * acquire calls came before.
	 */
	private static PowerManager.WakeLock wakeLock = null;

	/**
	 * All three flags start true, so until the first battery broadcast arrives the service acts as
	 * if charging: a 60000 ms interval, fine accuracy and the 30000 ms provider timeout.
	 */
	private static boolean BATTERY_CHARGING = true;
	private static boolean BATTERY_WEAK = true;
	private static boolean BATTERY_DYING = true;
	private static float BATTERY_WEAK_LEVEL = 0.3f;
	private static float BATTERY_DYING_LEVEL = 0.2f;
	
	private Logger lg;
	private BroadcastReceiver batteryReceiver = null;
	private boolean paused = false;
	private boolean shiftStarted = false;
	private final int REQUEST_CODE = 192837;
	
	public static void acquireWakeLock() {
		if (wakeLock != null) wakeLock.acquire();
	}

	public static void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
	}
	
	/**
	 * Charging gives 60000 ms. Not charging with a level under 0.2 gives 540000 ms, under 0.3
	 * gives 180000 ms. Any other level gives 120000 ms.
	 */
	private static int getTimeInterval() {
		int result = MIN_MS_INTERVAL;
		if (BATTERY_CHARGING) {
			result = MIN_MS_INTERVAL_AGGRESSIVE;
		} else if (BATTERY_DYING) {
			result = MIN_MS_INTERVAL_POWERSAVERPLUS;
		} else if (BATTERY_WEAK) {
			result = MIN_MS_INTERVAL_POWERSSAVER;
		}
		return result;
	}
	
	/**
	 * Returns ACCURACY_COARSE when not charging and either LocationHandler.savePower is above 0 or
	 * the battery is weak or dying. Otherwise it returns ACCURACY_FINE.
	 */
	private int getPreferredProvider() {
		int prefProvider = Criteria.ACCURACY_FINE;
		if (!BATTERY_CHARGING) {
			if (LocationHandler.savePower > 0) {
				prefProvider = Criteria.ACCURACY_COARSE;
			} else if (BATTERY_DYING || BATTERY_WEAK) {
				prefProvider = Criteria.ACCURACY_COARSE; 
			}
		}
		return prefProvider;
	}
	
	/**
	 * Gives a provider 30000 ms when charging and 10000 ms otherwise. Only the fix-request
	 * LocationHandler uses this value.
	 */
	private int getProviderTimeout() {
		int result = GPS_TIMEOUT;
		if (BATTERY_CHARGING) result = GPS_TIMEOUT_AGGRESSIVE;
		return result;
	}
	
	/**
	 * Clears the fare and rebuilds the shift alarms. The service stops itself unless schedule()
	 * has just started a shift.
	 */
	public void stopFare() {
		LocationServiceConfig.getInstance().unsetFareConfig();
		if (!schedule()) stopSelf();
	}
	
	
	/**
	 * Uses fixed fare settings whatever the battery state: fine accuracy, updates every 30000 to
	 * 60000 ms or every 50 m, and a 120000 ms heartbeat. If no fare is set in
	 * LocationServiceConfig, it logs an error and starts nothing.
	 */
	private void startFare() {
		FareConfig fc = LocationServiceConfig.getInstance().getFareConfig();
		if (fc == null) {
			lg.error(TAG, "Unexpected call to startDataCollectionForFare with un-initialized fareConfig");
		} else {
			LocationHandler.Config config = new LocationHandler.Config(FARE_MIN_MS_INTERVAL, FARE_MAX_MS_INTERVAL, METERS_BETWEEN_UPDATES, FARE_HEARTBEAT_INTERVAL, fc);
			LocationHandler listener = new LocationHandler(this, config);
			LocationManagerThread lmt = new LocationManagerThread(this, listener, Criteria.ACCURACY_FINE);
			new Thread(lmt).start();	
			lg.log(TAG, "Started data collection" + "for fare " + fc.fareId + " with thread " + lmt);
		}
	}
	
	/**
	 * Cancels only the repeating fix alarm; any start or stop alarm stays set.
	 */
	private void stopShift() {
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(makeAlarmEventIntent(ACTION_REQUEST_FIX));
		shiftStarted = false;
		lg.info(TAG, "Stopped shift " + new Date());
	}
	
	/**
	 * Cancels the current repeating fix alarm before setting it again, so a restart applies the
	 * interval read at that moment.
	 */
	private void startShift() {
		stopShift();
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		long firstDate = new Date().getTime() + 20000;
		// first fix in 20 seconds, then at an interval that depends on battery status
		am.setRepeating(AlarmManager.RTC_WAKEUP, firstDate, getTimeInterval(), makeAlarmEventIntent(ACTION_REQUEST_FIX));
		shiftStarted = true;
		lg.info(TAG, "Started shift " + new Date() + " with time interval " + getTimeInterval()/1000 + "s");
	}
		
	private PendingIntent makeAlarmEventIntent(String action) {
		return makeAlarmEventIntent(action, null);
	}
	
	/**
	 * When end is given, it travels in the payload bundle under "end" as epoch milliseconds, and
	 * onStartCommand reads it back. All alarm intents share REQUEST_CODE and the
	 * AlarmEventReceiver component, so they differ only by action. FLAG_UPDATE_CURRENT makes a
	 * later call with the same action replace the extras, and cancel with a freshly built intent
	 * matches the alarm of that action regardless of extras.
	 */
	private PendingIntent makeAlarmEventIntent(String action, Date end) {
		Intent intent = new Intent(this, AlarmEventReceiver.class);
		intent.setAction(action);
		Bundle incomingPayload = new Bundle(); 
		if (end != null) incomingPayload.putLong("end", end.getTime());
		intent.putExtra("payload", incomingPayload);
		return PendingIntent.getBroadcast(this, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Sets a one-shot alarm. When ACTION_END_SHIFT arrives at that time, fixes stop and the next
	 * start alarm is set.
	 */
	private void scheduleStopEvent(Date date) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, date.getTime(), makeAlarmEventIntent(ACTION_END_SHIFT));
		lg.log(TAG, "Scheduled next gps stop " + date);
	}
	
	/**
	 * Does nothing when there is no next shift. Otherwise the start alarm carries the shift's end,
	 * so the stop alarm can be set when it fires.
	 */
	private void scheduleStartEvent(Shift shift) {
		if (shift!=null) {
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, shift.nextStartDate().getTime(), makeAlarmEventIntent(ACTION_START_SHIFT, shift.nextEndDate()));
			lg.log(TAG, "Scheduled next gps start " + shift.nextStartDate());
		}
	}
	
	/**
	 * Clears all three alarms, then either starts fixes now or sets the start alarm for the next
	 * shift. Returns true only when a shift was started now; stopFare relies on this to decide
	 * whether the service keeps running. Synchronized because lifecycle callbacks, stopFare and
	 * the binder call configure all reach it.
	 */
	private synchronized boolean schedule() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(makeAlarmEventIntent(ACTION_END_SHIFT));
		am.cancel(makeAlarmEventIntent(ACTION_START_SHIFT));
		am.cancel(makeAlarmEventIntent(ACTION_REQUEST_FIX));
		stopShift();
		ScheduleConfig schedule = LocationServiceConfig.getInstance().getSchedule();
		if (schedule == null || !schedule.enabled) {
			lg.log(TAG, "Nothing to schedule " + (schedule == null?"(no schedule in config)":"(schedule disabled)"));			
			return false;
		} else {
			Shift current = schedule.getCurrentShift(SCHEDULE_TOLERANCE);
			Date restUntil = new Date(schedule.restUntil);
			Date now = new Date();
			// A shift in progress is skipped while restUntil is still ahead. For example, a
			// restUntil one hour from now falls through to scheduling the next shift.
			if (current != null && restUntil.before(now)) {
				startShift();
				Date ends = current.nextEndDate();
				scheduleStopEvent(ends);
				lg.log(TAG, "Starting gps now, will end " + ends);
				return true;
			} else {
				Shift next = schedule.getNextShift(SCHEDULE_TOLERANCE);
				scheduleStartEvent(next);
				return false;
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.lg = new Logger(this);
		// Called with this Context before the argument-less getInstance calls used everywhere else
		// in the service.
		LocationServiceConfig.getInstance(this);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationService");
		wakeLock.setReferenceCounted(false);
		lg.setProductionFlag(LocationServiceConfig.getInstance().getProductionFlag());
		// Runs before the battery receiver is registered, so a shift started here uses the initial
		// flags and a 60000 ms interval. The sticky battery broadcast delivered on registration
		// then restarts the shift if the real state differs.
		schedule();
		
		this.batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// Fraction of full charge. For example, 25 of 100 gives 0.25, which is weak but
				// not dying. A missing level gives -1/scale, which is negative, so both weak and
				// dying become true.
				double level = (double) rawlevel / scale;
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||  
						status == BatteryManager.BATTERY_STATUS_FULL;
				boolean dying = level < BATTERY_DYING_LEVEL;
				boolean weak = level < BATTERY_WEAK_LEVEL;
				
				// Computed before the static flags are overwritten. Only a change during a running
				// shift restarts the repeating alarm with the new interval.
				boolean changed = (charging != BATTERY_CHARGING) || (dying != BATTERY_DYING) || (weak != BATTERY_WEAK);
				
				BATTERY_CHARGING = charging;
				BATTERY_DYING = dying;
				BATTERY_WEAK = weak;
			
				// Truncates to two decimals, so 0.257 logs as 0.25.
				lg.log(TAG, "level is " + Math.floor(level * 100) / 100 + ", charging is " + charging);
				
				if (changed && shiftStarted) {
					startShift();
				}
			}
		};
		
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(this.batteryReceiver, batteryFilter);

		lg.info(TAG, "Creating Location Service");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) lg.log(TAG, "Received intent type " + intent.getType() + " with action " + intent.getAction()); 
		
		try {
			LocationServiceConfig config = LocationServiceConfig.getInstance();
			// A null intent or action is the restart the system performs after killing a
			// START_STICKY service. An active fare takes precedence over the schedule, and with
			// neither the service ends.
			if (intent == null || intent.getAction() == null) {
				lg.log(TAG, "Service restart after kill (no pending intent)");
				ScheduleConfig schedule = config.getSchedule();
				if (config.getFareConfig() != null) {
					startFare();
				} else if (schedule != null && schedule.enabled) {
					schedule();
				} else {
					stopSelf();
				}
			} else {
				String action = intent.getAction();
				if (action.equalsIgnoreCase(ACTION_START_SHIFT)) {
					startShift();
					Bundle payload = intent.getBundleExtra("payload");
					// A payload without "end" reads as 0, so the stop alarm is then set for time
					// 0.
					if (payload != null) {
						Date shiftEnd = new Date(payload.getLong("end", 0));
						scheduleStopEvent(shiftEnd);
					}
					releaseWakeLock();
				} else if (action.equalsIgnoreCase(ACTION_END_SHIFT)) {
					stopShift();
					Shift nextShift = config.getSchedule().getNextShift(SCHEDULE_TOLERANCE);
					scheduleStartEvent(nextShift);
					releaseWakeLock();
					// The service stays alive while a fare is being tracked.
					if (config.getFareConfig() == null) {
						stopSelf();
					}
				} else if (action.equalsIgnoreCase(ACTION_REQUEST_FIX)) {
					boolean connected = false;
					ConnectivityManager cMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = null;
					if (cMgr != null) info = cMgr.getActiveNetworkInfo();
					if (info != null && info.isConnected()) {
						if (!((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).isNetworkRoaming()) {
							connected = true;
						}
					}
					// A fix is attempted only on an active connection that is not roaming, and not
					// while paused. When a thread is started, the wake lock is left held here.
					if (connected && !paused) {
						ScheduleConfig schedule = config.getSchedule();
						// Fix requests use the 900000 ms maximum interval, 50 m, the
						// battery-dependent provider timeout and the schedule's url. The alarm
						// spacing itself comes from getTimeInterval, not from this config.
						LocationHandler.Config locationHandlerConfig = new LocationHandler.Config(MAX_MS_INTERVAL, METERS_BETWEEN_UPDATES, getProviderTimeout(), schedule.url); 
						LocationHandler listener = new LocationHandler(this, locationHandlerConfig);
						// Accuracy follows getPreferredProvider, so a weak or dying battery, or a
						// positive LocationHandler.savePower, asks for coarse accuracy when not
						// charging.
						LocationManagerThread lmt = new LocationManagerThread(this, listener, getPreferredProvider());
						new Thread(lmt).start();
						lg.log(TAG, "Started loc thread " + lmt + " with interval " + Math.floor(getTimeInterval()/1000) + "sec.");
					} else {
						releaseWakeLock();
						Log.w(TAG, "Will skip this fix (no connectivity)");
					}
				} else if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
					releaseWakeLock();
					ScheduleConfig schedule = config.getSchedule();
					if (schedule == null || !schedule.enabled) {
						lg.log(TAG, "No schedule present on boot, or schedule disabled: terminating service.");
						stopSelf();
					}
				}
			}
		} catch (Exception boo) {
			lg.error(TAG, "Unexpected exception", boo);
			releaseWakeLock();
		}
		
		// START_STICKY asks the system to recreate the service after it is killed; the restart
		// arrives with the null intent handled above.
		return START_STICKY; 
	} 
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.batteryReceiver != null) {
			unregisterReceiver(this.batteryReceiver);
		}
		lg.info(TAG, "Service onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return apiEndpoint;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "Location Service no longer bound by any clients" + intent);
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}
	
	  /**
	   * Binder endpoint that onBind returns to every client.
	   */
	  private LocationServiceApi.Stub apiEndpoint = new LocationServiceApi.Stub() {

	        @Override
	        public void configure(ScheduleConfig conf) {
	        	Log.d(TAG, "Location service received config");
				try {
					// The schedule is stored and the alarms rebuilt before toJSON runs, so a
					// JSONException only affects the log line.
					LocationServiceConfig.getInstance().setSchedule(conf);
					schedule();
					Log.d(TAG, conf.toJSON().toString());
				} catch (JSONException e) {
					lg.error(TAG, "Unexpected exception", e);
				}
	        }
	        
	        @Override
	        public void addFare(String url, String fareId, String clientType, String clientId) {
	            // Held until a later releaseWakeLock. Because the lock is not reference counted,
	            // that single release undoes this acquire along with any others.
	            wakeLock.acquire();
				Log.d(TAG, new Date().toString() + " - Will track " + clientType + " " + clientId + "'s location for fare " + fareId + " (post url: " + url + ")");
				FareConfig fc = new FareConfig(url, fareId, clientType, clientId);
				LocationServiceConfig.getInstance().setFareConfig(fc);
				// Each call starts a new collection thread.
				startFare();
	        }
	        
	        @Override
	        public void setProductionFlag(boolean isProduction) {
				Log.d(TAG, "Received isProd=" + isProduction);
				LocationServiceConfig.getInstance().setProductionFlag(isProduction);
				LocationService.this.lg.setProductionFlag(isProduction);
	        }
	        
			@Override
			public void pause() {
				Log.d(TAG, "Pausing Location Service");
				// Checked only when a fix request arrives; a running fare and the alarms carry on
				// unaffected.
				paused = true;
			}
			@Override
			public void resume() {
				Log.d(TAG, "Resuming Location Service");
				paused = false;
			}
	    };
}
