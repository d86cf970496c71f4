/*
 * Routes the push-library callbacks to the PushNotification plugin that setPluginDelegate stored.
 * Until a plugin is set, registration, unregistration and errors are only logged. onMessage always
 * overwrites one static message slot, which retrieveLastMessage empties. The payload goes on to
 * the page only when the message has one, ngc reports the foreground and a delegate exists. Both
 * fields are static, so every service instance the system creates shares them.
 */
package com.garledor.gap;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.garledor.gap.plugins.PushNotification;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * The GCM twin of util.C2DMReceiver: hands registration, unregistration and errors to the
 * PushNotification plugin, keeps the last message for startnotify and passes a message's payload
 * on while ngc is in the foreground.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String LOG_TAG = "PhoneGap GCMIntentService";
	/**
	 * Stays null until setPluginDelegate runs, and while it is null each callback below is
	 * skipped.
	 */
	private static PushNotification delegate = null;
	/**
	 * Holds the latest message intent, whether or not it was passed to the page; only
	 * retrieveLastMessage clears it.
	 */
	private static Intent lastMessageIntent = null;

	/**
	 * Always returns one element, which is null when no message arrived since the last call,
	 * because reading empties the slot.
	 */
	public static ArrayList<Intent> retrieveLastMessage() {
		ArrayList<Intent> msgData = new ArrayList<Intent>();
		msgData.add(lastMessageIntent);
		lastMessageIntent = null;
		return msgData;
	}

	public static void setPluginDelegate(PushNotification del) {
		delegate = del;
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(LOG_TAG, "GCMIntentService received registration id");
		// An IOException from the plugin is logged and swallowed, so the service callback never
		// fails.
		try {
			if (delegate != null)
				delegate.onRegistered(context, registrationId);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Unexpected exception", e);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(LOG_TAG, "GCMIntentService received unregistration signal");
		if (delegate != null)
			delegate.onUnregistered(context);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(LOG_TAG, "GCMIntentService error id: " + errorId);
		if (delegate != null)
			delegate.onError(context, errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Stored before any check, so a message received in the background can still be fetched by
		// startnotify.
		lastMessageIntent = intent;
		String payload = intent.getStringExtra("payload");
		if (payload != null && ngc.hasForeground() && delegate != null) {
			try {
				// The payload arrives URL-encoded: PushTest sends %22hi%22 and the page sees "hi".
				delegate.sendNotification(URLDecoder.decode(payload, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, e.getMessage());
			}
		}
	}
}
