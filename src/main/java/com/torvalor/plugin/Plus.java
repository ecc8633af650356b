/*
 * Bridges JavaScript calls from a PhoneGap page to native Android features: text, date and time
 * dialogs, toasts, file operations, picking, cropping and sharing images, and a local SQLite store
 * with backup and restore. execute dispatches on the action string and reads the first element of
 * data as a string before any branch runs; each call starts by rebuilding the storage paths
 * through initPlus. Actions that wait on a dialog or another activity return NO_RESULT with the
 * callback kept, and store callbackId in the shared callback field, which the dialog listeners or
 * onActivityResult later answer through success. Database actions share the db handle that OpenDB
 * opens lazily, and the queryRlt field that processResults fills and execute returns;
 * processResults also pushes the rows to the page through sendJavascript. Only one waiting
 * callback id is held, so a second waiting action replaces the first one's id.
 */
package com.torvalor.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.phonegap.api.PhonegapActivity;
import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;
import com.torvalor.babydiary.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the PhoneGap Plugin, whose inherited ctx gives the hosting activity and whose success
 * and sendJavascript reach the page.
 */
public class Plus extends Plugin {
	/**
	 * Action names are matched against the page's action string with equals, so they are
	 * case-sensitive.
	 */
	static final String ACTION_DATE_PICKER = "datePicker";
	static final String ACTION_TIME_PICKER = "timePicker";
	static final String ACTION_INPUT_DLG = "inputText";
	static final String ACTION_INIT = "init";
	public static final String ACTION_EXISTS = "exists";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_MKDIR = "mkdir";
	public static final String ACTION_COPY = "copy";
	public static final String ACTION_MOVE = "move";
	public static final String ACTION_GETPIC = "getPic";
	public static final String ACTION_CROP = "cropPic";
	public static final String ACTION_COMP = "compPic";
	public static final String ACTION_SEND_TEXT = "sendText";
	public static final String ACTION_SEND_IMG = "sendImage";
	public static final String ACTION_INITDB = "initDB";
	public static final String ACTION_QUERYDB = "queryDB";
	public static final String ACTION_SELECTDB = "selectDB";
	public static final String ACTION_INSERTDB = "insertDB";
	public static final String ACTION_DELETEDB = "deleteDB";
	public static final String ACTION_BACKUPDB = "backupDB";
	public static final String ACTION_RESTOREDB = "restoreDB";
	public static final String ACTION_TOAST = "toast";
	public static final String ACTION_URI2URL = "uri2url";
	public static final String ACTION_URL2URI = "url2uri";

    /**
     * Request codes passed to startActivityForResult and compared in onActivityResult to tell
     * library, camera and crop results apart.
     */
    public static final int REQUEST_CODE_LIB = 1;
    public static final int REQUEST_CODE_CAMERA = 2;
	public static final int REQUEST_CROP = 3;
	/**
	 * The leading slash lets onActivityResult append the name directly to app_cachedir, which
	 * comes from getAbsolutePath and so has no trailing separator.
	 */
	public static final String TEMP_PIC_NAME = "/temp.jpg";
	
	/**
	 * Id of the one JavaScript callback waiting for an asynchronous answer; each waiting action
	 * overwrites it.
	 */
	private String callback = null;
	/**
	 * Stays null until OpenDB succeeds and is reset to null by CloseDB, so a null value means the
	 * next query reopens the file.
	 */
	private SQLiteDatabase db = null;
	/**
	 * JSON array text of the last query; the database branches of execute preset it to "[]", so
	 * DDL statements and failed queries still return an empty array.
	 */
	private String queryRlt = null;
	/**
	 * Row count of the last processResults run; it is only logged.
	 */
	private int queryNum = 0;
	
	/**
	 * Filled by initPlus on every execute; the paths built by concatenation end with a slash,
	 * while cachedir and filedir do not.
	 */
	private String app_name = null;
	private String app_dbname = null;
	private String app_sdpath = null;
	private boolean app_sdok = false;
	private String app_cachedir = null;
	private String app_dbpath = null;
	private String app_dbbackuppath = null;
	private String app_imgdir = null;
	private String app_filedir = null;
	private String app_exportdir = null;
	private String app_backupdir = null;
	private String app_imgsmalldir = null;	

	/**
	 * Runs one action per call and returns either a final result or NO_RESULT with the callback
	 * kept for a later answer.
	 */
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		PluginResult result = null;
		// Called on each execute, so SD card mounting changes between calls are picked up, and
		// app_dbpath is set before any database action needs it.
		initPlus("babyDiary");
		
		Log.d("GapPlus start, action1:", action);

