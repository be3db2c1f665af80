/*
 * Keeps app preferences as string key/value rows in one SQLite table, behind an in-memory map.
 * getDB hands out a shared instance whose map starts with the constructor defaults and is then
 * overlaid by stored rows. Reads come only from the map, while setValue writes both map and table.
 * The typed accessors keep booleans as "true"/"false" and numbers as decimal text.
 */
package com.bradetro.qqsleep.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradetro.qqsleep.services.BridgeService;

import java.util.HashMap;
import java.util.Set;

public class PrefsData extends SQLiteOpenHelper {
	
	protected static String TAG="PrefsData";
	
	// Prefs keys
	public static String CHECKBOX_PHONE_PRIORITY   = "checkbox_phone_priority";
	public static String CHECKBOX_SMS_PRIORITY     = "checkbox_sms_priority";
	public static String CHECKBOX_PERMIT_CONTACT   = "checkbox_permit_contact";
	public static String CHECKBOX_MONITORING       = "checkbox_monitoring";
	public static String CHECKBOX_APP_PERMIT_ALARM = "checkbox_app_permit_alarm";
	public static String CHECKBOX_APP_PERMIT_FROM  = "checkbox_app_permit_from";
	public static String CHECKBOX_APP_PERMIT_ALL   = "checkbox_app_permit_all";
	public static String CHECKBOX_APP_PERMIT_SHOW  = "checkbox_app_permit_show";
	public static String SLEEP_STATUS              = "sleep_status";
	public static String PREV_RING_MODE            = "prev_ring_mode";
	public static String LAST_VISIT_TIME           = "value_last_visit_time";

	private static String tableName = "QQSleepPrefs";
	/**
	 * Cache of every preference value; keys absent from the table keep their constructor default
	 * after load.
	 */
	HashMap<String, String> prefsKeys = new HashMap<String, String>();
	static PrefsData prefs = null;
	
	/**
	 * The first call builds and loads the instance; later calls return that same object and ignore
	 * their context.
	 */
	public static PrefsData getDB(Context context) {
		if(prefs == null) {
			prefs = new PrefsData(context);
			prefs.load();
		}
		return prefs;
	}
	
	public PrefsData(Context context) {
		super(context, tableName, null, 1);

		prefsKeys.put(CHECKBOX_PHONE_PRIORITY  , "true");
		prefsKeys.put(CHECKBOX_SMS_PRIORITY    , "true");
		prefsKeys.put(CHECKBOX_PERMIT_CONTACT  , "true");
		prefsKeys.put(CHECKBOX_MONITORING      , "false");
		prefsKeys.put(CHECKBOX_APP_PERMIT_ALARM, "false");
		prefsKeys.put(CHECKBOX_APP_PERMIT_FROM , "false");
		prefsKeys.put(CHECKBOX_APP_PERMIT_ALL, "true");
		prefsKeys.put(CHECKBOX_APP_PERMIT_SHOW , "false");
		prefsKeys.put(SLEEP_STATUS             , Integer.toString(BridgeService.STATUS_NOT_READY));
		prefsKeys.put(PREV_RING_MODE           , "-1");
		prefsKeys.put(LAST_VISIT_TIME          , "0");
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created; seeds one row per default so later
		// updates find each known key.
		db.execSQL("CREATE TABLE " + tableName + " (prefs_id text primary key, value text);");

		Set<String> keys = prefsKeys.keySet();
		for(String key : keys) {
			db.execSQL("INSERT INTO " + tableName + "(prefs_id, value) VALUES('" + key + "','" + prefsKeys.get(key) + "');");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all stored preferences and reseeds the defaults.
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		onCreate(db);
	}
	
	public void load() {
		// Opening the database here runs onCreate first if the file does not exist yet.
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select prefs_id, value from " + tableName, null);
		c.moveToFirst();
		for(int i=0; i<c.getCount(); i++) {
			prefsKeys.put(c.getString(0), c.getString(1));
			c.moveToNext();
		}
		c.close();
		db.close();
	}
	
	public void setValue(String key, String val) {
		// The map is updated before the write, so getValue sees the new value at once.
		prefsKeys.put(key, val);
		ContentValues args = new ContentValues();
		args.put("value", val);
		SQLiteDatabase db = getWritableDatabase();
		int ret = db.update(tableName, args, "prefs_id=?", new String[] { key });
		// No row matched, so the key is new to the table and is inserted instead of updated.
		if(ret == 0) {
			db.execSQL("INSERT INTO " + tableName + "(prefs_id, value) VALUES(?,?);", new Object[] { key, val });
		}
		db.close();
	}
	
	public String getValue(String key) {
		String ret = prefsKeys.get(key);
		if(ret == null) ret = "";
		return ret;
	}
	public boolean getBoolean(String key) {
		String val = getValue(key);
		// Only the exact lowercase text "true" counts as true; the "" returned for an unknown key
		// gives false.
		return (val == null) ? false : "true".equals(val);
	}
	public void setBoolean(String key, boolean val) {
		setValue(key, (val) ? "true" : "false");
	}
	
	public long getLong(String key) {
		String val = getValue(key);
		// The stored text must be a decimal integer, e.g. "-1" for PREV_RING_MODE gives -1; an
		// unknown key's "" makes Long.parseLong throw NumberFormatException.
		return (val == null) ? 0 : Long.parseLong(val);
	}
	public void setLong(String key, long val) {
		setValue(key, Long.toString(val));
	}

	public int getInt(String key) {
		String val = getValue(key);
		return (val == null) ? 0 : Integer.parseInt(val);
	}
	public void setInt(String key, int val) {
		setValue(key, Integer.toString(val));
	}

}
