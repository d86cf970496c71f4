/*
 * Describes when location reporting should run: a target URL, an enabled flag, a restUntil value
 * and a list of weekly Shift windows. It converts between JSON, which LocationServiceConfig uses
 * for storage, and an Android Parcel built from nested Bundles. Both forms use the same keys: url
 * at the top level, and restUntil, gpsEnabled and Shifts under Schedule. getCurrentShift and
 * getNextShift scan the shift list against the current time, and each takes a tolerance in
 * milliseconds.
 */
package com.garledor.gap.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleConfig implements Parcelable {
	private static final String TAG = "PhoneGap "+ScheduleConfig.class.getSimpleName();
	
	public long restUntil;
	public boolean enabled = true;
	public String url;
	public ArrayList<Shift> shifts;
	
	
	/**
	 * Builds a test schedule of seven five-minute shifts spaced ten minutes apart, starting
	 * tolerance milliseconds from now. For example, i=2 gives a window from now+tolerance+20 min
	 * to +25 min, and Shift rounds both ends up to whole minutes of the week.
	 */
	public ScheduleConfig(int tolerance) {
		Log.w(TAG, "Using test config with arbitrary schedule");
		try {
			this.url = "https://api.example/2.3.0/driver/coords/aaa";
			this.enabled = true;
			this.restUntil = 0;
			long ONE_MIN = 60000;
			long ONE_HOUR = 60 * ONE_MIN;
			long ONE_DAY = 24 * ONE_HOUR;
			this.shifts = new ArrayList<Shift>();
			long starts = (new Date()).getTime()+tolerance;
			for(int i=0; i<7; i++) {
				Date startDate = new Date(starts+i*10* ONE_MIN);
				Date endDate = new Date(starts+i*10*ONE_MIN+5*ONE_MIN);
				Shift shift = new Shift(startDate, endDate);
				this.shifts.add(shift);
				Log.d(TAG, "New test shift: "+startDate+" - "+endDate);
				Log.d(TAG, "New test shift: "+shift.nextStartDate()+" - "+shift.nextEndDate());
				Log.d(TAG, "New test shift: "+shift.start+" - "+shift.end);
				Log.d(TAG, "\n\n");
			}
		} catch(Exception boo) {
			Log.e(TAG, "Error creating test config", boo);
		}
	}
	
	/**
	 * Reads the Bundle layout that writeToParcel writes. The class loader is set first so that
	 * Parcelable values such as the Shift list can be resolved with this app's classes.
	 */
	public ScheduleConfig(Parcel in) {
		Bundle config = in.readBundle();
		config.setClassLoader(getClass().getClassLoader());
		this.url = config.getString("url");

		Bundle schedule = config.getBundle("Schedule");
		this.enabled = schedule.getBoolean("gpsEnabled");
		this.restUntil = schedule.getLong("restUntil");
		this.shifts = schedule.getParcelableArrayList("Shifts");
		Log.d(TAG, "Unparceling BackgroundGpsConfig - complete");
	}
	
	public ScheduleConfig(String u, ArrayList<Shift> s, int rest, boolean gpsEnabled) {
		this.url = u;
		this.shifts = s;
		// rest is an int widened to long here.
		this.restUntil = rest;
		this.enabled = gpsEnabled;
	}
	
	/*
	 * eg: {"Schedule":  {
  	 *            	"gpsEnabled":false,
  	 *           	"restUntil":0,
   	 *          	"Shifts":[
   	 *         			{"start":2350, "end":2351, "enabled":true}
   	 *                 ]
   	 *     		},
 	 *		"url":"http://localhost:8002/driver/coords/5493cdcd98dfb1d12f5500e7"
  	 *	 }	
  	*/
	public ScheduleConfig(JSONObject s) throws JSONException {
		this.url = s.getString("url");
		JSONObject jsonSchedule = s.getJSONObject("Schedule");
		this.restUntil = jsonSchedule.getLong("restUntil");
		this.enabled = jsonSchedule.getBoolean("gpsEnabled");
		JSONArray jsonShifts = jsonSchedule.getJSONArray("Shifts");
		this.shifts = new ArrayList<Shift>();
		// A shift entry that is not an object, or that lacks start, end or enabled, is skipped
		// silently. A missing url, Schedule, restUntil, gpsEnabled or Shifts key throws from the
		// lines above instead.
		for(int i=0, l=jsonShifts.length(); i<l; i++) {
			try {
				JSONObject jsonShift = jsonShifts.getJSONObject(i);
				this.shifts.add(new Shift(jsonShift));
			} catch(JSONException le) {
				//ignore
			}
		}
	}
	
	ScheduleConfig(String s) throws JSONException {
		this(new JSONObject(s));
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonConfig = new JSONObject();
		jsonConfig.accumulate("url", this.url);
		
		JSONObject jsonSchedule = new JSONObject();
		jsonSchedule.accumulate("restUntil", this.restUntil);
		jsonSchedule.accumulate("gpsEnabled", this.enabled);
		JSONArray jsonArr = new JSONArray();
		for(Shift s: shifts) {
			jsonArr.put(s.toJSON());
		}
		jsonSchedule.accumulate("Shifts", jsonArr);
		jsonConfig.accumulate("Schedule", jsonSchedule);
		
		return jsonConfig;
	}
	
	/**
	 * Returns the first shift in list order that is enabled, in progress, and has more than
	 * tolerance ms left before it ends; returns null if there is none. Example: with tolerance
	 * 60000, a running shift ending in 30 seconds is passed over.
	 */
	public Shift getCurrentShift(int tolerance) {
		Shift s = null;
		for (Iterator<Shift> it = shifts.iterator(); it.hasNext(); ) {
			Shift atCursor = it.next();
			if(atCursor.enabled && atCursor.isCurrent() && 
					atCursor.nextEndDate().getTime()-(new Date()).getTime()>tolerance) {
				s = atCursor;
				break;
			}
		}
		return s;
	}
	
	/**
	 * Keeps the shift whose next start is earliest among those starting more than tolerance ms
	 * from now. Because after() is strict, a tie keeps the entry that comes earlier in the list.
	 * Returns null if no shift qualifies.
	 */
	public Shift getNextShift(int tolerance) {
		Shift nextShift = null;
		Date nextShiftStarts = null;
		Date now = new Date();
		for (Iterator<Shift> it = shifts.iterator(); it.hasNext(); ) {
			Shift atCursor = it.next();
			Date atCursorStarts = atCursor.nextStartDate();
			if((nextShift == null || nextShiftStarts.after(atCursorStarts)) 
					&& atCursorStarts.getTime()-now.getTime()>tolerance) {
				nextShift = atCursor;
				nextShiftStarts = nextShift.nextStartDate();
			}
		}
		return nextShift;
	}

	//Parcelable methods
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The keys and nesting must match the Parcel constructor, which reads this Bundle back.
		Bundle config = new Bundle();
		config.putString("url", this.url);
		
		Bundle schedule = new Bundle();
		schedule.putLong("restUntil", this.restUntil);
		schedule.putParcelableArrayList("Shifts", this.shifts);
		schedule.putBoolean("gpsEnabled", this.enabled);
		config.putBundle("Schedule", schedule);
		dest.writeBundle(config);
	}
	/**
	 * Android uses this creator to rebuild ScheduleConfig objects, and arrays of them, from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<ScheduleConfig> CREATOR = new Parcelable.Creator<ScheduleConfig>() {

		@Override
		public ScheduleConfig createFromParcel(Parcel in) {
			return new ScheduleConfig(in);
		}

		@Override
		public ScheduleConfig[] newArray(int size) {
			return new ScheduleConfig[size];
		}
	};
}
