/*
 * Drives five plugins through the bridge call the page's JavaScript makes, on an activity rebuilt
 * before each test, and reads each reply as JSON with a status and a message. Effects beyond the
 * reply are checked where they land: log lines for analytics, started intents and the WebView's
 * last script for PayPal and settings, the input method manager for the keyboard, and the APK's
 * zip entries for the build time.
 */
package com.garledor.gap.plugins;

import static com.garledor.gap.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import com.garledor.gap.ngc;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** J11-J15: the other plugins, each called through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	private ngc page;

	@Before
	public void setUp() throws Exception {
		newProcess();
		// setup() takes the activity through create, start and resume, so onCreate has run before
		// any call.
		page = Robolectric.buildActivity(ngc.class).setup().get();
	}

	private String status(String service, String action, String args) throws Exception {
		return call(page, service, action, args).getString("status");
	}

	@Test
	public void analyticsCallsReachTheTracker() throws Exception {
		assertEquals("OK", status("GoogleAnalyticsTracker", "startTrackerWithAccountID", "[{\"id\":\"UA-7\"}]"));
		assertEquals("OK", status("GoogleAnalyticsTracker", "trackPageview", "[{\"uri\":\"/home\"}]"));
		assertEquals("OK", status("GoogleAnalyticsTracker", "trackEvent",
				"[{\"category\":\"fare\",\"action\":\"book\",\"label\":\"map\",\"value\":\"5\"}]"));
		// The tracker stub logs each hit under this tag, so the joined log text stands as the
		// record of hits.
		String hits = ShadowLog.getLogsForTag("GoogleAnalyticsTracker").toString();
		assertTrue(hits.contains("session UA-7"));
		assertTrue(hits.contains("UA-7 pageview /home"));
		assertTrue(hits.contains("UA-7 event fare/book/map/5"));
		// A hit missing action, label and value must come back as JSON_EXCEPTION rather than OK.
		assertEquals("JSON_EXCEPTION", status("GoogleAnalyticsTracker", "trackEvent", "[{\"category\":\"fare\"}]"));
	}

	private String paypalEvent() {
		// Takes the event payload from the last script the WebView ran: text like ...e.data =
		// {"status":"ok"};document... gives {"status":"ok"}, and text that does not match comes
		// back whole.
		return shadowOf(page.appView).getLastEvaluatedJavascript().replaceAll(".*e.data = (.*);document.*", "$1");
	}

	@Test
	public void paypalPreapprovalResultReachesThePage() throws Exception {
		assertEquals("OK", status("PayPal", "initialize", "[{\"environment\":\"sandbox\",\"appId\":\"APP-1\"}]"));
		// PayPal.getInstance() stays null until initWithAppID has run, so the test waits for it
		// before asking for a preapproval.
		waitFor(() -> PayPal.getInstance() != null);
		assertEquals("OK", status("PayPal", "initiatePreapproval", "[{\"preapprovalKey\":\"PA-1\",\"merchantName\":\"Ride\"}]"));
		Intent payment = shadowOf(page).getNextStartedActivityForResult().intent;
		Activity screen = Robolectric.buildActivity(PayPalActivity.class, payment).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		// Hands this result to the page's onActivityResult as if the screen had returned it, here
		// the canceled code with no data.
		shadowOf(page).receiveResult(payment, shadowOf(screen).getResultCode(), null);
		assertEquals("canceled", new JSONObject(paypalEvent()).getString("status"));
		// RESULT_OK carries the PAY_KEY extra back as payKey, in the exact key order checked
		// below.
		shadowOf(page).receiveResult(payment, Activity.RESULT_OK, new Intent().putExtra("com.paypal.android.PAY_KEY", "K1"));
		assertEquals("{\"payKey\":\"K1\",\"status\":\"ok\"}", paypalEvent());
		shadowOf(page).receiveResult(payment, 2, new Intent().putExtra("com.paypal.android.ERROR_ID", "E9")
				.putExtra("com.paypal.android.ERROR_MESSAGE", "declined"));
		JSONObject failed = new JSONObject(paypalEvent());
		assertEquals("error", failed.getString("status"));
		assertEquals("E9", failed.getString("errorCode"));
		// Any other code is reported by its number, so 7 gives "illegal return code: 7".
		shadowOf(page).receiveResult(payment, 7, null);
		assertEquals("illegal return code: 7", new JSONObject(paypalEvent()).getString("errorMessage"));
	}

	@Test
	public void softKeyboardShowsHidesAndMeasures() throws Exception {
		InputMethodManager imm = (InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE);
		assertEquals("OK", status("SoftKeyBoard", "show", "[]"));
		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertEquals("OK", status("SoftKeyBoard", "hide", "[]"));
		assertFalse(shadowOf(imm).isSoftInputVisible());
		JSONObject height = call(page, "SoftKeyBoard", "getVisibleHeight", "[]");
		float density = page.getResources().getDisplayMetrics().density;
		// The visible height is the measured WebView height in pixels divided by density and
		// truncated: 1000 px at density 1.5 gives 666.
		assertEquals((int) (page.appView.getMeasuredHeight() / density), height.getInt("message"));
		assertTrue(height.getInt("message") > 0);
	}

	@Test
	public void systemInfoAnswersVersionAndDexTime() throws Exception {
		JSONObject info = call(page, "SystemInfo", "get", "[]").getJSONObject("message");
		assertEquals("1.0", info.getString("appVersion"));
		// appTag must be the modification time of classes.dex inside the installed APK, formatted
		// in the default locale and time zone.
		try (ZipFile apk = new ZipFile(app().getApplicationInfo().sourceDir)) {
			long dexTime = apk.getEntry("classes.dex").getTime();
			assertEquals(new SimpleDateFormat("MMM d yyyy HH:mm:ss z").format(new Date(dexTime)), info.getString("appTag"));
		}
	}

	@Test
	public void systemSettingsOpensRoamingSettings() throws Exception {
		// open answers NO_RESULT and starts the data roaming settings screen of com.android.phone
		// directly, with no result expected.
		assertEquals("NO_RESULT", status("SystemSettings", "open", "[]"));
		Intent settings = shadowOf(page).getNextStartedActivity();
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, settings.getAction());
		assertEquals("com.android.phone", settings.getComponent().getPackageName());
	}
}
