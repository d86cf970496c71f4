/*
 * Drives C2DMReceiver and GCMIntentService by calling onHandleIntent directly, while the page's
 * register, unregister and startnotify calls go through Host.call off the main thread. What
 * reached the page is read from the web view's last evaluated JavaScript. The app is moved to the
 * background by emptying the process list that ActivityManager reports. setUp clears static state
 * and starts ngc, so the app context used by the foreground check exists. The OldTargetContext
 * shadow lets the implicit REGISTER and UNREGISTER service intents through.
 */
package com.garledor.gap;

import static com.garledor.gap.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.TextView;

import com.garledor.gap.util.C2DMReceiver;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J7-J10: push registration and messages for both plugins, and the notification screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OldTargetContext.class)
public class PushTest {
	/**
	 * Both plugins receive registration results under this one action, whether the extra is
	 * registration_id or error.
	 */
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	/**
	 * The controller is kept so the activity stays created for the whole test.
	 */
	private ActivityController<ngc> controller;
	private ngc page;

	@Before
	public void setUp() throws Exception {
		newProcess();
		controller = Robolectric.buildActivity(ngc.class).setup();
		page = controller.get();
	}

	/**
	 * Only the latest script is visible, so each check must follow the step that sent it. A step
	 * that sends nothing leaves the earlier script in place.
	 */
	private String lastJs() {
		return shadowOf(page.appView).getLastEvaluatedJavascript();
	}

	/**
	 * With no running processes listed, the app counts as not in front, so messages are kept
	 * instead of being passed to the page.
	 */
	private static void inBackground() {
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
	}

	/**
	 * Extras come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException on the
	 * missing value.
	 */
	private static Intent message(String... extras) {
		Intent intent = new Intent(RECEIVE);
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		return intent;
	}

	@Test
	public void c2dmRegisterAnswersThePageAndStartnotifySendsTheKeptMessage() throws Exception {
		// The register call answers OK and starts the REGISTER service, with the page's email as
		// the sender extra.
		assertEquals("OK", call(page, "C2DM", "register", "[{\"email\":\"me@example.com\"}]").getString("status"));
		Intent request = shadowOf(app()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("me@example.com", request.getStringExtra("sender"));

		C2DMReceiver receiver = Robolectric.buildService(C2DMReceiver.class).create().get();
		// A registration id reaches the page as registerCallback(null, id). An error extra reaches
		// it as the error text followed by null.
		receiver.onHandleIntent(new Intent(REGISTRATION).putExtra("registration_id", "reg-1"));
		assertTrue(lastJs().contains("registerCallback(null,\"reg-1\")"));
		receiver.onHandleIntent(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertTrue(lastJs().contains("registerCallback(\"SERVICE_NOT_AVAILABLE\", null)"));

		call(page, "C2DM", "unregister", "[]");
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app()).getNextStartedService().getAction());

		// In the background the message is only kept; startnotify later sends its payload,
		// URL-decoded, as the event data.
		inBackground();
		receiver.onHandleIntent(message("alert", "Ride+ready", "payload", "%7B%22fare%22%3A3%7D", "priority", "1"));
		call(page, "C2DM", "startnotify", "[]");
		assertTrue(lastJs().contains("initEvent('notification');e.data = {\"fare\":3};"));
	}

	@Test
	public void c2dmMessagesDriveTheServiceAndReachThePageInFront() throws Exception {
		call(page, "C2DM", "register", "[{\"email\":\"me@example.com\"}]");
		C2DMReceiver receiver = Robolectric.buildService(C2DMReceiver.class).create().get();
		// Drops the REGISTER intent, so the next started service is the one caused by the
		// message's action.
		shadowOf(app()).clearStartedServices();
		// The start action starts LocationService with the decoded payload. Because the app is in
		// front, the same payload also reaches the page.
		receiver.onHandleIntent(message("action", "LocationService.start", "payload", "%7B%22a%22%3A1%7D"));
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals("com.garledor.gap.gps.LocationService", start.getAction());
		assertEquals("{\"a\":1}", start.getStringExtra("payload"));
		assertTrue(lastJs().contains("e.data = {\"a\":1};"));

		receiver.onHandleIntent(message("action", "LocationService.stop"));
		assertEquals("com.garledor.gap.gps.LocationService", shadowOf(app()).getNextStoppedService().getAction());
	}

