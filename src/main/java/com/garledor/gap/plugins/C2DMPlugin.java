/*
 * Bridges C2DM push messaging to the web page. The register action makes this instance the
 * C2DMReceiver delegate and starts registration with the given email. The receiver later reports
 * back through onRegistrered or onError, which call the page's PushNotification.registerCallback.
 * The startnotify action, and every new intent after it, replays the receiver's last stored
 * message as a document "notification" event. Before it is spliced into script, that message's
 * payload is URL-decoded and rewritten by toJsonLiteral.
 */
package com.garledor.gap.plugins;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.garledor.gap.util.C2DMReceiver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class C2DMPlugin extends GenericPlugin{
	private static final String STARTNOTIFY ="startnotify";
	private static final String REGISTER = "register";
	private static final String UNREGISTER = "unregister";
	private static Boolean READY = false;
	/**
	 * Per instance, starts false and is set only by startnotify, so onNewIntent pushes nothing
	 * until the page has asked for notifications.
	 */
	private Boolean STARTNOTIFY_RECEIVED = false;
	public static Plugin gwebView;
	private static String gEMail;

	public C2DMPlugin() {
		Log.d("PhoneGap C2DM", "Instantiating plugin");
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.d("PhoneGap C2DM", "Plugin received intent");
		//If we had previously received a startnotify request, try to send a notification -
		if(STARTNOTIFY_RECEIVED){
			sendNotification();
		}
	}

	@Override
	public void onResume(boolean multitasking) {
		Log.d("PhoneGap C2DM", "Plugin onResume: STARTNOTIFY_RECEIVED is " + STARTNOTIFY_RECEIVED);
	}

	/**
	 * Checks to see if there is a startup notification, and attempts to send it to the plugin
	 */
	private void sendNotification(){
		//Check to see if there is a notification ready at startup - 
		//If so, try sending the notification to javascript
		Intent notificationIntent = (Intent) C2DMReceiver.retrieveLastMessage().get(0);
		try{
			if(notificationIntent != null){
				Log.d("PhoneGap C2DM", "C2DM found last notification");
				String payload = notificationIntent.getStringExtra("payload");
				// A missing payload becomes "{}", so the event data is an empty object. A decoding
				// or tokenizing failure goes to the catches below, which log it and send no event.
				if(payload !=null)
					payload = toJsonLiteral(URLDecoder.decode(payload, "UTF-8"));
				else
					payload = "{}";
				sendNotification(payload);
			}
		}
		catch(UnsupportedEncodingException e){
			Log.e("PhoneGap C2DM", e.getMessage());
		}
		catch(JSONException e){
			Log.e("PhoneGap C2DM", e.getMessage());
		}
	}

	/**
	 * Reads the first JSON value of the decoded text and prints it back so it can stand after
	 * "e.data = " as a script expression. The lenient tokenizer reads unquoted text such as hello
	 * as a string, which quote turns into "hello" with quotes and backslashes escaped. A number
	 * such as 42 prints as 42, and objects, arrays and booleans print as JSON text. Anything after
	 * the first value is ignored.
	 */
	private static String toJsonLiteral(String payload) throws JSONException {
		Object value = new JSONTokener(payload).nextValue();
		if (value instanceof String)
			return JSONObject.quote((String) value);
		if (value instanceof Number)
			return JSONObject.numberToString((Number) value);
		return String.valueOf(value);
	}
	
	
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		PluginResult result = null;
		Log.v("PhoneGap C2DM:execute", "action=" + action);

		
		if (REGISTER.equals(action)) {
			try {
				// The delegate is set before the options are read, so a register call whose
				// options fail to parse still leaves this instance as delegate.
				C2DMReceiver.setPluginDelegate(this);
				JSONObject options = data.getJSONObject(0);
				
				gwebView = this;
				gEMail = options.getString("email");
				C2DMessaging.register(ctx.getContext(), gEMail);
				result = new PluginResult(PluginResult.Status.OK);
			} catch (JSONException e) {
				Log.e("PhoneGap C2DM:execute", "Got JSON Exception "
						+ e.getMessage());
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		} else if (UNREGISTER.equals(action)) {
			C2DMessaging.unregister(ctx.getContext());
			Log.v("PhoneGap C2DM execute:unregister", "C2DMessaging.unregister called ");
		} else if (STARTNOTIFY.equals(action)) {
			STARTNOTIFY_RECEIVED = true;
			sendNotification();
			Log.v("PhoneGap C2DM execute:startnotify", "Sent outstanding notification ");
			
		} else {
			result = new PluginResult(PluginResult.Status.INVALID_ACTION);
			Log.e("PhoneGap C2DM", "Invalid action : " + action);
		}
		return result;
	}

	public void sendNotification(String data) {
		fireJavaScriptEvent("notification", data);
	}
	
	
	public void onMessage(Context arg0, Intent arg1) {

	}

	public void onError(Context ctx, String err) {
		Log.e("PhoneGap C2DM", "C2DMReceiver receiver error id: " + err);
		// quote escapes the error text so it stays one string literal. The error goes first with
		// null for the id, while onRegistrered passes null first and the id second.
		executeJs("window.plugins.PushNotification.registerCallback(" + JSONObject.quote(err) + ", null);");
	}

	public void onRegistrered(Context ctx, String regId) throws IOException {
		Log.d("PhoneGap C2DM", "C2DMReceiver received registration id");
		executeJs("window.plugins.PushNotification.registerCallback(null," + JSONObject.quote(regId) + ");");
	}
	
	public void onUnregistered(Context context)
	{
		Log.d("PhoneGap C2DM", "C2DM received unregistration signal");
	}
}
