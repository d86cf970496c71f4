/*
 * Stand-in for the C2DM client library's C2DMessaging: sends the registration requests to the push
 * service, which cannot be had here.
 */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class C2DMessaging {
	public static final String GSF_PACKAGE = "com.google.android.gsf";

	public static void register(Context context, String senderId) {
		Intent request = request(context, "com.google.android.c2dm.intent.REGISTER");
		request.putExtra("sender", senderId);
		context.startService(request);
	}

	public static void unregister(Context context) {
		context.startService(request(context, "com.google.android.c2dm.intent.UNREGISTER"));
	}

	static Intent request(Context context, String action) {
		Intent request = new Intent(action);
		request.setPackage(GSF_PACKAGE);
		request.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		return request;
	}
}
