/*
 * Stand-in for the C2DM client library's C2DMBaseReceiver: the push service itself cannot be had.
 * An IntentService that turns the push service's intents into the callbacks a receiver overrides.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends IntentService {
	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public void onRegistrered(Context context, String registrationId) throws IOException {
	}

	public void onUnregistered(Context context) {
	}

	@Override
	public void onHandleIntent(Intent intent) {
		try {
			// The C2DM library also saves the registration id, clears it on unregister or error,
			// and retries after SERVICE_NOT_AVAILABLE; this stub only calls back.
			if (REGISTRATION.equals(intent.getAction())) {
				String registrationId = intent.getStringExtra("registration_id");
				String error = intent.getStringExtra("error");
				if (intent.getStringExtra("unregistered") != null) {
					onUnregistered(this);
				} else if (error != null) {
					onError(this, error);
				} else {
					onRegistrered(this, registrationId);
				}
			} else if (RECEIVE.equals(intent.getAction())) {
				onMessage(this, intent);
			}
		} catch (IOException e) {
			Log.e("C2DM", "Registration failed", e);
		}
	}
}
