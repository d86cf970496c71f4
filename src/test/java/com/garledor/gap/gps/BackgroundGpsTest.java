/*
 * Each test clears static state, creates LocationService with its binder answering binds, and sets
 * up ngc so page calls made through Host.call reach the BackgroundGps plugin. Schedules are built
 * relative to the current time, and alarms are looked up in the shadow AlarmManager by action.
 * Fixes are fed through the shadow LocationManager once the service's thread is listening. Fare
 * positions are posted to a local Server, and its reply decides whether the fare is finished,
 * which makes the service drop the fare and stop itself.
 */
package com.garledor.gap.gps;

import static com.garledor.gap.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;

import com.garledor.gap.model.FareConfig;
import com.garledor.gap.model.LocationServiceConfig;
import com.garledor.gap.ngc;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;

/** J1, J2, J3, J6: the page's BackgroundGps calls reaching LocationService, and its restart. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundGpsTest {
	private ActivityController<ngc> controller;
	private LocationService service;

	@Before
	public void setUp() throws Exception {
		// newProcess runs first so the config singleton, bound service and last location from
		// earlier tests do not leak in. The service exists before ngc so the plugin's bind gets
		// this instance.
		newProcess();
		service = locationService();
		controller = Robolectric.buildActivity(ngc.class).setup();
	}

	/**
	 * An accuracy of 20 is what the fare post's accuracy field is checked against.
	 */
	static Location fix(double lat, double lng) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setAccuracy(20);
		loc.setTime(System.currentTimeMillis());
		return loc;
	}

	/** Waits for the service's location thread to listen, then gives it a fix. */
	static void giveFix(Location loc) throws Exception {
		final ShadowLocationManager lm = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		// simulateLocation only reaches listeners that are already registered, and the service
		// registers from its own thread, so the test waits first.
		waitFor(() -> !lm.getLocationUpdateListeners().isEmpty());
		lm.simulateLocation(loc);
	}

	@Test
	public void configureStoresScheduleAndArmsCurrentShift() throws Exception {
		JSONObject answer = call(controller.get(), "BackgroundGps", "configure",
				"[" + schedule("http://127.0.0.1:1/coords", -60, 60, 0) + "]");
		// configure answers NO_RESULT and stores the schedule under SCHEDULE_CONFIG. isProd false
		// leaves the production flag off.
		assertEquals("NO_RESULT", answer.getString("status"));
		assertTrue(app().getSharedPreferences("LOCATION_SERVICE", 0).getString("SCHEDULE_CONFIG", "").contains("/coords"));
		assertFalse(LocationServiceConfig.getInstance().getProductionFlag());
		// The shift runs from 60 minutes ago to 60 minutes ahead, so it covers now. A fix alarm
		// repeats every 60000 ms because newProcess set the charging flag, and an end alarm is
		// armed but no start alarm.
		assertEquals(60000, alarm("com.garledor.gap.REQUEST_FIX").interval);
		assertNotNull(alarm("com.garledor.gap.END_SHIFT"));
		assertNull(alarm("com.garledor.gap.START_SHIFT"));
	}

	@Test
	public void configureOutsideShiftOrDuringRestArmsNextStart() throws Exception {
		// A shift 60 to 120 minutes ahead arms no fix alarm, and its start alarm falls about 60
		// minutes ahead. The 1.01 minute tolerance absorbs minute rounding in weekMin and the time
		// elapsed.
		call(controller.get(), "BackgroundGps", "configure", "[" + schedule("http://127.0.0.1:1/c", 60, 120, 0) + "]");
		assertNull(alarm("com.garledor.gap.REQUEST_FIX"));
		long start = alarm("com.garledor.gap.START_SHIFT").triggerAtTime;
		assertEquals(60, (start - System.currentTimeMillis()) / 60000.0, 1.01);

		// a rest time in epoch milliseconds keeps a current shift from starting
		long restUntil = System.currentTimeMillis() + 3600000;
		call(controller.get(), "BackgroundGps", "configure", "[" + schedule("http://127.0.0.1:1/c", -60, 60, restUntil) + "]");
		// restUntil is kept exactly as given, and the current shift arms no fix alarm.
		assertEquals(restUntil, LocationServiceConfig.getInstance().getSchedule().restUntil);
		assertNull(alarm("com.garledor.gap.REQUEST_FIX"));
	}

	@Test
	public void addFarePostsFixesUntilTheServerFinishesIt() throws Exception {
		try (Server server = new Server(0)) {
			// The finished reply is set before the call, so the very first post ends the fare.
			server.reply = "{\"id\":\"f1\",\"status\":\"finished\"}";
			JSONObject answer = call(controller.get(), "BackgroundGps", "addFare",
					"[{\"url\":\"" + server.url("/fare") + "\",\"fareId\":\"f1\",\"riderId\":\"r7\"}]");
			assertEquals("NO_RESULT", answer.getString("status"));
			giveFix(fix(48.85, 2.35));
			// The Server records each request as its path, a space, then the body.
			String[] post = server.next().split(" ", 2);
			assertEquals("/fare", post[0]);
			JSONObject json = new JSONObject(post[1]);
			assertEquals(48.85, json.getDouble("latitude"), 1e-9);
			assertEquals(2.35, json.getDouble("longitude"), 1e-9);
			assertEquals(20, json.getDouble("accuracy"), 1e-9);
			assertEquals("f1", json.getString("fareId"));
			assertEquals("r7", json.getString("riderId"));
			// A finished reply makes the service clear the fare and stop itself. The test waits
			// because the post completes off the main thread.
			waitFor(() -> shadowOf(service).isStoppedBySelf());
			assertNull(LocationServiceConfig.getInstance().getFareConfig());
		}
	}

	@Test
	public void aHeartbeatSupplementKeepsTheFareUntilTheServerFinishesIt() throws Exception {
		try (Server server = new Server(0)) {
			call(controller.get(), "BackgroundGps", "addFare",
					"[{\"url\":\"" + server.url("/fare") + "\",\"fareId\":\"f3\",\"driverId\":\"d1\"}]");
			// the heartbeat's coarse supplement: a single fix that carries the fare
			LocationHandler.Config single = new LocationHandler.Config(0, 0, 0, LocationServiceConfig.getInstance().getFareConfig());
			// A handler with zero settings and the stored fare posts a single fix. The default
			// reply {} carries no finished status, so the fare is kept and the service keeps
			// running.
			new LocationHandler(service, single).onLocationChanged(fix(1, 2));
			assertTrue(server.next().contains("\"fareId\":\"f3\""));
			assertNotNull(LocationServiceConfig.getInstance().getFareConfig());
			assertFalse(shadowOf(service).isStoppedBySelf());

			// Once the reply says finished, the next fix ends the fare.
			server.reply = "{\"id\":\"f3\",\"status\":\"finished\"}";
			new LocationHandler(service, single).onLocationChanged(fix(3, 4));
			waitFor(() -> shadowOf(service).isStoppedBySelf());
			assertNull(LocationServiceConfig.getInstance().getFareConfig());
		}
	}

	@Test
	public void backgroundResumesTheServiceAndFrontPausesIt() throws Exception {
		call(controller.get(), "BackgroundGps", "configure", "[" + schedule("http://127.0.0.1:1/c", -60, 60, 0) + "]");
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		Intent requestFix = new Intent(app(), LocationService.class).setAction("com.garledor.gap.REQUEST_FIX");

		// Paused means in the background: a REQUEST_FIX then takes a fix, so the wake lock stays
		// held.
		controller.pause();
		LocationService.acquireWakeLock();
		service.onStartCommand(requestFix, 0, 1);
		assertTrue("resumed: a fix is being taken", lock.isHeld());

		// After resume, a REQUEST_FIX should release the lock without a fix. The step is retried
		// inside waitFor, re-acquiring the lock and resending the intent each turn, until one ends
		// with the lock released.
		controller.resume();
		waitFor(() -> {
			LocationService.acquireWakeLock();
			service.onStartCommand(requestFix, 0, 1);
			return !lock.isHeld();
		});
	}

	@Test
	public void restartResumesStoredFareElseSchedule() throws Exception {
		try (Server server = new Server(0)) {
			// The fare is stored before newProcess clears the static config, so the restarted
			// service can only get it back from storage.
			LocationServiceConfig.getInstance().setFareConfig(new FareConfig(server.url("/fare"), "f2", FareConfig.DRIVER, "d9"));
			newProcess();
			LocationService restarted = locationService();
			// A null intent is how the system restarts a sticky service.
			restarted.onStartCommand(null, 0, 1);
			giveFix(fix(1, 2));
			JSONObject json = new JSONObject(server.next().split(" ", 2)[1]);
			assertEquals("f2", json.getString("fareId"));
			assertEquals("d9", json.getString("driverId"));
		}
		// Second case: no fare and a shift ahead. The start alarm is cancelled so that its
		// re-arming by the restart can be seen.
		LocationServiceConfig.getInstance().unsetFareConfig();
		call(controller.get(), "BackgroundGps", "configure", "[" + schedule("http://127.0.0.1:1/c", 60, 120, 0) + "]");
		newProcess();
		LocationService restarted = locationService();
		((android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
				.cancel(alarm("com.garledor.gap.START_SHIFT").operation);
		restarted.onStartCommand(null, 0, 1);
		assertNotNull(alarm("com.garledor.gap.START_SHIFT"));
		assertFalse(shadowOf(restarted).isStoppedBySelf());

		// With neither a fare nor a schedule left, a restart stops the service.
		LocationServiceConfig.getInstance().unsetSchedule();
		restarted.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}
}
