/*
 * Stand-in for the Cordova 1.x PluginResult (see Plugin): a status and its message as JSON text.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {
	public enum Status { NO_RESULT, OK, INVALID_ACTION, JSON_EXCEPTION, ERROR }

	private final Status status;
	private final String message;

	public PluginResult(Status status) {
		this.status = status;
		this.message = "null";
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = message == null ? "null" : JSONObject.quote(message);
	}

	public PluginResult(Status status, int i) {
		this.status = status;
		this.message = Integer.toString(i);
	}

	public PluginResult(Status status, JSONObject message) {
		this.status = status;
		this.message = message.toString();
	}

	public Status getStatus() {
		return status;
	}

	/** The message as a JSON value. */
	public String getMessage() {
		return message;
	}
}
