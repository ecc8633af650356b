package com.torvalor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;

import com.phonegap.api.PhonegapActivity;
import com.phonegap.api.PluginResult;
import com.phonegap.api.PluginResult.Status;
import com.torvalor.babydiary.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PlusTest {
	private PhonegapActivity activity;
	private Plus plus;
	/**
	 * Robolectric's external storage directory, used both for expected paths and as scratch space
	 * for file tests.
	 */
	private File sd;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		activity = Robolectric.buildActivity(PhonegapActivity.class).setup().get();
		plus = new Plus();
		plus.setContext(activity);
		sd = Environment.getExternalStorageDirectory();
	}

	private PluginResult call(String action, Object... args) {
		// Arguments may mix strings and JSONObjects. The callback id is always "cb", which
		// callback() relies on.
		PluginResult r = plus.execute(action, new JSONArray(Arrays.asList(args)), "cb");
		shadowOf(Looper.getMainLooper()).idle();
		return r;
	}

	/**
	 * Compared before and after an answer to prove that nothing was sent to the page.
	 */
	private int sent() {
		return activity.sentJavascript.size();
	}

	/** The result that the last success callback hands the page. */
	private JSONObject callback() throws Exception {
		String js = activity.sentJavascript.get(sent() - 1);
		assertTrue(js, js.startsWith("PhoneGap.callbackSuccess(\"cb\", "));
		// Cuts from after the first ", " up to the closing ");" to get the JSON object. For
		// example, PhoneGap.callbackSuccess("cb", {"status":"OK","message":"Lily"}); yields
		// {"status":"OK","message":"Lily"}. This works only because "cb" contains no ", ".
		return new JSONObject(js.substring(js.indexOf(", ") + 2, js.length() - 2));
	}

	/**
	 * Date and time picker dialogs are AlertDialog subclasses, so one cast serves every dialog.
	 * Idling afterwards lets the click's callback reach sentJavascript.
	 */
	private void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Use only after an action that started something for a result; otherwise the getter gives
	 * null and .intent throws.
	 */
	private Intent startedForResult() {
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	private void answer(Intent request, int resultCode, Intent data) {
		shadowOf(activity).receiveResult(request, resultCode, data);
	}

	/** The content:// URI that the media store gives a picture at path. */
	private Uri inMediaStore(String path) {
		ContentValues values = new ContentValues();
		values.put("_data", path);
		return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	@Test
	public void initAnswersItsPathsAndMakesItsFolders() throws Exception {
		PluginResult r = call("init", "");
		assertEquals(Status.OK, r.getStatus());
		JSONObject paths = new JSONObject(r.getMessage());
		assertTrue(paths.getBoolean("sdok"));
		assertEquals(sd.getAbsolutePath(), paths.getString("sdpath"));
		// The backup lives at a fixed path under external storage, unlike dbpath, which is the
		// app's own database path.
		assertEquals(sd + "/babyDiary/backup/babyDiary.db", paths.getString("dbbackuppath"));
		assertEquals(activity.getDatabasePath("babyDiary.db").getAbsolutePath(), paths.getString("dbpath"));
		// init is expected to create every one of these folders, not just report them.
		for (String dir : new String[] {"imgdir", "imgsmalldir", "exportdir", "backupdir", "cachedir"}) {
			assertTrue(dir, new File(paths.getString(dir)).isDirectory());
		}
	}

	@Test
	public void inputTextAnswersWhatWasTypedOrNothingOnCancel() throws Exception {
		PluginResult r = call("inputText", "Baby's name");
		// NO_RESULT with keepCallback means the typed text arrives later through the success
		// callback for "cb".
		assertEquals(Status.NO_RESULT, r.getStatus());
		assertTrue(r.getKeepCallback());
		EditText box = ShadowDialog.getLatestDialog().findViewById(R.id.edt_box);
		// The argument is shown as the box's starting text.
		assertEquals("Baby's name", box.getText().toString());
		box.setText("Lily");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Lily", callback().getString("message"));

		call("inputText", "Nickname");
		int before = sent();
		press(DialogInterface.BUTTON_NEGATIVE);
		// Cancel sends no callback at all, rather than an empty one.
		assertEquals(before, sent());
	}

	@Test
	public void pickersStartAtTheGivenValueAndAnswerPaddedText() throws Exception {
		// Months are 1-based in the JSON but 0-based in DatePicker: month 3 shows as 2. The answer
		// echoes the 1-based fields and adds zero-padded text "2026-03-09".
		call("datePicker", new JSONObject("{\"year\":2026,\"month\":3,\"day\":9}"));
		DatePicker date = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		assertEquals(Arrays.asList(2026, 2, 9), Arrays.asList(date.getYear(), date.getMonth(), date.getDayOfMonth()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("{\"year\":2026,\"month\":3,\"day\":9,\"text\":\"2026-03-09\"}", callback().getString("message"));

		call("timePicker", new JSONObject("{\"hour\":7,\"minute\":5}"));
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		ShadowTimePickerDialog shown = shadowOf(time);
		assertEquals(Arrays.asList(7, 5), Arrays.asList(shown.getHourOfDay(), shown.getMinute()));
		// The time is changed before pressing OK, so the answer must reflect the picker's value:
		// 21:03, with the minute padded.
		time.updateTime(21, 3);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("{\"hour\":21,\"minute\":3,\"text\":\"21:03\"}", callback().getString("message"));
	}

	@Test
	public void toastShowsItsText() {
		assertEquals(Status.OK, call("toast", "Saved").getStatus());
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void urlsAndUrisConvert() {
		assertEquals("file:///sdcard/a.jpg", call("url2uri", "file:///sdcard/a.jpg").getMessage());
		assertEquals("file:///sdcard/a.jpg", call("url2uri", "/sdcard/a.jpg").getMessage());
		assertEquals("/sdcard/a.jpg", call("uri2url", "file:///sdcard/a.jpg").getMessage());
		// A content URI is resolved through the media store's "_data" column back to the file
		// path.
		assertEquals("/sdcard/b.jpg", call("uri2url", inMediaStore("/sdcard/b.jpg").toString()).getMessage());
	}

	@Test
	public void fileActionsWorkOnRealFiles() throws Exception {
		File dir = new File(sd, "x/y");
		// mkdir creates missing parent folders as well.
		assertEquals(Status.OK, call("mkdir", dir.getPath()).getStatus());
		assertTrue(dir.isDirectory());
		File a = Files.write(new File(sd, "a.txt").toPath(), "hello".getBytes()).toFile();
		File b = new File(dir, "b.txt");
		File c = new File(dir, "c.txt");
		assertEquals(Status.OK, call("copy", a.getPath(), "file://" + b).getStatus());
		assertEquals("hello", new String(Files.readAllBytes(b.toPath())));
		assertEquals(Status.OK, call("move", b.getPath(), c.getPath()).getStatus());
		// exists reports a missing file as ERROR rather than an OK with false.
		assertEquals(Status.ERROR, call("exists", b.getPath()).getStatus());
		assertEquals(Status.OK, call("exists", "file://" + c).getStatus());
		assertEquals(Status.OK, call("delete", c.getPath()).getStatus());
		assertFalse(c.exists());
		// Copying or moving a source that no longer exists gives ERROR.
		assertEquals(Status.ERROR, call("copy", c.getPath(), b.getPath()).getStatus());
		assertEquals(Status.ERROR, call("move", c.getPath(), b.getPath()).getStatus());
	}

	@Test
	public void getPicAnswersThePictureFromCameraOrGallery() throws Exception {
		// "1" selects the camera.
		assertEquals(Status.NO_RESULT, call("getPic", "1").getStatus());
		Intent camera = startedForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		String cache = new JSONObject(call("init", "").getMessage()).getString("cachedir");
		// The camera is told to write to cachedir/temp.jpg, taken from init's answer.
		assertEquals(Uri.fromFile(new File(cache, "temp.jpg")), output);
		// The camera returns no data, so Plus must report the output file it asked for, both as
		// URI and as path.
		answer(camera, Activity.RESULT_OK, null);
		JSONObject pic = callback().getJSONObject("message");
		assertEquals(output.toString(), pic.getString("URI"));
		assertEquals(output.getPath(), pic.getString("URL"));

		// "0" selects the gallery, which returns a content URI; URL is that picture's resolved
		// file path.
		call("getPic", "0");
		Intent gallery = startedForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		Uri picked = inMediaStore("/sdcard/DCIM/b.jpg");
		answer(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		pic = callback().getJSONObject("message");
		assertEquals(picked.toString(), pic.getString("URI"));
		assertEquals("/sdcard/DCIM/b.jpg", pic.getString("URL"));
	}

	@Test
	public void cropPicStartsTheCropWithItsExtrasAndAnswersOk() throws Exception {
		// Only outputX is given; the assertion below expects outputY 100 and aspect 1:1 for the
		// rest. Both paths are sent as file URIs.
		call("cropPic", "/sdcard/a.jpg", "/sdcard/b.jpg", new JSONObject("{\"outputX\":300}"));
		Intent crop = startedForResult();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.parse("file:///sdcard/a.jpg"), crop.getData());
		assertEquals(Uri.parse("file:///sdcard/b.jpg"), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertEquals(Arrays.asList(300, 100, 1, 1), Arrays.asList(crop.getIntExtra("outputX", 0),
				crop.getIntExtra("outputY", 0), crop.getIntExtra("aspectX", 0), crop.getIntExtra("aspectY", 0)));
		int before = sent();
		answer(crop, Activity.RESULT_CANCELED, null);
		// A cancelled crop sends nothing; only RESULT_OK produces the OK callback.
		assertEquals(before, sent());
		answer(crop, Activity.RESULT_OK, null);
		assertEquals("OK", callback().getString("status"));
	}

	@Test
	public void sendTextAndImageOpenAChooser() {
		call("sendText", "Subject", "Body");
		// Sending starts a chooser with a plain startActivity, wrapping the ACTION_SEND intent in
		// EXTRA_INTENT.
		Intent text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Arrays.asList(Intent.ACTION_SEND, "Subject", "Body"), Arrays.asList(text.getAction(),
				text.getStringExtra(Intent.EXTRA_SUBJECT), text.getStringExtra(Intent.EXTRA_TEXT)));
		call("sendImage", "/sdcard/a.jpg");
		Intent image = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("file:///sdcard/a.jpg"), image.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void databaseRowsGoInAndComeOut() throws Exception {
		// initDB must run before the other database actions in this test.
		assertEquals(Status.OK, call("initDB", "").getStatus());
		// The second argument is SQL value-list text, inserted as written.
		assertEquals(Status.OK, call("insertDB", "info", "'Ann',1,'Girl','a.jpg'").getStatus());
		call("insertDB", "info", "'Bob',2,'Boy','b.jpg'");
		// The last argument is a request id. The rows come back as the result and also reach the
		// page as Plus_db_suc('7', rows);.
		PluginResult r = call("selectDB", "info", "name='Bob'", "7");
		JSONArray rows = new JSONArray(r.getMessage());
		assertEquals(1, rows.length());
		assertEquals("Bob", rows.getJSONObject(0).getString("name"));
		assertEquals("Plus_db_suc('7', " + r.getMessage() + ");", activity.sentJavascript.get(sent() - 1));

		assertEquals(Status.OK, call("deleteDB", "info", "name='Ann'").getStatus());
		// SQLite table names ignore case, so "Info" reaches the info table. Values come back as
		// strings: the count is "1", not 1.
		assertEquals("[{\"n\":\"1\"}]", call("queryDB", "SELECT count(*) AS n FROM Info", "8").getMessage());
		assertEquals(Status.ERROR, call("queryDB", "SELECT * FROM Nothing", "9").getStatus());
		for (String action : new String[] {"selectDB", "insertDB", "deleteDB"}) {
			// An unknown table makes every one of these actions answer ERROR rather than throw.
			assertEquals(action, Status.ERROR, call(action, "nosuch", "", "1").getStatus());
		}
	}

	@Test
	public void restoreBringsBackTheDatabaseAsBackedUp() throws Exception {
		call("initDB", "");
		call("insertDB", "diary", "1,5,'','','first smile'");
		assertEquals(Status.OK, call("backupDB", "").getStatus());
		// An empty where clause deletes every row, and selectDB with one returns "[]".
		call("deleteDB", "diary", "");
		assertEquals("[]", call("selectDB", "diary", "", "1").getMessage());
		assertEquals(Status.OK, call("restoreDB", "").getStatus());
		assertEquals("first smile", new JSONArray(call("selectDB", "diary", "", "1").getMessage())
				.getJSONObject(0).getString("content"));
	}

	@Test
	public void aMissingArgumentGivesJsonException() {
		// A missing second argument gives JSON_EXCEPTION, not ERROR.
		assertEquals(Status.JSON_EXCEPTION, call("move", "/sdcard/a.jpg").getStatus());
	}
}
