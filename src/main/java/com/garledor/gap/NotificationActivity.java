package com.garledor.gap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.net.URLDecoder;

/**
 * The pop-up that C2DMReceiver opens for a message: shows its alert, closes itself on the broadcast
 * named after this class, and can open the app.
 */
public class NotificationActivity extends Activity {
	private final BroadcastReceiver kill = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification);
		String alert = getIntent().getStringExtra("alert");
		try {
			alert = alert == null ? "" : URLDecoder.decode(alert, "UTF-8");
		} catch (Exception e) {
			// the alert is shown as it came
		}
		((TextView) findViewById(R.id.alert)).setText(alert);
		findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(NotificationActivity.this, ngc.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				finish();
			}
		});
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		registerReceiver(kill, new IntentFilter(NotificationActivity.class.getCanonicalName()));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(kill);
		super.onDestroy();
	}
}
