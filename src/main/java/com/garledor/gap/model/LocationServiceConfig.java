/*
 * Keeps one process-wide copy of the fare configuration, the schedule configuration and a
 * production flag, and writes each change to a private SharedPreferences file. The first
 * getInstance(Context) call builds the instance and at once restores all three values from
 * storage. Later calls, including the no-argument getInstance, return that same object; the
 * no-argument form returns null and logs an error if no context call came first. Setters update
 * the field and then persist it, unset methods clear the field and remove its key, and getters
 * read only the in-memory fields.
 */
package com.garledor.gap.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationServiceConfig {
	private static String TAG = "PhoneGap "+LocationServiceConfig.class.getSimpleName();
	
	private static final String PREFS_NAME = "LOCATION_SERVICE";
	private static final String FARE_CONFIG = "FARE_CONFIG";
	private static final String SCHEDULE_CONFIG = "SCHEDULE_CONFIG";
	private static final String PROD_FLAG = "PROD_FLAG";
	
	/**
	 * Created by the first getInstance(Context) call; a context passed on any later call is
	 * ignored.
	 */
	private static LocationServiceConfig instance = null;
		
	private FareConfig fareConfig = null;
	private ScheduleConfig scheduleConfig = null;
	/**
	 * Stays true unless a PROD_FLAG value has been stored.
	 */
	private boolean isProd = true;
	
	private Context context;
	
    private LocationServiceConfig(Context ctx) {
        this.context = ctx;
        restore();
    }
    
    public static LocationServiceConfig getInstance(Context ctx) {
        if(instance == null) {
            instance = new LocationServiceConfig(ctx);
        }
        return instance;
    }
    
    public static LocationServiceConfig getInstance() {
        if(instance == null) {
        	Log.e(TAG, "LocationServiceConfig.getInstance() can't be instantiated without a context argument");
        }
        return instance;
    }
    
	/**
	 * @brief Set configuration property to the given {@link JSONObject}. 
	 * 			<code>Null</code> removes the value.
	 * @param key config name
	 * @param jsonVal JSONObject values
	 * @return boolean if committed 
	 */
	private boolean save(String key, JSONObject jsonVal) {
		boolean success = false;
		// Both save overloads and restore open the same private preferences file, so restore reads
		// back exactly what save wrote.
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		try {
			// A null value removes the key, so a later restore finds it absent and leaves the
			// field null.
			if(jsonVal != null) {
				editor.putString(key, jsonVal.toString());
				Log.d(TAG, "Saved value for "+key+" ("+jsonVal.toString()+")");
			} else {
				editor.remove(key);
				Log.d(TAG, "Remove value for "+key+" from storage");
			}
			// commit writes synchronously and reports whether the write succeeded; any exception
			// is logged and false is returned.
			success = editor.commit();
		} catch(Exception boo) {
			Log.e(TAG,"Unexpected exception", boo);
		}
		return success;
	}

	private boolean save(String key, boolean val) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(key, val);
        return editor.commit();
	}
	
	private void restore() {
		Log.d(TAG, "Restoring configuration from storage");
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Each key is restored on its own. A missing key or a parse failure leaves that field null
		// and does not stop the remaining keys from loading.
		if(sharedPrefs.contains(FARE_CONFIG)) {
			try {
				String strConfig = sharedPrefs.getString(FARE_CONFIG, null);
				Log.d(TAG, "Found value "+strConfig+" for key "+FARE_CONFIG);
				if(strConfig == null) {
					Log.d(TAG, "No fare configuration found");
				} else {
					JSONObject jsonConfig = new JSONObject(strConfig);
					fareConfig = new FareConfig(jsonConfig);
				}
			} catch(Exception boo) {
				Log.e(TAG,"Unexpected exception", boo);
			}
		} else {
			Log.d(TAG, "Key "+FARE_CONFIG+" not found in storage");
		}
		
		if(sharedPrefs.contains(SCHEDULE_CONFIG)) {
			try {
				String strConfig = sharedPrefs.getString(SCHEDULE_CONFIG, null);
				Log.d(TAG, "Found value "+strConfig+" for key "+SCHEDULE_CONFIG);
				if(strConfig == null) {
					Log.d(TAG, "No scheduler configuration found");
				} else {
					JSONObject jsonConfig = new JSONObject(strConfig); 
					scheduleConfig = new ScheduleConfig(jsonConfig);
				}
			} catch(Exception boo) {
				Log.e(TAG,"Unexpected exception", boo);
			}
		} else {
			Log.d(TAG, "Key "+SCHEDULE_CONFIG+" not found in storage");
		}
		
		if(sharedPrefs.contains(PROD_FLAG)) {
			isProd = sharedPrefs.getBoolean(PROD_FLAG, true);
		}
	}

	public void setProductionFlag(boolean prod) {
		this.isProd = prod;
		// The in-memory flag changes even if the commit fails, because the boolean returned by
		// save is ignored.
		save(PROD_FLAG, prod);
	}
	public boolean getProductionFlag(){
		return this.isProd;
	}
	
	public void setFareConfig(FareConfig fare) {
		this.fareConfig = fare;
		try {
			// fare must be non-null, since toJSON is called on it; use unsetFareConfig to clear.
			// On a JSONException the field keeps the new value but storage keeps the old one.
			save(FARE_CONFIG, fare.toJSON());
		} catch(JSONException boo) {
			Log.e(TAG,"Unexpected exception", boo);
		}
	}
	public void unsetFareConfig() {
		this.fareConfig = null;
		save(FARE_CONFIG, null);
	}
	public FareConfig getFareConfig() {
		return this.fareConfig;
	}
	
	public void setSchedule(ScheduleConfig sched) {
		this.scheduleConfig = sched;
		try {
			// sched must be non-null; a JSONException leaves the field updated but storage
			// unchanged.
			save(SCHEDULE_CONFIG, sched.toJSON());
		} catch(JSONException boo) {
			Log.e(TAG,"Unexpected exception", boo);
		}
	}
	public void unsetSchedule() {
		this.scheduleConfig = null;
		save(SCHEDULE_CONFIG, null);
	}
	public ScheduleConfig getSchedule() {
		return this.scheduleConfig;
	}
}