		try {
			// Read before the dispatch, so an empty data array throws JSONException and returns
			// JSON_EXCEPTION for every action, including those marked no arg; the page must pass
			// at least one element.
			String From=data.getString(0);
			// Returns every derived path and the SD state as one JSON object so the page can build
			// file locations itself.
			if (ACTION_INIT.equals(action)) {
				JSONObject robj = new JSONObject();
				robj.put("name", app_name);
				robj.put("dbname", app_dbname);
				robj.put("sdpath", app_sdpath);
				robj.put("sdok", app_sdok);
				robj.put("cachedir", app_cachedir);
				robj.put("dbpath", app_dbpath);			//system db
				robj.put("dbbackuppath", app_dbbackuppath);	//sd backup/db
				robj.put("imgdir", app_imgdir);			//sd images
				robj.put("filedir", app_filedir);		//system files
				robj.put("exportdir", app_exportdir);	//sd export
				robj.put("backupdir", app_backupdir);	//sd backup
				robj.put("imgsmalldir", app_imgsmalldir);
				Log.d("GapPlus init:", "...1");
				result = new PluginResult(PluginResult.Status.OK, robj);
			} else if (ACTION_INPUT_DLG.equals(action)) {
				// The dialog opens prefilled with From; the typed text reaches the page later
				// through the stored callback.
				getInputDlg(From);
				result = new PluginResult(PluginResult.Status.NO_RESULT);
				result.setKeepCallback(true);
				this.callback = callbackId;
			} else if (ACTION_DATE_PICKER.equals(action)) {
				JSONObject jobj = data.getJSONObject(0);
				// Missing fields become sentinels that getDatePicker replaces with today's values:
				// 0 for year and day, -1 for month.
				int y=jobj.has("year") ? jobj.getInt("year") : 0;
				// Converts the page's 1-based month to Calendar's 0-based month, e.g. 3 becomes 2.
				int m=jobj.has("month") ? jobj.getInt("month")-1 : -1;
				int d=jobj.has("day") ? jobj.getInt("day") : 0;
				getDatePicker(y,m,d);
				result = new PluginResult(PluginResult.Status.NO_RESULT);
				result.setKeepCallback(true);
				this.callback = callbackId;
			} else if (ACTION_TIME_PICKER.equals(action)) {
				JSONObject jobj = data.getJSONObject(0);
				// -1 tells getTimePicker to use the current hour or minute.
				int h=jobj.has("hour") ? jobj.getInt("hour") : -1;
				int m=jobj.has("minute") ? jobj.getInt("minute") : -1;
				getTimePicker(h,m);
				result = new PluginResult(PluginResult.Status.NO_RESULT);
				result.setKeepCallback(true);
				this.callback = callbackId;
			} else if (ACTION_TOAST.equals(action)) {	//From=toast string
				toToast(From);
				result = new PluginResult(PluginResult.Status.OK);
			} else if (ACTION_URL2URI.equals(action)) {
   				// Converts a path or URL to a Uri and returns its string form.
   				String uristr=Url2Uri(From).toString();
				result = new PluginResult(PluginResult.Status.OK, uristr);
			} else if (ACTION_URI2URL.equals(action)) {
				String urlstr=Uri2Url(From);
				result = new PluginResult(PluginResult.Status.OK, urlstr);
			} else if (ACTION_EXISTS.equals(action)) {	//From=url/uri
				// The status alone carries the answer: OK when the file exists, ERROR when it does
				// not.
				result = new PluginResult(FileExists(From) ? PluginResult.Status.OK : PluginResult.Status.ERROR);
			} else if (ACTION_DELETE.equals(action)) {	//From=url/uri
				// Remove counts a file that is already missing as success.
				result = new PluginResult(Remove(From) ? PluginResult.Status.OK : PluginResult.Status.ERROR);
			} else if (ACTION_MKDIR.equals(action)) {	//From=dir
   				result = new PluginResult(MkDir(From) ? PluginResult.Status.OK : PluginResult.Status.ERROR);
			} else if (ACTION_MOVE.equals(action)) {	//From,To=url
		       	String To=data.getString(1);
   				result = new PluginResult(Move(From,To) ? PluginResult.Status.OK : PluginResult.Status.ERROR);
			} else if (ACTION_COPY.equals(action)) {	//From,To=url
		       	String To=data.getString(1);
   				result = new PluginResult(Copy(From,To) ? PluginResult.Status.OK : PluginResult.Status.ERROR);
			} else if (ACTION_GETPIC.equals(action)) {	//From: 0=library, otherwise camera
				int rcode;
				Intent intent;

				// From must be an integer string; 0 selects the library and any other value
				// selects the camera.
				if (Integer.parseInt(From)!=0) {
					Log.d("GapPlus", "getPic from cameara");
					rcode=REQUEST_CODE_CAMERA;
					intent = new Intent("android.media.action.IMAGE_CAPTURE");
					// The camera writes the full-size picture to a fixed file in the cache
					// directory, which onActivityResult reads back under the same name.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(app_cachedir, TEMP_PIC_NAME)));
                } else {
	            	Log.d("GapPlus", "getPic from library");
	            	rcode=REQUEST_CODE_LIB;
	            	// The later setAction replaces ACTION_PICK, so the intent sent is GET_CONTENT
	            	// limited to image types.
	            	intent = new Intent(Intent.ACTION_PICK);
	            	intent.setType("image/*");
	            	intent.setAction(Intent.ACTION_GET_CONTENT);
                }
            	// Passing this routes the activity's result back to this plugin's
            	// onActivityResult.
            	ctx.startActivityForResult(this, intent, rcode);
				result = new PluginResult(PluginResult.Status.NO_RESULT);
				result.setKeepCallback(true);
				this.callback = callbackId;
			} else if (ACTION_CROP.equals(action)) {	//From,To=url
		       	String To=data.getString(1);
		       	// A third argument is required because getJSONObject(2) throws without it, but
		       	// each key in it is optional: output defaults to 100 by 100 and aspect to 1:1.
		       	JSONObject jobj=data.getJSONObject(2);
		       	int ox=jobj.has("outputX") ? jobj.getInt("outputX") : 100;
		       	int oy=jobj.has("outputY") ? jobj.getInt("outputY") : 100;
		       	int ax=jobj.has("aspectX") ? jobj.getInt("aspectX") : 1;
		       	int ay=jobj.has("aspectY") ? jobj.getInt("aspectY") : 1;
	
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Url2Uri(From), "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("outputX", ox);
				intent.putExtra("outputY", oy);
				intent.putExtra("aspectX", ax);
				intent.putExtra("aspectY", ay);
				intent.putExtra("outputFormat", "JPEG");
				// The cropped image is written to To; onActivityResult only reports that the crop
				// finished and sends no path.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Url2Uri(To));
				ctx.startActivityForResult(this, intent, REQUEST_CROP);
				result = new PluginResult(PluginResult.Status.NO_RESULT);
				result.setKeepCallback(true);
				this.callback = callbackId;
			} else if(ACTION_SEND_TEXT.equals(action)) {	//From=subject,To=str
		       	String To=data.getString(1);
				Intent it=new Intent(Intent.ACTION_SEND);
				it.setType("text/plain");
				it.putExtra(Intent.EXTRA_SUBJECT, From);
				it.putExtra(Intent.EXTRA_TEXT, To);
				// Returns OK as soon as the chooser is shown, without knowing whether the user
				// sent anything.
				ctx.startActivity(Intent.createChooser(it, "分享"));
				result = new PluginResult(PluginResult.Status.OK);
			} else if(ACTION_SEND_IMG.equals(action)) {	//From=image url
				Intent it=new Intent(Intent.ACTION_SEND);
				it.setType("image/jpeg");
				it.putExtra(Intent.EXTRA_STREAM, Url2Uri(From));
				ctx.startActivity(Intent.createChooser(it, "分享"));
				result = new PluginResult(PluginResult.Status.OK);
			} else if (ACTION_INITDB.equals(action)) {	//no arg
				// InitDB creates the five tables if they are missing.
				result = new PluginResult(InitDB() ? PluginResult.Status.OK : PluginResult.Status.ERROR);
			} else if (ACTION_QUERYDB.equals(action)) {	//From=sql
				this.queryRlt="[]";
				// The id is echoed in the Plus_db_suc and Plus_db_err calls so the page can match
				// each reply to its request.
				String id = data.getString(1);
   				result = new PluginResult(QueryDB(From,id) ? PluginResult.Status.OK : PluginResult.Status.ERROR, this.queryRlt);
			} else if (ACTION_SELECTDB.equals(action)) {	//From=table,To=where,id
				this.queryRlt="[]";
		       	String To=data.getString(1);
				String id = data.getString(2);
				// Table names are case-insensitive, and both mtone and milestone select the
				// Milestone table.
				String table = From.toLowerCase();
				Log.d("GapPlus selectDB", table);
				String sql;
				
				if (table.equals("info")) {
					sql="SELECT "+sql_info+" FROM Info";
				} else if (table.equals("grow")) {
					sql="SELECT "+sql_grow+" FROM Grow";
				} else if (table.equals("mtone") || table.equals("milestone")) {
					sql="SELECT "+sql_mtone+" FROM Milestone";
				} else if (table.equals("diary")) {
					sql="SELECT "+sql_diary+" FROM Diary";
				} else if (table.equals("image")) {
					sql="SELECT "+sql_image+" FROM Image";
				} else {
					Log.d("GapPlus selectDB", "bad table name");
					return new PluginResult(PluginResult.Status.ERROR);				
				}
				// A clause is appended only when it is longer than five characters, so an empty
				// string selects all rows and a short clause such as "a=10" is ignored.
				if (To.length()>5) sql+=" Where "+To;
				Log.d("GapPlus selDB1", sql);
   				boolean ok=QueryDB(sql, id);
				Log.d("GapPlus selDB2", ok ? "ok" : "err");
   				result = new PluginResult(ok ? PluginResult.Status.OK : PluginResult.Status.ERROR, this.queryRlt);
			} else if (ACTION_INSERTDB.equals(action)) {	//From=table,To=value
				this.queryRlt="[]";
		       	String To=data.getString(1);
				String table = From.toLowerCase();
				Log.d("GapPlus insertDB", table);
				String sql;
				
				if (table.equals("info")) {
					// To is spliced in as the VALUES list and must match the column list in count
					// and order; for Info that is name, birthday, sex and hdimg.
					sql="INSERT INTO Info ("+sql_info2+")VALUES(" + To + ")";
				} else if (table.equals("grow")) {
					sql="INSERT INTO Grow ("+sql_grow2+")VALUES(" + To + ")";
				} else if (table.equals("mtone") || table.equals("milestone")) {
					sql="INSERT INTO Milestone ("+sql_mtone2+")VALUES(" + To + ")";
				} else if (table.equals("diary")) {
					sql="INSERT INTO Diary ("+sql_diary2+")VALUES(" + To + ")";
				} else if (table.equals("image")) {
					sql="INSERT INTO Image ("+sql_image2+")VALUES(" + To + ")";
				} else {
					Log.d("GapPlus insertDB", "bad table name");
					return new PluginResult(PluginResult.Status.ERROR);				
				}
   				// An empty id is passed, so processResults still calls Plus_db_suc with an empty
   				// id.
   				result = new PluginResult(QueryDB(sql,"") ? PluginResult.Status.OK : PluginResult.Status.ERROR, this.queryRlt);
			} else if (ACTION_DELETEDB.equals(action)) {	//From=table,To=where
				this.queryRlt="[]";
				String To=data.getString(1);
				String table=From.toLowerCase();
				Log.d("GapPlus deleteDB", table);	
				String sql;			
				if (table.equals("info")) {
					sql="DELETE FROM Info";
				} else if (table.equals("grow")) {
					sql="DELETE FROM Grow";
				} else if (table.equals("mtone") || table.equals("milestone")) {
					sql="DELETE FROM Milestone";
				} else if (table.equals("diary")) {
					sql="DELETE FROM Diary";
				} else if (table.equals("image")) {
					sql="DELETE FROM Image";
				} else {
					Log.d("GapPlus deleteDB", "bad table name");
					return new PluginResult(PluginResult.Status.ERROR);				
				}
				// Same five-character rule as selectDB; an empty clause deletes every row of the
				// table.
				if (To.length()>5) sql+=" Where "+To;
				Log.d("GapPlus delDB1", sql);
				boolean ok=QueryDB(sql, "");
				Log.d("GapPlus delDB2", ok ? "ok" : "err");
				result = new PluginResult(ok ? PluginResult.Status.OK : PluginResult.Status.ERROR, this.queryRlt);
			} else if (ACTION_BACKUPDB.equals(action)) {	//no arg
				// Copies the live database file to the backup path on the SD card.
				result = new PluginResult(BackupDB() ? PluginResult.Status.OK : PluginResult.Status.ERROR);
			} else if (ACTION_RESTOREDB.equals(action)) {	//no arg
				result = new PluginResult(RestoreDB() ? PluginResult.Status.OK : PluginResult.Status.ERROR);
			}
		} catch (JSONException jsonEx) {
			 jsonEx.printStackTrace();
			 Log.d("GapPlus JSONException:", jsonEx.getMessage());
			 return new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		// An action that matches no branch leaves result null, which is what is returned.
		return result;
	}

