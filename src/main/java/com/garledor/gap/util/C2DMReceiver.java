/*
 * Handles push messages and registration events. Registration results go to a plugin delegate, and
 * each message becomes service control, an in-app notification or a system notification. onMessage
 * URL-decodes four extras, starts or stops LocationService on a matching action, then either hands
 * the payload to the delegate or shows the alert as a pop-up activity or a status bar
 * notification. The delegate and the last shown message live in static fields shared by all
 * instances.
 */
package com.garledor.gap.util;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.garledor.gap.NotificationActivity;
import com.garledor.gap.NotificationActivityFullScreen;
import com.garledor.gap.NotificationActivityStandard;
import com.garledor.gap.R;
import com.garledor.gap.gps.LocationService;
import com.garledor.gap.ngc;
import com.garledor.gap.plugins.C2DMPlugin;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class C2DMReceiver extends C2DMBaseReceiver {
	private static final String LOG_TAG = "PhoneGap C2DMReceiver";
	/**
	 * Set through setPluginDelegate. Until it is set, errors, registrations, unregistrations and
	 * foreground payloads are only logged.
	 */
	private static C2DMPlugin delegate = null;
	private static Context lastMessageContext = null;
	private static Intent lastMessageIntent = null;
    private final int NOTIFICATION_ID = 1;
	
	public C2DMReceiver() {
		super("sender@rideapp.example");
	}
	
	/**
	 * Clears only the stored context and leaves the stored intent in place, unlike
	 * retrieveLastMessage.
	 */
	public Context retrieveLastMessageContext() {
		Context ctx = lastMessageContext;
		lastMessageContext = null;
		return ctx;
	}
	
	/**
	 * Always returns a two-element list, intent first and context second, either of which may be
	 * null. It then clears both, so a second call returns two nulls.
	 */
	public static ArrayList<Object> retrieveLastMessage() {
		ArrayList<Object> msgData = new ArrayList<Object>();
		msgData.add(lastMessageIntent);
		msgData.add(lastMessageContext);
		
		lastMessageIntent = null;
		lastMessageContext = null;
		
		return msgData;
	}
	
	public static void setPluginDelegate(C2DMPlugin del) {
		delegate = del;
	}
	
	@Override
	public void onError(Context context, String errorId) {
		Log.e(LOG_TAG, "C2DMReceiver receiver error id: "+errorId);

		if (delegate != null)
			delegate.onError(context, errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String alert = intent.getStringExtra("alert");
		String action = intent.getStringExtra("action");
		String payload = intent.getStringExtra("payload");
		String url = intent.getStringExtra("url");

		try {
			if (alert != null) {
				// URLDecoder turns "+" into a space and %XX sequences into UTF-8 characters. The
				// values in the intent extras themselves stay encoded.
				alert = URLDecoder.decode(alert, "UTF-8");
				Log.d(LOG_TAG, "C2DMReceiver.alert: " + alert);
			}
			if (action != null) {
				action = URLDecoder.decode(action, "UTF-8");
				Log.d(LOG_TAG, "C2DMReceiver.action: " + action);
			}
			if (payload != null) {
				payload = URLDecoder.decode(payload, "UTF-8");
				Log.d(LOG_TAG, "C2DMReceiver.payload: " + payload);
			}
			if (url != null) {
				url = URLDecoder.decode(url, "UTF-8");
				Log.d(LOG_TAG, "C2DMReceiver.url: " + url);
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("PhoneGap C2DM", e.getMessage());
		}

		if (action != null) {
			// Matching ignores case, so "locationservice.START" also starts the service. The
			// intent is implicit: the service's class name is used as its action.
			if (action.equalsIgnoreCase("LocationService.start") ) {
				Intent lsintent = new Intent( LocationService.class.getName() );
				if (payload != null) {
					lsintent.putExtra("payload", payload);
				}
				startService(lsintent);
				
			} else if (action.equalsIgnoreCase("LocationService.stop") ) {
				Intent lsintent = new Intent( LocationService.class.getName() );
				stopService(lsintent);
				
			} else {
				Log.w(LOG_TAG, "Action not recognized: " + action);
			}
		} 

		// A foreground message with a payload only reaches the delegate. No pop-up is shown and
		// nothing is stored for retrieveLastMessage. A message without a payload always takes the
		// else branch.
		if (ngc.hasForeground() && (payload != null)) {
			Log.d(LOG_TAG, "ngc is running in the foreground, sending notification to delegate");
			if (delegate != null) {
				delegate.sendNotification(payload);
			}
		} else {
			Log.d(LOG_TAG, "ngc not running in the foreground, will first close all existing pop-up dialogs");
			
			// kill any other notifications in the foreground
			Intent kill = new Intent();
			kill.setAction( NotificationActivity.class.getCanonicalName() );
			context.sendBroadcast(kill);
			
			if (alert != null) {
				Log.d(LOG_TAG, "Received alert, will show in notification");
				
				String priorityStr = intent.getStringExtra("priority");
				int priority = 0;
				if (priorityStr != null) {
					Log.d(LOG_TAG, "Priority found " + priorityStr);
					// An absent priority stays 0. A value that isn't a base-10 integer makes
					// parseInt throw NumberFormatException.
					priority = Integer.parseInt(priorityStr, 10);
				}
				if (priority == 0) {
					Log.d(LOG_TAG, "Priority is 0, will use a pop-up-style system notification");
					
					Class c = NotificationActivityStandard.class;
					KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);        
					if (km.inKeyguardRestrictedInputMode()) {
            			Log.d(LOG_TAG, "keyguard is on, will use full screen notification");
						c = NotificationActivityFullScreen.class;
					}

					Intent i = new Intent(context, c);
					// The activity receives the original extras, so the alert and the other values
					// reach it still URL-encoded.
					i.putExtras(intent.getExtras());
					// NEW_TASK is required to start an activity from a non-activity context.
					// NO_HISTORY keeps the pop-up off the back stack.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					context.startActivity(i);
				} else {
					Log.d(LOG_TAG, "Priority is not 0, will use a toast-style notification");
			        
					String ns = Context.NOTIFICATION_SERVICE;
			        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			        
			        // Set the icon, scrolling text and timestamp
			        int icon = R.drawable.icon;
			        // String.split drops trailing empty pieces, so "A\nB\n" becomes "A - B", and
			        // an empty alert gives empty text.
			        String[] text = alert.split("\n");
			        CharSequence tickerText = arrayToString(text, " - ");
			        long when = System.currentTimeMillis();
			        
			        // Set the info for the views that show in the notification panel.
			        CharSequence contentTitle = "Ride App";
			        CharSequence contentText = arrayToString(text, " - ");
			        Intent notificationIntent = null;
			        if (url == null) {
			        	notificationIntent = new Intent(this, ngc.class);
			        } else {
			        	if (!url.startsWith("http://") && !url.startsWith("https://")) {
			        		url = "http://" + url;
						}
			        	notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        }
			        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			        Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
			        		.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
			        
			        // Set default sound and vibration
			        notification.defaults |= Notification.DEFAULT_SOUND;
			        notification.defaults |= Notification.DEFAULT_VIBRATE;
			
			        // The ID is the constant 1, so each new notification replaces the one this
			        // receiver posted before.
			        mNotificationManager.notify(NOTIFICATION_ID, notification);
				}
				
				// Only alerts shown outside the foreground branch are kept here, each replacing
				// the previous one.
				lastMessageIntent = intent;
				lastMessageContext = context;
			}
		}
	}

	@Override
	public void onRegistrered(Context context, String registrationId) throws IOException {
		Log.d(LOG_TAG, "C2DMReceiver received registration id");

		if (delegate != null)
			delegate.onRegistrered(context, registrationId);
	}

	@Override
	public void onUnregistered(Context context) {
		Log.d(LOG_TAG, "C2DMReceiver received unregistration signal");

		if (delegate != null)
			delegate.onUnregistered(context);
	}

    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    /**
     * Puts the separator only between neighbours, and an empty array yields an empty string.
     */
    private static String arrayToString(String[] parts, String separator) {
        StringBuffer result = new StringBuffer();
        if (parts.length > 0) {
            result.append(parts[0]);
            for (int i=1; i<parts.length; i++) {
                result.append(separator);
                result.append(parts[i]);
            }
        }
        return result.toString();
    }
}
