/*
 * Holds one fare's id, post URL and the client it belongs to, which is either a rider or a driver,
 * and converts it to and from JSON. The JSON constructor takes the client type from whichever of
 * riderId or driverId is present, checking riderId first, and toJSON writes the matching key back.
 */
package com.garledor.gap.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FareConfig {
	private static String TAG = "PhoneGap "+FareConfig.class.getSimpleName();
	
	public String clientType = null;
	public String clientId = null;
	public String fareId = null;
	public String postUrl = null;
	
	public static String RIDER = "rider";
	public static String DRIVER = "driver";
	
	public FareConfig(String url, String fId, String cType, String cId) {
		this.fareId = fId;
		this.postUrl = url;
		this.clientId = cId;
		this.clientType = cType;
	}

	public FareConfig(JSONObject json) throws JSONException
	{
		this.fareId = json.getString("fareId");
		this.postUrl = json.getString("url");
		// If neither riderId nor driverId is present, clientType and clientId both stay null and
		// no exception is thrown.
		if(json.has("riderId")) {
			this.clientType = RIDER;
			this.clientId = json.getString("riderId");
		} else if(json.has("driverId")) {
			this.clientType = DRIVER;
			this.clientId = json.getString("driverId");
		}
	}
	
	FareConfig(String jsonStr) throws JSONException {
		this(new JSONObject(jsonStr));
	}
	
	/**
	 * Writes the riderId or driverId key, the shape the JSON constructor reads back.
	 */
	public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.accumulate("fareId", fareId);
        json.accumulate("url", postUrl);
        // Any clientType other than RIDER, including null, is written under the driverId key.
        json.accumulate(RIDER.equals(this.clientType) ? "riderId" : "driverId", this.clientId);
        return json;
	}

}