    /**
     * Answers the stored callback; a cancelled or failed activity sends nothing, so the page
     * callback stays waiting.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	Log.d("GapPlus","request="+Integer.toString(requestCode)+";result="+Integer.toString(resultCode));
		JSONObject obj = new JSONObject();
    	
        if (requestCode == REQUEST_CODE_LIB || requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri;
                if (requestCode == REQUEST_CODE_LIB) {
                	uri = intent.getData();
                } else {
                	// The camera wrote to the fixed temp file chosen in execute, so the path is
                	// rebuilt here rather than read from the intent.
                	uri = Uri.fromFile(new File(app_cachedir+TEMP_PIC_NAME));
                }
				
				try {
					obj.put("URI", uri.toString());
					// The answer carries both the original URI string and a plain file path; for
					// content URIs Uri2Url looks the path up in the media store.
					String url=Uri2Url(uri.toString());
					Log.d("GapPlus pic url", url);
					if (url.startsWith("file://")) {
                		url=url.substring(7);
                		Log.d("GapPlus pic url2", url);
                	}
					obj.put("URL", url);
				} catch (JSONException ex) {
					ex.printStackTrace();
				}					
                // Success goes to the callback id of the most recent waiting action.
                success(new PluginResult(PluginResult.Status.OK, obj), this.callback);
            }
		} else if (requestCode == REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                success(new PluginResult(PluginResult.Status.OK), this.callback);
            }
		}
    }

 	/**
 	 * Builds the storage layout from appname: the SD card root when external storage is mounted,
 	 * otherwise the app's private data directory. For example, with the SD root at /sdcard and the
 	 * name babyDiary, imgdir is "/sdcard/babyDiary/images/".
 	 */
 	private void initPlus(String appname) {
		app_name=appname;
		app_dbname=appname;
		app_sdpath=null;
		app_sdok=false;		
 	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
 	    	app_sdpath=Environment.getExternalStorageDirectory().getAbsolutePath();
 	    	app_sdok=true;
		} else {
 	    	// This fallback ends with a slash, so later joins hold a double slash, which
 	    	// java.io.File collapses when it builds the path.
 	    	app_sdpath="/data/data/"+ctx.getPackageName()+"/";
 	    }
		app_cachedir=null;
		File f=null;
		
