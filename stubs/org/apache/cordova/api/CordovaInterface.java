/*
 * Stand-in for the Cordova 1.x CordovaInterface (see Plugin): the activity that is a plugin's ctx.
 */
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public abstract class CordovaInterface extends Activity {

	public Context getContext() {
		return this;
	}

	/** Starts an activity whose result goes to the plugin's onActivityResult. */
	public abstract void startActivityForResult(Plugin command, Intent intent, int requestCode);

	/** Runs a JavaScript statement in the page. */
	public abstract void sendJavascript(String statement);
}
