/*
 * Lets JavaScript show or hide the soft keyboard for the plugin's web view, and read the web
 * view's height in density-independent pixels. execute matches the action string, calls the
 * matching helper and wraps the outcome in a PluginResult. All helpers reach system services and
 * display metrics through the inherited ctx.
 */
package com.garledor.gap.plugins;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class SoftKeyBoard extends Plugin {
    private final String LOG_TAG = "PhoneGap SoftKeyBoard";


    /**
     * Constructor.
     */
    public SoftKeyBoard() {
    }

    /**
     * Requests the keyboard for the web view twice through the input method manager, first with
     * SHOW_IMPLICIT and then with no flags.
     */
    public void showKeyBoard() {
        InputMethodManager mgr = (InputMethodManager) this.ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(this.webView, InputMethodManager.SHOW_IMPLICIT);

        InputMethodManager imm = (InputMethodManager) this.ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.webView, 0);
    }

    public void hideKeyBoard() {
        InputMethodManager mgr = (InputMethodManager) this.ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(this.webView.getWindowToken(), 0);
    }

    /**
     * Executes the request and returns PluginResult.
     *
     * @param action        The action to execute.
     * @param args          The exec() arguments.
     * @param callbackId    The callback id used when calling back into JavaScript.
     * @return              The plugin result.
     */
    @Override
    public PluginResult execute(String action, JSONArray args, String callbackId) {
        PluginResult result;
        Log.d(LOG_TAG, "action="+action);

        // Action names are compared case-sensitively with equals. A null action throws here,
        // before any branch runs.
        if (action.equals("show")) {
            showKeyBoard();
            result = new PluginResult(PluginResult.Status.OK, "done");

        } else if (action.equals("hide")) {
            hideKeyBoard();
            result = new PluginResult(PluginResult.Status.OK);

        } else if (action.equals("getVisibleHeight")) {
            // The measured height is in physical pixels and goes through toDIP, so a 1200 px web
            // view at density 2.0 reports 600.
            result = new PluginResult(PluginResult.Status.OK, this.toDIP(webView.getMeasuredHeight()));

        } else {
            // Any other action returns INVALID_ACTION without touching the keyboard.
            result = new PluginResult(PluginResult.Status.INVALID_ACTION);
        }

        return result;
    }

    /**
     * Multiplies by the screen density and truncates toward zero: 100 dip at density 1.5 gives 150
     * px.
     */
    public int toPixels(int dip) {
        return (int) (dip * this.ctx.getResources().getDisplayMetrics().density);
    }
    /**
     * Divides by the screen density and truncates toward zero: 1201 px at density 1.5 gives
     * 800.67, returned as 800.
     */
    public int toDIP(int px) {
        return (int) (px / this.ctx.getResources().getDisplayMetrics().density);
    }
}
