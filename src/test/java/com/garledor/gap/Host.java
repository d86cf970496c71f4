package com.garledor.gap;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.garledor.gap.gps.LocationHandler;
import com.garledor.gap.gps.LocationService;
import com.garledor.gap.model.LocationServiceConfig;
import com.garledor.gap.plugins.BackgroundGps;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Plays the device's part for the tests: service delivery, main-thread turns, a local HTTP server. */
public final class Host {
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A fresh process: the app's static state cleared and the device given an id. */
	public static void newProcess() throws Exception {
		setStatic(LocationServiceConfig.class, "instance", null);
		setStatic(BackgroundGps.class, "mService", null);
		setStatic(LocationHandler.class, "lastUsedLocation", null);
		for (String flag : new String[] {"BATTERY_CHARGING", "BATTERY_WEAK", "BATTERY_DYING"}) {
			setStatic(LocationService.class, flag, true);
		}
		Settings.Secure.putString(app().getContentResolver(), "android_id", "a1b2c3d4e5");
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Creates the service as the system would, and answers binds to it with its binder. */
	public static LocationService locationService() {
		LocationService svc = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), LocationService.class), svc.onBind(null));
		return svc;
	}

	/** Hands every start request for LocationService to the running instance. */
	public static void deliver(LocationService svc) {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(LocationService.class.getName())) {
				svc.onStartCommand(intent, 0, 1);
			}
		}
	}

	/** The page's call, made off the main thread as a page's call arrives. */
	public static JSONObject call(final ngc activity, final String service, final String action, final String args)
			throws Exception {
		FutureTask<String> task = new FutureTask<String>(() -> activity.exec(service, action, "cb", args));
		new Thread(task).start();
		waitFor(task::isDone);
		return new JSONObject(task.get());
	}

	/** Turns the main looper until the condition holds (at most 10 s). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static ScheduledAlarm alarm(String action) {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
		}
		return null;
	}

	/** Week minute (0 = Sunday 00:00) of now plus the offset. */
	public static int weekMin(int offsetMinutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, offsetMinutes);
		return (c.get(Calendar.DAY_OF_WEEK) - 1) * 1440 + c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	/** The page's schedule: one shift from..to minutes from now. */
	public static String schedule(String url, int from, int to, long restUntil) {
		return "{\"url\":\"" + url + "\",\"isProd\":false,\"Schedule\":{\"gpsEnabled\":true,\"restUntil\":" + restUntil
				+ ",\"Shifts\":[{\"start\":" + weekMin(from) + ",\"end\":" + weekMin(to) + ",\"enabled\":true}]}}";
	}

	/** An HTTP(S) server on this machine that keeps each request body and answers with status and reply. */
	public static final class Server implements AutoCloseable {
		public final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
		public volatile String reply = "{}";
		public volatile int status = 200;
		private final java.util.List<String> seen = new java.util.ArrayList<String>();
		private final HttpServer http;

		public Server(int port) throws Exception {
			this(port, null);
		}

		/** With tls, the server speaks HTTPS with that context's key. */
		public Server(int port, SSLContext tls) throws Exception {
			InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
			if (tls == null) {
				http = HttpServer.create(address, 0);
			} else {
				HttpsServer https = HttpsServer.create(address, 0);
				https.setHttpsConfigurator(new HttpsConfigurator(tls));
				http = https;
			}
			http.createContext("/", exchange -> {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
				bodies.add(exchange.getRequestURI().getPath() + " " + body.toString("UTF-8"));
				byte[] out = reply.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, out.length);
				exchange.getResponseBody().write(out);
				exchange.close();
			});
			http.start();
		}

		public String url(String path) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + path;
		}

		public String next() throws InterruptedException {
			return next("");
		}

		/** A request whose path and body hold the text, in whatever order the requests came. */
		public String next(String text) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (true) {
				for (String old : seen) {
					if (old.contains(text)) {
						seen.remove(old);
						return old;
					}
				}
				String body = bodies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (body == null) throw new AssertionError("no request with " + text + " in " + seen);
				seen.add(body);
			}
		}

		@Override
		public String toString() {
			return seen + " " + bodies;
		}

		@Override
		public void close() {
			http.stop(0);
		}
	}
}
