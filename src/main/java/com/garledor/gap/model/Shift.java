/*
 * Represents a weekly window as start and end minute-of-week values in the default time zone,
 * where 0 is Sunday 00:00 and each day adds 1440. nextDate turns such a value into the next
 * calendar time it occurs, and nextStartDate, nextEndDate and isCurrent all build on it. The
 * constructors, toJSON and writeToParcel move the three fields to and from JSON and Bundles.
 */
package com.garledor.gap.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Shift implements Parcelable {
	private static final String TAG = "PhoneGap "+Shift.class.getSimpleName();
	
	public int start;
	public int end;
	public Boolean enabled;

	
	private static final int ONE_MINUTE = 60000;
	private static final int ONE_HOUR = ONE_MINUTE*60;
	private static final int ONE_DAY = ONE_HOUR*24;

	
	/**
	 * Reads the single Bundle that writeToParcel writes.
	 */
	Shift(Parcel p) {
		Bundle b = p.readBundle();
		this.start = b.getInt("start");
		this.end = b.getInt("end");
		this.enabled = (b.getBoolean("enabled"));
	}
	
	Shift(int s, int e, Boolean enbld) {
		this.start = s;
		this.end = e;
		this.enabled = enbld;
	}

	Shift(JSONObject json) throws JSONException{
		this.start = json.getInt("start");
		this.end = json.getInt("end");
		this.enabled = json.getBoolean("enabled");
	}
	
	//constructor needed for test cases
	Shift(Date starts, Date ends) {
		this.start = getWeekMin(starts);
		this.end = getWeekMin(ends);
		this.enabled = true;
	}
	
	/**
	 * Converts a date to its minute of the week, rounding any partial minute up. Example: Tuesday
	 * 10:30:15 has DAY_OF_WEEK 3 and its minute rounds to 31, giving 2*1440 + 10*60 + 31 = 3511.
	 */
	private int getWeekMin(Date date) {
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.setTime(date);
		if (cal.get(Calendar.SECOND) > 0 || cal.get(Calendar.MILLISECOND) > 0) {
			cal.add(Calendar.MINUTE, 1);
		}
		return (cal.get(Calendar.DAY_OF_WEEK)-1) * 24*60 + cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
	}
	
	/**
	 * Splits weekMin into minute, hour and day and sets them on a calendar for now; if that moment
	 * has already passed, it moves one week ahead. Example 3511: minutes 31, leaving 3480; hour
	 * (3480%1440)/60 = 10, leaving 2880; day 2880/1440 + 1 = 3, Tuesday.
	 */
	private Date nextDate(int weekMin) {
		GregorianCalendar next = new GregorianCalendar(TimeZone.getDefault());
        GregorianCalendar now = new GregorianCalendar(TimeZone.getDefault());
        now.setTime(new Date());
        
        next.set(Calendar.MILLISECOND,0);
        next.set(Calendar.SECOND,0);
        int minutes = weekMin%60;
        weekMin = weekMin - minutes;
        next.set(Calendar.MINUTE, minutes);
        int hour_of_day = (weekMin%(60*24))/60;
        weekMin = weekMin - hour_of_day * 60;
        next.set(Calendar.HOUR_OF_DAY, hour_of_day);
        // Setting DAY_OF_WEEK moves within the calendar's current week, so the result can fall
        // before now; the check below handles that case.
        next.set(Calendar.DAY_OF_WEEK, ((weekMin/(24 * 60))+1));
        if (now.after(next)) {
            next.add(Calendar.WEEK_OF_YEAR, 1);
        }
      
        return next.getTime();
	}
	
	public Date nextStartDate() {
		return nextDate(this.start);
	}
	
	public Date nextEndDate() {
		return nextDate(this.end);
	}
	
	/**
	 * Both dates are the next occurrences after now, so a shift in progress has its next start a
	 * week away, after its next end. Example: start Tue 10:00, end Tue 12:00, now Tue 11:00 gives
	 * start next Tuesday and end today, so the result is true.
	 */
	public Boolean isCurrent() {
		Date shiftStart = this.nextStartDate();
		Date shiftEnd = this.nextEndDate();
		return shiftStart.compareTo(shiftEnd) >= 0;
	}
	
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		try {
			ret.accumulate("start", this.start);
			ret.accumulate("end", this.end);
			ret.accumulate("enabled", this.enabled);
		} catch (JSONException e) {
		}
		return ret;
	}
	
	//Parcelable methods
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle shiftBundle = new Bundle();
		shiftBundle.putInt("start", this.start);
		shiftBundle.putInt("end", this.end);
		// putBoolean unboxes enabled, so a null enabled throws here.
		shiftBundle.putBoolean("enabled", this.enabled);
		dest.writeBundle(shiftBundle);
	}
	public static final Parcelable.Creator<Shift> CREATOR = new Parcelable.Creator<Shift>() {

		@Override
		public Shift createFromParcel(Parcel in) {
			return new Shift(in);
		}

		@Override
		public Shift[] newArray(int size) {
			return new Shift[size];
		}
	};
}
