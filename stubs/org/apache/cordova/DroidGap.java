/*
 * Stand-in for the Cordova 1.x DroidGap activity (see api.Plugin), doing the host's part only: a
 * WebView that loads the given URL, the plugins named in res/xml/plugins.xml, one bridge method for
 * the page's JavaScript, and the activity's lifecycle and results handed on to the plugins.
 */
package org.apache.cordova;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class DroidGap extends CordovaInterface {
	private static final String TAG = "DroidGap";

	public WebView appView;
	private final Map<String, String> pluginClasses = new LinkedHashMap<String, String>();
	private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
	private Plugin activityResultCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		appView.addJavascriptInterface(this, "_cordovaNative");
		setContentView(appView);
		loadPlugins();
	}

	private void loadPlugins() {
		int id = getResources().getIdentifier("plugins", "xml", getPackageName());
		try {
			XmlResourceParser xml = getResources().getXml(id);
			for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
				if (e == XmlPullParser.START_TAG && xml.getName().equals("plugin")) {
					pluginClasses.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not read res/xml/plugins.xml", e);
		}
		Log.i(TAG, "Plugins: " + pluginClasses.keySet());
	}

	public void loadUrl(String url) {
		Log.i(TAG, "Loading " + url);
		appView.loadUrl(url);
	}

	/** The page's call: runs the plugin's action on the calling thread and answers its result as JSON. */
	@JavascriptInterface
	public String exec(String service, String action, String callbackId, String arguments) {
		// callbackId is handed to the plugin but never used here to send a later result, unlike
		// Cordova 1.x, which runs actions not marked synchronous on a new thread and sends their
		// result to that id.
		PluginResult result;
		try {
			Plugin plugin = getPlugin(service);
			// An unknown service gives ERROR here, where Cordova 1.x answers
			// CLASS_NOT_FOUND_EXCEPTION, a status this stub's enum lacks.
			result = plugin == null
					? new PluginResult(PluginResult.Status.ERROR, "No plugin " + service)
					: plugin.execute(action, new JSONArray(arguments), callbackId);
		} catch (Exception e) {
			Log.e(TAG, "exec " + service + "." + action, e);
			result = new PluginResult(PluginResult.Status.ERROR, String.valueOf(e));
		}
		if (result == null) {
			result = new PluginResult(PluginResult.Status.NO_RESULT);
		}
		return "{\"status\":" + JSONObject.quote(result.getStatus().name()) + ",\"message\":" + result.getMessage() + "}";
	}

	private synchronized Plugin getPlugin(String service) throws Exception {
		Plugin plugin = plugins.get(service);
		String className = pluginClasses.get(service);
		if (plugin == null && className != null) {
			plugin = (Plugin) Class.forName(className).newInstance();
			plugin.setContext(this);
			plugin.setView(appView);
			plugins.put(service, plugin);
		}
		return plugin;
	}

	/** The plugins made so far; the page may be making one on its own thread. */
	private synchronized List<Plugin> plugins() {
		return new ArrayList<Plugin>(plugins.values());
	}

	@Override
	public void sendJavascript(final String statement) {
		runOnUiThread(new Runnable() {
			public void run() {
				appView.evaluateJavascript(statement, null);
			}
		});
	}

	@Override
	public void startActivityForResult(Plugin command, Intent intent, int requestCode) {
		activityResultCallback = command;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (Plugin plugin : plugins()) {
			plugin.onPause(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (Plugin plugin : plugins()) {
			plugin.onResume(true);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		for (Plugin plugin : plugins()) {
			plugin.onNewIntent(intent);
		}
	}

	@Override
	protected void onDestroy() {
		for (Plugin plugin : plugins()) {
			plugin.onDestroy();
		}
		super.onDestroy();
	}
}
