/*
 * Tests LocationService by storing a schedule and firing its alarms as the device would. Each
 * alarm's PendingIntent broadcast reaches AlarmEventReceiver, and the start request that receiver
 * makes is handed to the running service by Host.deliver. Battery and boot arrive as broadcasts,
 * while roaming and connectivity are set on the shadow managers. Posts go to a local Server, and a
 * wake lock still held shows that a fix is pending.
 */
package com.garledor.gap.gps;

import static com.garledor.gap.Host.*;
import static com.garledor.gap.gps.BackgroundGpsTest.fix;
import static com.garledor.gap.gps.BackgroundGpsTest.giveFix;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.garledor.gap.model.LocationServiceConfig;
import com.garledor.gap.model.ScheduleConfig;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** J4, J5: shift alarms through AlarmEventReceiver, fixes, battery, boot. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
	private static final String REQUEST_FIX = "com.garledor.gap.REQUEST_FIX";

	@Before
	public void setUp() throws Exception {
		newProcess();
	}

	/**
	 * The schedule is stored before the service is created. The alarms that the tests look up are
	 * present once this returns.
	 */
	static LocationService serviceWith(String url, int from, int to) throws Exception {
		LocationServiceConfig.getInstance(app()).setSchedule(new ScheduleConfig(new JSONObject(schedule(url, from, to, 0))));
		return locationService();
	}

	/** The alarm goes off: its broadcast reaches AlarmEventReceiver, whose start reaches the service. */
	static void fire(String action, LocationService svc) throws Exception {
		// send() broadcasts the alarm's intent. One idle of the main looper runs the receiver, and
		// deliver passes its start request to svc.
		alarm(action).operation.send();
		waitFor(() -> true);
		deliver(svc);
	}

	@Test
	public void requestFixAlarmPostsAFixToTheScheduleUrl() throws Exception {
		try (Server server = new Server(0)) {
			LocationService svc = serviceWith(server.url("/coords"), -60, 60);
			fire(REQUEST_FIX, svc);
			giveFix(fix(52.5, 13.4));
			// The trailing space matches the path only where the body follows it. A schedule fix
			// carries no fareId.
			JSONObject json = new JSONObject(server.next("/coords ").split(" ", 2)[1]);
			assertEquals(52.5, json.getDouble("latitude"), 1e-9);
			assertFalse(json.has("fareId"));
		}
	}

	@Test
	public void withGpsOffTheNetworkGivesTheFixAndARefusedPostLetsTheDeviceSleep() throws Exception {
		try (Server server = new Server(0)) {
			// The server refuses every post. With GPS off and network on, the network fix is used,
			// and the lock held until that refused post shows that the device is then let sleep.
			server.status = 500;
			LocationService svc = serviceWith(server.url("/coords"), -60, 60);
			PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
			LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
			fire(REQUEST_FIX, svc);
			assertTrue(lock.isHeld());
			Location loc = fix(52.5, 13.4);
			loc.setProvider(LocationManager.NETWORK_PROVIDER);
			giveFix(loc);
			server.next("/coords ");
			waitFor(() -> !lock.isHeld());
		}
	}

	@Test
	public void aResponseBodyCutOffMidwayIsAnError() {
		// The stream yields four bytes and then fails. convertStreamToString must throw rather
		// than return the partial "aaaa".
		InputStream cut = new InputStream() {
			private int read;

			@Override
			public int read() throws IOException {
				if (read++ < 4) return 'a';
				throw new IOException("connection reset");
			}
		};
		try {
			new ServerThread(null, null, null).convertStreamToString(cut);
			fail("a partial body was answered as the whole");
		} catch (Exception expected) {
			// the caller answers its delegate with -1
		}
	}

	@Test
	public void noFixWithoutConnectionOrWhenRoaming() throws Exception {
		LocationService svc = serviceWith("http://127.0.0.1:1/c", -60, 60);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		Intent requestFix = new Intent(app(), LocationService.class).setAction(REQUEST_FIX);
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);

		// Roaming, and then no active network, each end the request with the lock released and no
		// fix taken.
		shadowOf(tm).setIsNetworkRoaming(true);
		LocationService.acquireWakeLock();
		svc.onStartCommand(requestFix, 0, 1);
		assertFalse(lock.isHeld());

		shadowOf(tm).setIsNetworkRoaming(false);
		shadowOf(cm).setActiveNetworkInfo(null);
		LocationService.acquireWakeLock();
		svc.onStartCommand(requestFix, 0, 1);
		assertFalse(lock.isHeld());
	}

	/**
	 * The scale is 100, so level is a percentage.
	 */
	static void battery(int level, int status) throws Exception {
		app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
		waitFor(() -> true);
	}

	@Test
	public void fixIntervalFollowsTheBattery() throws Exception {
		serviceWith("http://127.0.0.1:1/c", -60, 60);
		// Discharging at 25% gives 180000 ms, at 10% gives 540000 ms and at 80% gives 120000 ms.
		// Charging at 10% gives 60000 ms. Each broadcast re-arms the fix alarm.
		battery(25, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(180000, alarm(REQUEST_FIX).interval);
		battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(540000, alarm(REQUEST_FIX).interval);
		battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(120000, alarm(REQUEST_FIX).interval);
		battery(10, BatteryManager.BATTERY_STATUS_CHARGING);
		assertEquals(60000, alarm(REQUEST_FIX).interval);
	}

	@Test
	public void startAndEndShiftAlarms() throws Exception {
		// Firing the start of a shift 60 to 120 minutes ahead arms the fix alarm, and an end alarm
		// about 120 minutes ahead.
		LocationService svc = serviceWith("http://127.0.0.1:1/c", 60, 120);
		assertNull(alarm(REQUEST_FIX));
		fire("com.garledor.gap.START_SHIFT", svc);
		assertNotNull(alarm(REQUEST_FIX));
		long end = alarm("com.garledor.gap.END_SHIFT").triggerAtTime;
		assertEquals(120, (end - System.currentTimeMillis()) / 60000.0, 1.01);

		// Firing the end removes the fix alarm, arms the next start and stops the service.
		fire("com.garledor.gap.END_SHIFT", svc);
		assertNull(alarm(REQUEST_FIX));
		assertNotNull(alarm("com.garledor.gap.START_SHIFT"));
		assertTrue(shadowOf(svc).isStoppedBySelf());
	}

	@Test
	public void bootKeepsAStoredScheduleElseStops() throws Exception {
		// After boot, a stored schedule keeps the service running. With the schedule removed, the
		// same boot makes it stop.
		LocationService svc = serviceWith("http://127.0.0.1:1/c", 60, 120);
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor(() -> true);
		deliver(svc);
		assertFalse(shadowOf(svc).isStoppedBySelf());

		LocationServiceConfig.getInstance().unsetSchedule();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor(() -> true);
		deliver(svc);
		assertTrue(shadowOf(svc).isStoppedBySelf());
	}
}