	@Test
	public void c2dmAlertsInBackgroundPopUpOrNotify() throws Exception {
		inBackground();
		C2DMReceiver receiver = Robolectric.buildService(C2DMReceiver.class).create().get();
		receiver.onHandleIntent(message("alert", "Driver+near"));
		// In the background, an alert first broadcasts the kill action that closes any open
		// pop-up. It then opens the standard pop-up with the alert still encoded;
		// NotificationActivity decodes it.
		assertEquals(NotificationActivity.class.getCanonicalName(), shadowOf(app()).getBroadcastIntents().get(0).getAction());
		Intent popUp = shadowOf(app()).getNextStartedActivity();
		assertEquals(NotificationActivityStandard.class.getName(), popUp.getComponent().getClassName());
		assertEquals("Driver+near", popUp.getStringExtra("alert"));

		// While the keyguard restricts input, the full-screen variant is chosen instead.
		shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		receiver.onHandleIntent(message("alert", "Driver+near"));
		assertEquals(NotificationActivityFullScreen.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// A priority 1 alert with a url becomes a system notification whose tap views the decoded
		// url under http. A priority 2 alert without a url gets a tap that opens ngc.
		receiver.onHandleIntent(message("alert", "Fare+paid", "priority", "1", "url", "rideapp.example%2Ffare"));
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://rideapp.example/fare", tap.getDataString());
		receiver.onHandleIntent(message("alert", "Fare+paid", "priority", "2"));
		tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(ngc.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void gcmRegistrationAndMessagesReachThePage() throws Exception {
		// The numeric senderId 42 reaches the REGISTER intent as the string "42".
		assertEquals("OK", call(page, "PushNotification", "register", "[{\"senderId\":42}]").getString("status"));
		assertEquals("42", shadowOf(app()).getNextStartedService().getStringExtra("sender"));
		GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class).create().get();
		gcm.onHandleIntent(new Intent(REGISTRATION).putExtra("registration_id", "g-1"));
		assertTrue(lastJs().contains("registerCallback(null,\"g-1\")"));
		gcm.onHandleIntent(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
		assertTrue(lastJs().contains("registerCallback(\"ACCOUNT_MISSING\", null)"));
		call(page, "PushNotification", "unregister", "[]");
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app()).getNextStartedService().getAction());

		// In front, the payload reaches the page at once. After inBackground, the "hi" message
		// leaves the last script unchanged until startnotify sends it.
		gcm.onHandleIntent(message("payload", "%7B%22b%22%3A2%7D"));
		assertTrue(lastJs().contains("e.data = {\"b\":2};"));
		inBackground();
		gcm.onHandleIntent(message("payload", "%22hi%22"));
		assertTrue(lastJs().contains("e.data = {\"b\":2};"));
		call(page, "PushNotification", "startnotify", "[]");
		assertTrue(lastJs().contains("e.data = \"hi\";"));
	}

	@Test
	public void notificationScreenShowsAlertClosesOnKillAndOpensTheApp() throws Exception {
		Intent intent = new Intent(app(), NotificationActivityStandard.class).putExtra("alert", "Driver+is+here");
		// The pop-up URL-decodes the alert, so each plus sign becomes a space.
		NotificationActivity popUp = Robolectric.buildActivity(NotificationActivityStandard.class, intent).setup().get();
		assertEquals("Driver is here", ((TextView) popUp.findViewById(R.id.alert)).getText().toString());
		// The broadcast named after NotificationActivity is the kill signal. waitFor idles the
		// main looper so the receiver runs and finishes the pop-up.
		app().sendBroadcast(new Intent(NotificationActivity.class.getCanonicalName()));
		waitFor(() -> true);
		assertTrue(popUp.isFinishing());

		popUp = Robolectric.buildActivity(NotificationActivityFullScreen.class, intent).setup().get();
		assertTrue((popUp.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		// The open button starts ngc as a new task and finishes the pop-up.
		popUp.findViewById(R.id.open).performClick();
		assertEquals(ngc.class.getName(), shadowOf(popUp).getNextStartedActivity().getComponent().getClassName());
		assertTrue(popUp.isFinishing());
	}
}
