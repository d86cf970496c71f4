/*
 * Forwards three page actions to the Google Analytics tracker singleton fetched in the
 * constructor. startTrackerWithAccountID opens a session for an account id, trackPageview records
 * a uri, and trackEvent records a category, action, label and integer value. Each action reads its
 * arguments from the first object of the args array. It reports OK on success, JSON_EXCEPTION when
 * a key is missing or unreadable, and INVALID_ACTION for any other action name.
 */
package com.garledor.gap.plugins;

import android.util.Log;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAnalyticsTracker extends Plugin {

  public static final String START = "startTrackerWithAccountID";
  public static final String TRACK_PAGE_VIEW = "trackPageview";
  public static final String TRACK_EVENT = "trackEvent";
  /**
   * Passed to startNewSession, together with the account id and context, as the tracker's dispatch
   * period.
   */
  public static final int DISPATCH_INTERVAL = 20;

  private final String LOG_TAG = "PhoneGap " + GoogleAnalyticsTracker.class.getSimpleName();
  
  private com.google.android.apps.analytics.GoogleAnalyticsTracker tracker;

  
  /**
   * Constructor
   */
  public GoogleAnalyticsTracker() {
    // getInstance hands back the library's shared tracker, so every instance of this plugin feeds
    // the same tracker.
    tracker = com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance();
  }

  /**
   * Executes the request and returns PluginResult.
   *
   * @param action      The action to execute
   * @param args        JSONArry of arguments for the plugin.
   * @param callbackId  The callback id used when calling back into JavaScript.
   * @return            A PluginResult object with a status and message.
   */
  @Override
  public PluginResult execute(String action, JSONArray args, String callbackId) {

    Log.d(LOG_TAG, "GoogleAnalyticsTracker Plugin called for " + action);
    PluginResult result;

    if (START.equals(action)) {
      try {
        JSONObject obj = args.getJSONObject(0);
        Log.d(LOG_TAG, "start: " + obj.getString("id"));
        // The id is read twice, once for the log and once for the call. A missing "id" throws on
        // the first read, before any session starts.
        this.start(obj.getString("id"));
        result = new PluginResult(PluginResult.Status.OK);
      } catch (JSONException e) {
        Log.e(LOG_TAG, "start method call failed", e);
        result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
      }

    } else if (TRACK_PAGE_VIEW.equals(action)) {
      try {
        JSONObject obj = args.getJSONObject(0);
        Log.d(LOG_TAG, "trackPageView: " + obj.getString("uri"));
        this.trackPageView(obj.getString("uri"));
        result = new PluginResult(PluginResult.Status.OK);
        Log.d(LOG_TAG, "trackPageView method call succeeded");
      } catch (JSONException e) {
        Log.e(LOG_TAG, "trackPageView method call failed", e);
        result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
      } catch (Exception e) {
        Log.e(LOG_TAG, "trackPageView method call failed", e);
        result = new PluginResult(PluginResult.Status.ERROR);
      }

    } else if (TRACK_EVENT.equals(action)) {
      try {
        JSONObject o = args.getJSONObject(0);
        Log.d(LOG_TAG, "trackEvent");
        // All four keys are required. getInt throws JSONException when "value" is absent or cannot
        // be read as a number, so such an event never reaches the tracker.
        this.trackEvent(o.getString("category"), o.getString("action"), o.getString("label"), o.getInt("value"));
        result = new PluginResult(PluginResult.Status.OK);
        Log.d(LOG_TAG, "trackEvent method call succeeded");
      } catch (JSONException e) {
        Log.e(LOG_TAG, "trackEvent method call failed", e);
        result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
      }

    } else {
      Log.e(LOG_TAG, "Invalid Action");
      result = new PluginResult(PluginResult.Status.INVALID_ACTION);
    }

    return result;
  }

  /**
   * Start the session.
   *
   * @param accountId
   */
  private void start(String accountId) {
    tracker.startNewSession(accountId, DISPATCH_INTERVAL, ctx.getContext());
  }

  /**
   * View a page.
   *
   * @param key
   */
  private void trackPageView(String key) {
    tracker.trackPageView(key);
  }

  /**
   * Track an event.
   *
   * @param category
   * @param action
   * @param label
   * @param value
   */
  private void trackEvent(String category, String action, String label, int value) {
    tracker.trackEvent(category, action, label, value);
  }

}
