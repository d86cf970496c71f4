/*
 * Writes messages to the Android log and also posts them to a fixed remote endpoint. Each level
 * method logs locally, then passes category, numeric level and text to serverLog. serverLog drops
 * debug messages in production, folds runs of identical messages into one summary, and starts a
 * thread per post. The device id and production flag are static and shared by every Logger, while
 * the repeat tracking belongs to each instance.
 */
package com.garledor.gap.util;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.provider.Settings;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class Logger {
	private static String TAG = "PhoneGap " + Logger.class.getSimpleName();
	private static String url = "https://log.rideapp.example/report";
	private static String contentType = "application/x-www-form-urlencoded;charset=UTF-8;";
	/**
	 * Overwritten by each constructor that takes a Context, so the last such Logger sets the id
	 * that all instances send.
	 */
	private static String uuid = "N/A";
	/**
	 * Static, so setProductionFlag or the two-argument constructor changes filtering for every
	 * Logger.
	 */
	private static boolean isProd = true;
	private int repeated = 0;
	private LogBundle lastBundle;
	
	private class LogBundle {
		private String category;
		private int level;
		private String msg;
		
		public LogBundle(String c, int l, String m) {
			category = c;
			level = l;
			msg = m;
		}
		
		public String getMsg() { return this.msg; }
		public String getCategory() { return this.category; }
		public int getLevel() { return this.level; }
		
		/**
		 * Overloads rather than overrides Object.equals, so it applies only where both sides are
		 * typed LogBundle, as in serverLog. A null category matches only another null category.
		 */
		public boolean equals(LogBundle other) {
			return msg.equals(other.getMsg())
					&& (category == null ? other.getCategory() == null : category.equals(other.getCategory()))
					&& level == other.getLevel();
		}
	} 
	
	public Logger() {}

	public Logger(Context ctx) {
		uuid = Settings.Secure.getString(ctx.getContentResolver(), "android_id");		
	}
	
	public Logger(boolean productionFlag, Context ctx) {
		isProd = productionFlag;
		uuid = Settings.Secure.getString(ctx.getContentResolver(), "android_id");
		Log.d(TAG, "Created Logger with isProd="+isProd);
	}
	public void setProductionFlag(boolean flag) {	
		isProd = flag;
	}
	/**
	 * Levels sent to the server are 0 for log, 1 for info, 2 for warn and 3 for error.
	 */
	public void log(String category, String msg) {
		Log.d(category, msg);
		serverLog(category, 0, msg);
	}
	public void log(String msg) {
		log(null, msg);
	}
	public void info(String category, String msg) {
		Log.i(category, msg);
		serverLog(category, 1, msg);
	}
	public void info(String msg) {
		info(null, msg);
	}
	public void warn(String category, String msg) {
		Log.w(category, msg);
		serverLog(category, 2, msg);
	}
	public void warn(String msg) {
		warn(null, msg);
	}
	public void error(String category, String msg, Throwable t) {
		Log.e(category, msg, t);

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// The full stack trace is appended after the exception message, so these entries span
		// several lines.
		t.printStackTrace(pw);
		
		serverLog(category, 3, msg + "\n" + t.getMessage() + "\n" + sw.toString());
	}
	public void error(String msg, Throwable t) {
		error(null, msg, t); 
	}
	public void error(String category, String msg) {
		Log.e(category, msg);
		serverLog(category, 3, msg);
	}
	public void error(String msg) {
		error(null, msg);
	}

	private void serverLog(String category, int level, String msg) {
		if (isProd) {
			// in production, debug messages are not sent to the server
			if (level < 1) {
				return;
			}
		}

		LogBundle bundle = new LogBundle(category, level, msg);
		// consecutive identical messages are only counted and reported once as a summary
		if (lastBundle != null && lastBundle.equals(bundle)) {
			repeated++;
			return;
		}
		
		try {
			// A run's summary goes out only when a different message arrives. It keeps the first
			// and last 35 characters, or half the length at each end when the message is under 70
			// characters. A 10-character message seen 3 more times becomes its first 5 characters,
			// "..", its last 5, then " .. repeated 3 times".
			if (repeated >= 1) {
				int sliceLength = 35;
				if (lastBundle.getMsg().length() < 70)
					sliceLength = lastBundle.getMsg().length() / 2;

				String repeatMsg = lastBundle.getMsg().substring(0, sliceLength) + ".." + lastBundle.getMsg().substring(lastBundle.getMsg().length() - sliceLength) + " .. repeated " + repeated + " times";
				
				LogBundle repeatLog = new LogBundle(lastBundle.getCategory(), lastBundle.getLevel(), repeatMsg);
				AsyncServerLog post = new AsyncServerLog(repeatLog);
				// The summary and the new message go out on separate threads, so the server may
				// receive them in either order.
				new Thread(post).start();
			}
			
			AsyncServerLog post = new AsyncServerLog(new LogBundle(category, level, msg));
			new Thread(post).start();
			repeated = 0;
			// The new message becomes the baseline for the next comparison, and the counter
			// restarts.
			lastBundle = bundle;
		} catch (Exception e) {
			Log.e(TAG, "Unexpected exception", e);
		}
	}

	private class AsyncServerLog implements Runnable {
		private LogBundle bundle;

		public AsyncServerLog(LogBundle b) {
			bundle = b;
		}

		@Override
		public void run() {
			// Each post creates and closes its own client, so threads share no connection.
			AndroidHttpClient client = AndroidHttpClient.newInstance("AndroidHttpClient");

			try {
				HttpPost request = new HttpPost();

				request.setURI(new URI(url));
				request.setHeader(new BasicHeader("Content-Type", contentType));

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("level", String.valueOf(bundle.getLevel())));
				String id = String.valueOf(uuid);
				// Only the first five characters of the device id are appended. A null id appears
				// as "null" through String.valueOf.
				nameValuePairs.add(new BasicNameValuePair("msg", bundle.getMsg() + " (uuid " + id.substring(0, Math.min(5, id.length())) + ")"));
				// The category field is left out when null rather than sent empty.
				if (bundle.getCategory() != null) {
					nameValuePairs.add(new BasicNameValuePair("category", bundle.getCategory()));
				}

				request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				client.execute(request);
			} catch (Exception e) {
				Log.e(TAG, "Unexpected exception", e);
			} finally {
				client.close();
			}
		}
	}
}
