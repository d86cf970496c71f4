/*
 * Builds the launcher activity through its whole lifecycle and checks that it loaded the bundled
 * index page. It then sends calls through exec to see how the plugin bridge answers known and
 * unknown names.
 */
package com.garledor.gap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** J0: the app starts, opens its page, and the page's calls reach the plugins of plugins.xml. */
@RunWith(RobolectricTestRunner.class)
public class NgcTest {

	@Test
	public void startsPageAndAnswersPluginCalls() throws Exception {
		ngc app = Robolectric.buildActivity(ngc.class).setup().get();
		String page = shadowOf(app.appView).getLastLoadedUrl();
		assertEquals("file:///android_asset/www/index.html", page);
		// Echoes the DroidGap log to the test output to make a failing assertion easier to read.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DroidGap")) {
			System.out.println(item.msg);
		}
		// The first DroidGap log line names SystemSettings, which shows that the plugin table was
		// read at start.
		assertTrue(ShadowLog.getLogsForTag("DroidGap").get(0).msg.contains("SystemSettings"));

		// A known plugin with an unknown action answers INVALID_ACTION, while an unknown plugin
		// answers ERROR.
		JSONObject answer = new JSONObject(app.exec("SystemSettings", "nothing", "cb1", "[]"));
		assertEquals("INVALID_ACTION", answer.getString("status"));
		assertEquals("ERROR", new JSONObject(app.exec("Nobody", "x", "cb2", "[]")).getString("status"));
	}
}
