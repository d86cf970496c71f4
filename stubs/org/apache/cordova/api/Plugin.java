/*
 * Stand-in for the Cordova 1.x plugin API (org.apache.cordova.api.Plugin), which no registry
 * serves: Maven Central has only Cordova 10+, whose API differs. Holds just what this app's
 * plugins use.
 */
package org.apache.cordova.api;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONArray;

public abstract class Plugin {
	public CordovaInterface ctx;
	public WebView webView;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	public void setContext(CordovaInterface ctx) {
		this.ctx = ctx;
	}

	public void setView(WebView webView) {
		this.webView = webView;
	}

	public void onPause(boolean multitasking) {
	}

	public void onResume(boolean multitasking) {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	/** Runs the statement in the page. */
	public void sendJavascript(String statement) {
		ctx.sendJavascript(statement);
	}
}
