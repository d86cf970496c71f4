/*
 * Adds the window flags after the base onCreate has built the screen, so the alert shows over the
 * lock screen and turns the display on.
 */
package com.garledor.gap;

import android.os.Bundle;
import android.view.WindowManager;

/** The notification screen shown over the lock screen. */
public class NotificationActivityFullScreen extends NotificationActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
}