		if (app_sdok) {
 	    	// On SD the cache lives under Android/data/<package>/cache; otherwise the internal
 	    	// cache directory is used, and either is created if missing.
 	    	f = new File(app_sdpath+"/Android/data/"+ctx.getPackageName()+"/cache/");
 	     } else {
 	     	f = ctx.getCacheDir();
 	     }
 	     if(!f.exists()) f.mkdirs();
 	     app_cachedir=f.getAbsolutePath();

 	    // The suffix is added only once, e.g. babyDiary becomes babyDiary.db, and getDatabasePath
 	    // places it in the app's internal databases directory.
 	    if (!app_dbname.endsWith(".db")) app_dbname+=".db";
 	    app_dbpath=ctx.getDatabasePath(app_dbname).getAbsolutePath();

 	    app_backupdir=app_sdpath+"/"+app_name+"/backup/";
		app_dbbackuppath=app_backupdir+app_dbname;
		app_imgdir = app_sdpath+"/"+app_name+"/images/";
		app_imgsmalldir = app_sdpath+"/"+app_name+"/thumbs/";
 		app_exportdir = app_sdpath+"/"+app_name+"/export/";
 		
 	    f = ctx.getFilesDir();
 	    if(!f.exists()) f.mkdirs();
 	    app_filedir=f.getAbsolutePath();

