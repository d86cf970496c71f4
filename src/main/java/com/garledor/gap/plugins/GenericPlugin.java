package com.garledor.gap.plugins;

import android.util.Log;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

/**
 * Base for these plugins. The default execute returns null, and the helpers push JavaScript into
 * the webview.
 */
public abstract class GenericPlugin extends Plugin{
	private final String LOG_TAG = "PhoneGap Plugin";

	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		//Do nothing...
		return null;
	}
	
	/**
	 * @param event - the name of the thing we're firing
	 * @param JSONstring - a string representation of a JSON object
	 */
	protected void fireJavaScriptEvent(String event, String JSONstring){
    	Log.d(LOG_TAG, "Firing js event " + event);
    	Log.d(LOG_TAG, JSONstring);
    	Log.d(LOG_TAG, "");
    	// JSONstring is inserted unquoted as an expression, so it must already be a valid
    	// JavaScript value. Example: "{}" gives e.data = {}.
    	Log.d(LOG_TAG, "javascript:(function() {var e = document.createEvent('Events');e.initEvent('" + event + "');e.data = " + JSONstring + ";document.dispatchEvent(e);})();");
    	sendJavascript("javascript:(function() {var e = document.createEvent('Events');e.initEvent('" + event + "');e.data = " + JSONstring + ";document.dispatchEvent(e);})();");
	}

	/**
	 * Wraps the given code in a function and runs it in the webview.
	 * 
	 * @param js - the javascript code to execute in the webview
	 */
	protected void executeJs(String js){
		Log.d("handleRegisterResponse", "Will execute: " + js);
		// The function wrapper keeps variables declared by js out of the page's global scope.
		sendJavascript("javascript:(function() {" + js + "})();");
	}

}
