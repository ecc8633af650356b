/*
 * Drives Plus from a script of calls inside a Robolectric-hosted PhonegapActivity, printing each
 * result and then whatever the call put on screen. After each script line, pending main-thread
 * work runs first, and then showScreen reports toasts, dialogs and started activities. showScreen
 * records the open dialog and the pending for-result request in fields that answer() later uses to
 * reply. A dialog or screen must therefore be reported before an "ok" or "cancel" line can answer
 * it.
 */
package com.torvalor.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.phonegap.api.PhonegapActivity;
import com.phonegap.api.PluginResult;
import com.torvalor.babydiary.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MediaStoreProvider;

/**
 * The start: hosts Plus as PhoneGap would and runs the calls in the file that -Dcalls names, printing what the
 * page and the screen get back. A line "ACTION JSON-ARRAY" is one call from the page; "ok ANSWER" or "cancel"
 * answers the dialog or screen that is open, as the person or the camera, gallery or crop screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlusExample {
	private PhonegapActivity activity;
	/**
	 * Last toast and dialog already printed, so each one is reported only once even though the
	 * Robolectric "latest" getters keep returning it.
	 */
	private Toast shownToast;
	private Dialog shownDialog;
	/**
	 * Intent of the last activity started for a result that has not been answered yet; answer()
	 * clears it once it replies.
	 */
	private Intent openScreen;

	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		activity = Robolectric.buildActivity(PhonegapActivity.class).setup().get();
		Plus plus = new Plus();
		plus.setContext(activity);
		int callbackId = 0;
		// The system property "calls" must name a readable file, or the test fails before any
		// call.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			// Splits into at most two parts, so the JSON array keeps its inner spaces. For
			// example, "copy [\"/a b\", \"/c\"]" gives action "copy" and the array text. A bare
			// action leaves rest empty, and new JSONArray("") throws; that is printed at the catch
			// below.
			String[] words = line.split("\\s+", 2);
			String rest = words.length > 1 ? words[1] : "";
			try {
				if (words[0].equals("ok") || words[0].equals("cancel")) {
					answer(words[0].equals("ok"), rest);
				} else {
					// Pre-increment numbers callbacks Plus1, Plus2, and so on, so each call has
					// its own id.
					PluginResult r = plus.execute(words[0], new JSONArray(rest), "Plus" + (++callbackId));
					System.out.println(r == null ? "  result: none"
							: "  result: " + r.getStatus() + (r.getMessage() == null ? "" : " " + r.getMessage())
									+ (r.getKeepCallback() ? " (keeps callback)" : ""));
				}
			} catch (Exception e) {
				// Any failure, such as bad JSON, a missing answer file or a bad date, is printed
				// and the script goes on.
				System.out.println("  failed: " + e);
			}
			// Runs work posted to the main thread, such as dialogs, toasts and callbacks, so
			// showScreen sees its effect.
			shadowOf(Looper.getMainLooper()).idle();
			showScreen();
		}
	}

	private void showScreen() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != shownToast) {
			shownToast = toast;
			System.out.println("  screen: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed dialog stays the latest one but is not reported again.
		if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
			shownDialog = dialog;
			if (dialog instanceof DatePickerDialog) {
				DatePicker p = ((DatePickerDialog) dialog).getDatePicker();
				// DatePicker months count from 0, so getMonth() 2 prints as 03.
				System.out.printf("  screen: date picker at %d-%02d-%02d%n", p.getYear(), p.getMonth() + 1, p.getDayOfMonth());
			} else if (dialog instanceof TimePickerDialog) {
				ShadowTimePickerDialog p = shadowOf((TimePickerDialog) dialog);
				System.out.printf("  screen: time picker at %02d:%02d%n", p.getHourOfDay(), p.getMinute());
			} else {
				// Any other dialog is handled as the text-input AlertDialog with an edt_box field.
				ShadowAlertDialog d = shadowOf((AlertDialog) dialog);
				EditText box = dialog.findViewById(R.id.edt_box);
				System.out.println("  screen: dialog \"" + d.getTitle() + "\", edt_box \"" + box.getText() + "\"");
			}
		}
		Intent started;
		// Drains every plain start, such as a sendText chooser.
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			System.out.println("  screen: started " + describe(started));
		}
		// Only one for-result start is taken per line, and it replaces any earlier unanswered one.
		IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
		if (forResult != null) openScreen = forResult.intent;
	}

	/**
	 * Prints action, type, data and extras; an Intent held as an extra, such as a chooser's
	 * EXTRA_INTENT, is described recursively in brackets.
	 */
	private static String describe(Intent intent) {
		StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getType() != null) s.append(" type=").append(intent.getType());
		if (intent.getData() != null) s.append(" data=").append(intent.getData());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				s.append(' ').append(key).append('=')
						.append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
			}
		}
		return s.toString();
	}

	private void answer(boolean ok, String answer) throws Exception {
		// An open screen is answered before any dialog that may still be showing.
		if (openScreen != null) {
			Intent result = null;
			if (ok) {
				// Camera and crop requests carry EXTRA_OUTPUT, so the answer file is copied there
				// and the result data stays null. A gallery request has no output, so the file is
				// registered in the media store and its content URI is returned as data.
				Uri output = openScreen.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				if (output != null) {
					Files.copy(Paths.get(answer), Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
				} else {
					ContentValues values = new ContentValues();
					values.put("_data", Paths.get(answer).toAbsolutePath().toString());
					result = new Intent().setData(
							activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
				}
			}
			Intent request = openScreen;
			// Cleared before delivery so the same request is never answered twice.
			openScreen = null;
			shadowOf(activity).receiveResult(request, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
		} else if (shownDialog != null && shownDialog.isShowing()) {
			if (ok && shownDialog instanceof DatePickerDialog) {
				// Expects "YYYY-MM-DD"; "2026-03-09" becomes updateDate(2026, 2, 9), with the
				// month shifted to count from 0.
				String[] ymd = answer.split("-");
				((DatePickerDialog) shownDialog).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1,
						Integer.parseInt(ymd[2]));
			} else if (ok && shownDialog instanceof TimePickerDialog) {
				// Expects "HH:MM"; "21:03" becomes updateTime(21, 3).
				String[] hm = answer.split(":");
				((TimePickerDialog) shownDialog).updateTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
			} else if (ok) {
				((EditText) shownDialog.findViewById(R.id.edt_box)).setText(answer);
			}
			((AlertDialog) shownDialog)
					.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		} else {
			System.out.println("  nothing is open to answer");
		}
	}
}
