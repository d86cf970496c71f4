package com.garledor.gap.plugins;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garledor.gap.LocationServiceApi;
import com.garledor.gap.gps.LocationService;
import com.garledor.gap.model.FareConfig;
import com.garledor.gap.model.ScheduleConfig;

import java.util.Date;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds to LocationService and forwards configure/addFare through its remote interface. The
 * service resumes when the activity goes to the background and pauses when it returns to the
 * foreground.
 */
public class BackgroundGps extends GenericPlugin{
	/**
	 * Static, so all plugin instances share one binding. Null means "not bound", and the next call
	 * tries to bind again.
	 */
	private static LocationServiceApi mService = null;
	private static final String TAG = "PhoneGap " + BackgroundGps.class.getSimpleName();
	
	private ServiceConnection defaultServiceConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	Log.d(TAG, className + " Connected");
	    	// Assigns and notifies under the monitor the waiter holds, so synchronousBindToService
	    	// wakes as soon as the binder arrives.
	    	synchronized(defaultServiceConnection){
	    		mService = LocationServiceApi.Stub.asInterface(service);
	    		defaultServiceConnection.notify();
	    	}
	    }
	
	    public void onServiceDisconnected(ComponentName className) {
	        mService = null;
	        Log.d(TAG, "LocationService disconnected");
	    }
	};

	public boolean bindToService(Context context, ServiceConnection connection){
		// Starting the service as well as binding keeps it running after unbindService in
		// onPause/onDestroy. A service that is only bound stops when its last client unbinds.
		Intent bindIntent = new Intent(ctx.getApplicationContext(), LocationService.class);
		bindIntent.setAction("com.garledor.gap.HANDLE_BINDING");
		ctx.getContext().startService(bindIntent);
		return ctx.getContext().bindService(new Intent(ctx.getContext(),LocationService.class), defaultServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public void synchronousBindToService(Context context){
		try{
			if(bindToService(context, defaultServiceConnection)){
				// Waits at most 3000 ms. mService can still be null afterwards, so every caller
				// checks it again.
				if(mService == null){
					synchronized (defaultServiceConnection){
						defaultServiceConnection.wait(3000);
					}
				}
			}
		}catch(InterruptedException e)
		{
			Log.e(TAG, "exception: " + e);
		}
	}
	
	
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
		
		try {
			Log.d(TAG, new Date() +  "Executing BackgroundGps plugin with action: " + action);
			if(mService == null){
				Log.d(TAG, new Date() + " initiated synchronous bind to service");
				synchronousBindToService(ctx.getContext());
				Log.d(TAG, new Date() + " synchronous bind returned");
			}
			
			// Still null after the bounded wait: the action is reported as an ERROR.
			if (mService != null){
				if(action.equals("configure")){
					Log.d(TAG, "Executing BackgroundGps.configure with data: " + data.toString());
					JSONObject config = data.getJSONObject(0);
					Log.d(TAG, config.toString());
					ScheduleConfig sc = new ScheduleConfig(config);
					mService.configure(sc);
					// isProd is optional. A missing or non-boolean value is only logged, and the
					// schedule configured above stays in force.
					try{
						mService.setProductionFlag(config.getBoolean("isProd"));
					}catch(JSONException e){
						Log.e(TAG, "Unexpected exception", e);
					}
				}
				else if(action.equals("addFare")){
					Log.d(TAG, "Executing BackgroundGps.addFare with data: " + data.toString());
					
					FareConfig fc = new FareConfig(data.getJSONObject(0));
					
					mService.addFare(fc.postUrl, fc.fareId, fc.clientType, fc.clientId);
				}
				else {
					Log.e(TAG, "Unhandled action type (" + action + ")");
					result = new PluginResult(PluginResult.Status.ERROR,
							"Unhandled action type ("+action+")");
				}
			}else {
				result = new PluginResult(PluginResult.Status.ERROR,
						"Could not connect to the LocationService");
			}

		}
		catch(JSONException e) {
			Log.e("PhoneGap BackgroundGps:execute", "JSON Exception " + e.getMessage());
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "JSON Exception " + e.getMessage());
		} catch (RemoteException e) {
			// A RemoteException usually means the service process is gone. Clearing the reference
			// makes the next call rebind.
			mService = null; //Prepares us for a rebind
			Log.e("PhoneGap BackgroundGps:execute", "Remote Exception ", e);
			result = new PluginResult(PluginResult.Status.ERROR, "Remote Exception " + e.getMessage());
		} catch(Exception e){
			Log.e("PhoneGap BackgroundGps:execute", "Unexpected Exception ", e);
			result = new PluginResult(PluginResult.Status.ERROR, "Unexpected Exception " + e.getMessage());
		}

		return result;
	}

	private void setEnabledStatus(boolean enable){
		if(mService == null){
			synchronousBindToService(ctx.getContext());
		}
		if(mService != null){
			try{
				if(enable)
					mService.resume();
				else
					mService.pause();
			}
			catch (RemoteException e) {
				mService = null; //Prepares us for a rebind
				Log.e("PhoneGap BackgroundGps:execute", "Remote Exception ", e);
			}
		}else {
			Log.e(TAG, "Could not connect to the LocationService");
		}
	}
	
	
	@Override
	public void onPause(boolean multitasking) {
		Log.d(TAG, "BackgroundGpsPlugin handling onPause");

		// Entering the background resumes the service; onResume pauses it again.
		setEnabledStatus(true); //This will only resume the service if we are able to bind to it and request this
		if(mService != null){
			//Need to close the connection to the service in case it is destroyed while we are dead -
			//This would leave us with an invalid reference when we are resumed
			ctx.getContext().unbindService(defaultServiceConnection);	
			// onServiceDisconnected is not called for unbindService, so the reference is cleared
			// here.
			mService = null;
		}
	}

	@Override
	/*
	 * called when the activity will start interacting with the user
	 */
	public void onResume(boolean multitasking) {
		Log.d(TAG, "BackgroundGpsPlugin handling onResume");
		// Binds first if needed, then pauses the service while the activity is in the foreground.
		// The connection arrives on this (main) thread, so the bounded wait runs on another one.
		new Thread() {
			public void run() {
				setEnabledStatus(false);
			}
		}.start();

	}

	@Override
	public void onNewIntent(Intent intent){
		//nothing to do here
	}

	/*
	 * called when the activity is finally finished
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "BackgroundGpsPlugin handling onDestroy");
		super.onDestroy();
		if(mService != null){
			//Need to close the connection to the service in case it is destroyed while we are dead -
			//This would leave us with an invalid reference when we are resumed
			ctx.getContext().unbindService(defaultServiceConnection);	
			mService = null;
		}
	}
}
