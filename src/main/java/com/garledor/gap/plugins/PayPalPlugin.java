/*
 * Drives PayPal preapproval from the page. initialize stores the environment and app id, then sets
 * up the PayPal library on a background thread. initiatePreapproval sets the preapproval key on
 * the library singleton and starts PayPal's activity for a result. onActivityResult turns that
 * result into a "paypal" document event. initiatePreapproval relies on PayPal.getInstance(), which
 * initLibrary treats as null until the library has been set up, so initialize comes first.
 */
package com.garledor.gap.plugins;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPreapproval;
import com.paypal.android.MEP.PayPalResultDelegate;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPalPlugin extends GenericPlugin implements PayPalResultDelegate{


	protected static Plugin thisPlugin;
	private static final String TAG = "PhoneGap " + PayPalPlugin.class.getSimpleName();
	/**
	 * Request code sent with the preapproval activity. onActivityResult ignores results carrying
	 * any other code.
	 */
	private final int PREAPPROVE_RESULT = 1;
	private String environment;
	private String appId;
	
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {

		Log.v(TAG, "execute action=" + action);
		PluginResult result = null;

		try{


			if(action.equals("initialize")){
				JSONObject jdata = data.getJSONObject(0);
				environment = jdata.getString("environment");
				appId = jdata.getString("appId");
				// OK here means only that initialisation has started on its thread, not that it
				// has finished.
				initialize();
				
				result = new PluginResult(PluginResult.Status.OK);
			}
			else if(action.equals("initiatePreapproval"))
			{
				JSONObject jdata = data.getJSONObject(0);
				String key = jdata.getString("preapprovalKey");
				String merchantName = jdata.getString("merchantName");
				
				PayPalPreapproval ppp = new PayPalPreapproval();
				// The currency is fixed to USD; only the merchant name and the key come from the
				// page.
				ppp.setCurrencyType("USD");
				ppp.setMerchantName(merchantName);

				PayPal.getInstance().setPreapprovalKey(key);
				Intent i = PayPal.getInstance().preapprove(ppp, ctx.getContext());
				// Passing this plugin as the callback target routes the finished activity's result
				// to onActivityResult below.
				ctx.startActivityForResult(this, i, PREAPPROVE_RESULT);
				result = new PluginResult(PluginResult.Status.OK);
			}
			else
				result = new PluginResult(PluginResult.Status.ERROR, "not a valid action (" + action + ")");
		}
		catch(JSONException e){
			Log.e(TAG, "Got JSON Exception", e);
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage());
		}

		return result;
	}

	private void initLibrary() {	
		Log.i("mpl", "initLibrary");
		PayPal pp = PayPal.getInstance();
		// The block runs only when no library instance exists yet, so later initialize calls keep
		// the first app id and server.
		if ( pp == null ) {	// Test to see if the library is already initialized
			try {
				// server 1 by default, 2 for "none", 0 for "sandbox"
				int server = 1;
				// The match ignores case, so "Sandbox" maps to server 0 and any unrecognised name
				// keeps 1.
				if(environment.equalsIgnoreCase("none"))
					server = 2;
				else if(environment.equalsIgnoreCase("sandbox"))
					server = 0;
				
				Log.d(TAG, "initLibrary with appId " + appId + ", with server " + server);
				pp = PayPal.initWithAppID(ctx.getContext(), appId, server);
			} catch (IllegalStateException e) {
				// This runs on the initialisation thread, so the wrapped exception ends that
				// thread and never reaches execute.
				throw new RuntimeException(e);
			}

			pp.setLanguage("en_US"); // Sets the language to US English.

			// Set to true if the transaction will require shipping.
			pp.setShippingEnabled(false);
		}
	}

	private void initialize() {

		// Initializes the library on a separate thread.
		Thread libraryInitializationThread = new Thread() {
			public void run() {
				initLibrary();
					}
		};
		libraryInitializationThread.start();

	}
	
	
	@Override
	public void onPaymentCanceled(String arg0) {
		Log.v(TAG, "Payment canceled");
		
	}

	@Override
	public void onPaymentFailed(String arg0, String arg1, String arg2,
			String arg3, String arg4) {
		Log.v(TAG, "Payment failed");
		
	}

	@Override
	public void onPaymentSucceeded(String arg0, String arg1) {
		Log.v(TAG, "Payment succeeded");
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Received activity result");
		try{
			if (requestCode == PREAPPROVE_RESULT) {
				JSONObject retdata = new JSONObject();
				// Each case sets status to ok, canceled or error. For an unknown code such as 7,
				// the event data becomes {"errorCode":7,"errorMessage":"illegal return code:
				// 7","status":"error"}. accumulate acts like put here because every key is new to
				// the object.
				switch (resultCode) {
				case Activity.RESULT_OK:
					String payKey = data
							.getStringExtra("com.paypal.android.PAY_KEY");
					retdata.accumulate("payKey", payKey);
					retdata.accumulate("status", "ok");
					break;

				case Activity.RESULT_CANCELED:
					retdata.accumulate("status", "canceled");
					break;

				case 2: // PayPal failure result
					String errorId = data
							.getStringExtra("com.paypal.android.ERROR_ID");
					String errorMessage = data
							.getStringExtra("com.paypal.android.ERROR_MESSAGE");
					
					retdata.accumulate("errorCode", errorId);
					retdata.accumulate("errorMessage", errorMessage);
					retdata.accumulate("status", "error");
					
					break;
				default:
					retdata.accumulate("errorCode", resultCode);
					retdata.accumulate("errorMessage", "illegal return code: " + resultCode);
					retdata.accumulate("status", "error");
				
				}
			
				fireJavaScriptEvent("paypal", retdata.toString());
			}
		}
		catch(JSONException e)
		{
			Log.e(TAG, "Error with JSON", e);
			// The fallback is a script object literal rather than strict JSON. It works because
			// fireJavaScriptEvent splices it into code instead of parsing it.
			fireJavaScriptEvent("paypal", "{status: 'error', errorCode: 0, errorMessage: 'JSON Error'}"); //send back generic json error
		}
	}

}
