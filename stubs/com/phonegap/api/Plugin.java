// Stand-in for PhoneGap's host API (com.phonegap.api), which no registry serves: the plug-in base class,
// with only what Plus calls. What PhoneGap would send to the page goes to the activity as JavaScript text.
package com.phonegap.api;

import android.content.Intent;

import org.json.JSONArray;

public abstract class Plugin {
	public PhonegapActivity ctx;

	public void setContext(PhonegapActivity ctx) {
		this.ctx = ctx;
	}

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public void success(PluginResult result, String callbackId) {
		sendJavascript(result.toSuccessCallbackString(callbackId));
	}

	public void sendJavascript(String statement) {
		ctx.sendJavascript(statement);
	}
}
