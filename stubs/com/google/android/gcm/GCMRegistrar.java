/*
 * Stand-in for the GCM client library's GCMRegistrar: sends the registration requests to the push
 * service, which cannot be had here.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {

	public static void register(Context context, String... senderIds) {
		Intent request = request(context, "com.google.android.c2dm.intent.REGISTER");
		request.putExtra("sender", android.text.TextUtils.join(",", senderIds));
		context.startService(request);
	}

	public static void unregister(Context context) {
		context.startService(request(context, "com.google.android.c2dm.intent.UNREGISTER"));
	}

	private static Intent request(Context context, String action) {
		Intent request = new Intent(action);
		request.setPackage("com.google.android.gsf");
		request.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		return request;
	}
}
