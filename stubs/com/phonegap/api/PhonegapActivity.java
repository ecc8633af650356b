// Stand-in for PhoneGap's host API (com.phonegap.api), which no registry serves: the activity that hosts the page
// and its plug-ins. It starts activities for a plug-in and routes their results back to it, and in place of a
// WebView it prints each JavaScript statement meant for the page and keeps it.
package com.phonegap.api;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class PhonegapActivity extends Activity {
	public final List<String> sentJavascript = new ArrayList<>();
	private Plugin activityResultCallback;

	public void startActivityForResult(Plugin plugin, Intent intent, int requestCode) {
		activityResultCallback = plugin;
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (activityResultCallback != null) activityResultCallback.onActivityResult(requestCode, resultCode, intent);
	}

	public void sendJavascript(String statement) {
		System.out.println("  page <- " + statement);
		sentJavascript.add(statement);
	}
}
