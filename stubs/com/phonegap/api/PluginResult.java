// Stand-in for PhoneGap's host API (com.phonegap.api), which no registry serves: a plug-in's answer to the page,
// with only the members that Plus calls and what the start and tests read back.
package com.phonegap.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginResult {
	/**
	 * PhoneGap's Status also has values such as INVALID_ACTION and IO_EXCEPTION; this stub has
	 * four.
	 */
	public enum Status { NO_RESULT, OK, JSON_EXCEPTION, ERROR }

	private final Status status;
	private final Object message;
	private boolean keepCallback = false;

	public PluginResult(Status status) {
		this(status, (Object) null);
	}

	public PluginResult(Status status, String message) {
		this(status, (Object) message);
	}

	public PluginResult(Status status, JSONObject message) {
		this(status, (Object) message);
	}

	private PluginResult(Status status, Object message) {
		this.status = status;
		this.message = message;
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public Status getStatus() {
		return status;
	}

	/** The message as the page gets it: a string as it is, an object as JSON text; null when there is none. */
	public String getMessage() {
		return message == null ? null : message.toString();
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}

	/** The statement that hands this result to the page's success callback for callbackId. */
	public String toSuccessCallbackString(String callbackId) {
		try {
			JSONObject json = new JSONObject().put("status", status.name()).put("keepCallback", keepCallback);
			if (message != null) json.put("message", message);
			return "PhoneGap.callbackSuccess(" + JSONObject.quote(callbackId) + ", " + json + ");";
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