 	    //create dirs
 		MkDir(app_backupdir);
 		// MkDir results are ignored here; a failed creation only shows up later when file
 		// operations in that directory fail.
 		MkDir(app_imgdir);
 		MkDir(app_exportdir);
 		MkDir(app_imgsmalldir);
    }
    
    /**
     * Android dialogs must be built on the UI thread, so construction is posted through
     * runOnUiThread and the method returns before the user answers.
     */
    private void getInputDlg(String text) {
    	final PhonegapActivity Ctx = ctx;
    	// Final copies let the anonymous listeners reach the activity and this plugin's callback
    	// field.
    	final Plus plus=this;
    	final LinearLayout inputLyt = (LinearLayout) ctx.getLayoutInflater().inflate(R.layout.input, null);
    	final EditText edt_box = (EditText) inputLyt.findViewById(R.id.edt_box);
    	edt_box.setText(text);
    	final Runnable rl = new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(Ctx)
				.setTitle("输入")
				.setView(inputLyt)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String val=edt_box.getText().toString();
						// Sends the current text of the box to the stored callback; cancel sends
						// nothing.
						plus.success(new PluginResult(PluginResult.Status.OK, val), plus.callback);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					// Cancel only closes the dialog, leaving the page callback unanswered.
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				})
				.show();
			}    		
    	};
    	Ctx.runOnUiThread(rl);
    }
        
    /**
     * Takes a 0-based month; year and day of 0 or less, and a negative month, mean today's value.
     */
    private void getDatePicker(final int y, final int m, final int d) {
    	final PhonegapActivity Ctx = ctx;
    	final Plus plus=this;
    	final Runnable rl = new Runnable() {
			@Override
			public void run() {
				Calendar c=Calendar.getInstance();				
				// The month test is m>=0 rather than m>0 because 0 is January.
				new DatePickerDialog(Ctx, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view,
							int year, int monthOfYear, int dayOfMonth) {
						// The listener gets a 0-based month, so 1 is added before formatting, e.g.
						// month 0, day 5 gives "-01-05" after the year.
						String datestr=getDateStr(year, monthOfYear+1, dayOfMonth);
						Log.d("GapDatePickerDialog", datestr);
						JSONObject json = new JSONObject();
						try {
							json.put("year", year);
							json.put("month", monthOfYear+1);
							json.put("day", dayOfMonth);
							json.put("text", datestr);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						plus.success(new PluginResult(PluginResult.Status.OK, json), plus.callback);
					}							
				},
						y>0 ? y : c.get(Calendar.YEAR), 
						m>=0 ? m : c.get(Calendar.MONTH),
						d>0 ? d : c.get(Calendar.DAY_OF_MONTH)
					).show();		
				}    		
    	};
    	Ctx.runOnUiThread(rl);
    }

    /**
     * A negative hour or minute means the current value; the false argument below asks for a
     * 12-hour display, yet hourOfDay still arrives in the 0 to 23 range.
     */
    private void getTimePicker(final int h, final int m) {
    	final PhonegapActivity Ctx = ctx;
    	final Plus plus=this;
    	final Runnable rl = new Runnable() {
			@Override
			public void run() {
				Calendar c=Calendar.getInstance();				
				new TimePickerDialog(Ctx, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// Pads both parts to two digits, e.g. 9 and 5 give "09:05".
						String tstr=getDoubleZero(hourOfDay)+":"+getDoubleZero(minute);
						Log.d("GapTimePickerDialog", tstr);
						JSONObject json = new JSONObject();
						try {
							json.put("hour", hourOfDay);
							json.put("minute", minute);
							json.put("text", tstr);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						plus.success(new PluginResult(PluginResult.Status.OK, json), plus.callback);
					}							
				},
						h>=0 ? h : c.get(Calendar.HOUR_OF_DAY),
						m>=0 ? m : c.get(Calendar.MINUTE),
						false
					).show();		
				}    		
    	};
    	Ctx.runOnUiThread(rl);
    }
    
    /**
     * Adds one leading zero below 10, e.g. 7 gives "07" and 12 stays "12"; callers pass month,
     * day, hour and minute.
     */
    private String getDoubleZero(int val) {
    	return (val < 10) ? ("0"+Integer.toString(val)) : Integer.toString(val);
    }

    /**
     * Formats as year-MM-DD, e.g. month 3 and day 7 give "-03-07" after the year digits.
     */
    private String getDateStr(int y, int m, int d) {
    	String datestr=Integer.toString(y);
    	datestr+="-"+getDoubleZero(m)+"-"+getDoubleZero(d);
    	return datestr;
    }

    private Uri Url2Uri(String url) {
    	Uri uri;
    	
    	if (url.startsWith("file://")) {
    		url=url.substring(7);
    	}
    	Log.d("GapPlus Url2Uri, url=", url);
    	// Content URIs pass through unchanged; everything else is taken as a filesystem path.
    	if (url.startsWith("content://")) {
    		uri=Uri.parse(url);
    	} else {
			uri = Uri.fromFile(new File(url));
    	}
		return uri;
	}

    private String Uri2Url(String uri) {
    	String urlstr;
    	
	    // Content URIs are resolved through the media store's _data column, taking the first row's
	    // value as the path.
	    if (uri.startsWith("content://")) {
			Uri uuri = Uri.parse(uri);
			String[] proj = {"_data"};
			Cursor cursor = ctx.managedQuery(uuri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow("_data");
			cursor.moveToFirst();
			urlstr = cursor.getString(column_index);
		} else {
	    	if (uri.startsWith("file://")) {
	    		uri=uri.substring(7);
	    	}
	    	Log.d("GapPlus Uri2Url, url=", uri);
			urlstr=uri;
		}
	    return urlstr;
	}
	    
	/**
	 * Accepts either a URL or a URI because the value goes through Uri2Url first.
	 */
	private boolean FileExists(String url) {
    	File f=new File(Uri2Url(url));
		return f.exists();
    }

	/**
	 * Returns true when anything already exists at the path, whether it is a directory or a file.
	 */
	private boolean MkDir(String dir) {	//url=dir
    	File f=new File(dir);
		return (!f.exists()) ? f.mkdirs() : true;
    }
    
    /**
     * A missing target counts as removed; File.delete does not remove a directory that still holds
     * entries.
     */
    private boolean Remove(String url) {
    	File f=new File(Uri2Url(url));
		return f.exists() ? f.delete() : true;
    }
    
	/**
	 * File.renameTo does not move files between mount points such as internal storage and the SD
	 * card, so such moves return false.
	 */
	private boolean Move(String from, String to) {
    	File f=new File(Uri2Url(from));
    	boolean b=f.renameTo(new File(Uri2Url(to)));
    	if (b==false) Log.d("GapPlus","renameTo error! from="+from+";to="+to);
		return b;
    }

    /**
     * Copies a whole file through FileChannel.transferTo; FileOutputStream creates or truncates
     * the target, and a missing source or target directory ends in the FileNotFoundException
     * branch with false.
     */
    private boolean Copy(String from, String to) {
    	FileInputStream in = null;
    	FileOutputStream out = null;
    	try {
            	File f1 = new File(Uri2Url(from));
            	File f2 = new File(Uri2Url(to));
		    	in = new FileInputStream(f1);
		    	out = new FileOutputStream(f2);
		    	FileChannel in_ch=in.getChannel();
		    	FileChannel out_ch=out.getChannel();
 	    		long l1=in_ch.size();
 	    		in_ch.transferTo(0, l1, out_ch);
		    	
 	    		// Closed here on the success path; the finally block closes the streams again,
 	    		// which has no effect once they are closed.
 	    		if(in_ch != null) in_ch.close();
				if(out_ch != null) out_ch.close();
				in.close();
				out.close();
				return true;
		    }
		    catch(FileNotFoundException ex){
		    	Log.d("GapPlus Copy err", ex.getMessage()+" in the specified directory.");
		    }
		    catch(IOException e1){
		    	Log.d("GapPlus Copy err", e1.getMessage());
		    }
		    finally {
		    	// Runs on every path, so the streams are closed even when opening or transferring
		    	// fails.
		    	try {
		    		if (in != null) in.close();
		    		if (out != null) out.close();
		    	} catch(IOException e2) { }
		    }
		return false;
    }

    //...................sqlite database
    
    private boolean CloseDB() {
    	// Dropping the handle makes the next OpenDB reopen the file, which RestoreDB relies on
    	// after overwriting it.
    	if (db!=null) {
       		db.close();
       		db=null;
		}
		return true;
    }
    
    /**
     * Opens the database only when no handle is held and returns true if one already exists; on
     * failure db stays null, which QueryDB checks.
     */
    private boolean OpenDB() {
    	boolean rc=true;
    	Log.d("GapPlus OpenDB",app_dbpath);
    	if (db==null) {
       		try {
     			db = SQLiteDatabase.openOrCreateDatabase(app_dbpath, null);
			} catch (SQLiteException ex) {
				rc=false;
				ex.printStackTrace();
				Log.d("GapPlus opendb error", ex.getMessage());
			}

    	}
		return rc;
    }

/**
 * Schemas run by InitDB; "if not exists" lets initDB repeat without losing data.
 */
private static final String create_table1="create table if not exists Info("+
"_babyid INTEGER PRIMARY KEY AUTOINCREMENT,"+
"name char(16) default 'Baby',"+
"birthday INTEGER default 0,"+
"sex char(6) default 'Boy',"+
"hdimg char(80) default 'bb.jpg',"+
"bgimg char(80) default 'bg.jpg',"+
"password char(32) default ''," +
"skin char(16) default 'blue'," +
"str1 char(64) default '', " +
"str2 char(64) default '' )";

	/**
	 * sql_info lists the columns selectDB returns; sql_info2 is the order insertDB expects the
	 * values in To.
	 */
	private static final String sql_info="_babyid,name,birthday,sex,hdimg,bgimg,skin";
	private static final String sql_info2="name,birthday,sex,hdimg";
		
private static final String create_table2="create table if not exists Grow("+
"_growid INTEGER PRIMARY KEY AUTOINCREMENT,"+
"_babyid integer default 0,"+
"addtime integer default 0, "+
"edittime integer default 0,"+
"imgurl char(80) default '',"+
"imgurls char(80) default '',"+
"height integer default 0,"+
"weight integer default 0,"+
"head integer default 0,"+
"chest integer default 0,"+
"notes char(128) default '',"+
"str1 char(64) default '', " +
"str2 char(64) default '' )";

	/**
	 * The select list omits _babyid and the insert list omits _growid, which AUTOINCREMENT
	 * assigns.
	 */
	private static final String sql_grow="_growid,addtime,imgurl,imgurls,height,weight,head,chest";
	private static final String sql_grow2="_babyid,addtime,imgurl,imgurls,height,weight,head,chest";
	
private static final String create_table3="create table if not exists Milestone("+
"_mtoneid INTEGER PRIMARY KEY AUTOINCREMENT,"+
"_babyid integer default 0,"+
"addtime integer default 0, "+
"edittime integer default 0,"+
"imgurl char(80) default '',"+
"imgurls char(80) default '',"+
"desc char(64) default '',"+
"notes char(256) default '',"+
"str1 char(64) default '', " +
"str2 char(64) default '' )";

	/**
	 * Milestone reads and writes desc, while the notes column is in neither list.
	 */
	private static final String sql_mtone="_mtoneid,addtime,imgurl,imgurls,desc";
	private static final String sql_mtone2="_babyid,addtime,imgurl,imgurls,desc";
	
private static final String create_table4="create table if not exists Diary("+
"_diaryid INTEGER PRIMARY KEY AUTOINCREMENT,"+
"_babyid integer default 0,"+
"addtime integer default 0,"+
"edittime integer default 0,"+
"weather char(16) default '',"+
"mood char(16) default '',"+
"imgurl char(80) default '',"+
"imgurls char(80) default '', "+
"content char(256) default '',"+
"str1 char(64) default '', " +
"str2 char(64) default '' )";

	/**
	 * weather is selected but not in the insert list, so inserted rows keep its default ''.
	 */
	private static final String sql_diary="_diaryid,addtime,weather,imgurl,imgurls,content";
	private static final String sql_diary2="_babyid,addtime,imgurl,imgurls,content";

private static final String create_table5="create table if not exists Image("+
"_imgid INTEGER PRIMARY KEY AUTOINCREMENT,"+
"_babyid integer default 0,"+
"_typeid integer default 0,"+
"typeidx integer default 0,"+
"addtime integer default 0,"+
"imgurl char(80) default '',"+
"notes char(256) default '',"+
"str1 char(64) default '', " +
"str2 char(64) default '' )";

	/**
	 * The insert list sets _babyid, which the select list does not return.
	 */
	private static final String sql_image="_imgid,_typeid,typeidx,addtime,imgurl,notes";
	private static final String sql_image2="_babyid,_typeid,typeidx,addtime,imgurl,notes";
	
	/**
	 * The && chain stops at the first create that fails; the OpenDB result is ignored because
	 * QueryDB reopens and reports failure itself.
	 */
	private boolean InitDB() {
    	OpenDB();
    	return 		QueryDB(create_table1, "")&&
    				QueryDB(create_table2, "")&& 
    				QueryDB(create_table3, "")&& 
    				QueryDB(create_table4, "")&&
    				QueryDB(create_table5, "");
    }
     
    /**
     * Returns false when the database cannot be opened or SQLite throws; only the non-DDL path
     * calls processResults, so DDL leaves queryRlt as execute preset it.
     */
    private boolean QueryDB(String sql, String id) {
    	boolean rc=false;
    	
    	Log.d("GapPlus QueryDB", sql+", id="+id);
    	OpenDB();
   		if (db==null) {
   			Log.d("GapPlus","opendb error");
    	} else {
	    	try {
				// DDL runs through execSQL with no rows; all other statements go through rawQuery
				// so their rows reach processResults.
				if (isDDL(sql)) {
					db.execSQL(sql);
	    			Log.d("GapPlus","execSQL");
		    		rc = true;
				} else {
		    		Log.d("GapPlus","rawQuery1");
					Cursor myCursor = db.rawQuery(sql, null);
					processResults(myCursor, id);
					myCursor.close();
		    		Log.d("GapPlus","rawQuery2 processResults end"); 
		    		rc = true;
				}
			} catch (SQLiteException ex) {
				ex.printStackTrace();
				Log.d("GapPlus QueryDB error", ex.getMessage());
			}
		}
         // rc becomes true only after the statement ran without an SQLiteException.
         return rc;
    }
        
    /**
     * A case-insensitive prefix test, e.g. "CREATE TABLE" is DDL, while " create" with a leading
     * space is not.
     */
    private boolean isDDL(String s) {
   		String cmd=s.toLowerCase();
    	return cmd.startsWith("drop") || cmd.startsWith("create") || cmd.startsWith("alter") || cmd.startsWith("truncate");
    }
    
    /**
     * Turns each cursor row into a JSON object mapping column names to values read as strings,
     * stores the array in queryRlt and pushes it to the page under id.
     */
    public void processResults(Cursor cur, String id) {
    	String result="[]";
    	queryNum=0;

    	// moveToFirst returns false for an empty result, leaving "[]" and queryNum at 0.
    	if (cur.moveToFirst()) {
			JSONArray fullresult = new JSONArray();
			int colCount = cur.getColumnCount();
			do {
				queryNum++;
				JSONObject row = new JSONObject();
				try {
					for (int i = 0; i < colCount; i++) {
						String key = cur.getColumnName(i);
						// Values are read with getString, so numbers reach the page as strings,
						// and a NULL column is put as null, which drops that key from the row.
						String value = cur.getString(i);
						row.put(key, value);
					}
					fullresult.put(row);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("GapPlus 111", e.getMessage());
					// A row that fails to build is reported through Plus_db_err and skipped, but
					// it was already counted in queryNum.
					sendJavascript("Plus_db_err('" + id + "', " +e.getMessage()+ ");");
				}
			} while (cur.moveToNext());
			result = fullresult.toString();
     		Log.d("GapPlus result",result);
      } 
      Log.d("GapPlus queryNum", String.valueOf(queryNum));
      queryRlt=result;
      // Sent even for empty results, so the page always gets Plus_db_suc for a processed query.
      sendJavascript("Plus_db_suc('" + id + "', " +result + ");");
   }    
    
    /**
     * The backup directory exists because initPlus creates it on each execute.
     */
    private boolean BackupDB() {
    	return Copy(app_dbpath, app_dbbackuppath);
    }

    /**
     * Closes the handle first so the next query opens the restored file; MkDir returns true when
     * the directory already exists.
     */
    private boolean RestoreDB() {
    	CloseDB();
    	return MkDir(app_backupdir) && Copy(app_dbbackuppath, app_dbpath);
    }

	/**
	 * Toasts must be shown from the UI thread, so the call is posted through runOnUiThread.
	 */
	private void toToast(final String s) {
		Log.d("GapPlus Toast", s);
		final PhonegapActivity Ctx=ctx;
		final Runnable rl = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Ctx, s, Toast.LENGTH_SHORT).show();
			}
		};
		Ctx.runOnUiThread(rl);
	}    
}
