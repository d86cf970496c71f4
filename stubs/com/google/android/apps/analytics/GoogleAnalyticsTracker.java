/*
 * Stand-in for the analytics library's GoogleAnalyticsTracker: the analytics service is not
 * rebuilt. Each hit is written to the log with its values.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		Log.i(TAG, "session " + accountId + " dispatch every " + dispatchPeriod + "s");
	}

	public void trackPageView(String uri) {
		Log.i(TAG, accountId + " pageview " + uri);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, accountId + " event " + category + "/" + action + "/" + label + "/" + value);
	}
}
