/*
 * Stores reminders, timers, survey rows, quotes and sent-reminder logs in a local SQLite database
 * that the nested helper creates and recreates. open() must run first, because it builds the
 * helper and the writable database that every other method uses through mDb, and close() releases
 * it. Reminder queries that touch sync_status catch SQLiteException, add that column with ALTER
 * TABLE and retry, so the column appears lazily on first use. fetchPendingReminders hands each
 * pending row to UserDataMngr, or clears a shared-preference flag when there are none.
 */
package com.veldadex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.veldadex.UserDataMngr;
import com.veldadex.utility.AppSharedPreference;

import java.util.Random;

public class DatabaseAdapter {

	
	private final Context mCtx;
	private SQLiteDatabase mDb;
	/**
	 * Shared by all adapters and used only to draw the random id prefix in the first
	 * createReminder.
	 */
	private static Random idPrefixRandom = new Random();
	AppSharedPreference preference;
	/**
	 * Opens the database file "db_sms_reminder" at schema version 3; SQLite calls onCreate when
	 * the file is new and onUpgrade when the stored version is lower.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, "db_sms_reminder", null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every column except _id is declared not null, so inserts must supply each one.
			// sync_status is absent here and is added later by ALTER TABLE.
			db.execSQL("create table tbl_sms_reminder (_id integer primary key autoincrement, "
					+ "to_list text not null, " +
							"title text not null, " +
							"body text not null , " +
							"reminder_date_time text not null ," +
							"reminder_date text not null ," +
							"reminder_time text not null ," +
							"sound text not null ," +
							"created_date_time text not null ," +
							"type text not null ," +
							"userid text not null ," +
							"bdkey text not null," +
							"deviceid text not null," +
							"snooze text not null," +
							"status text not null,"+
							"tab text not null" +
					");");

			db.execSQL("create table tbl_birthday (_id integer primary key autoincrement, "
					+ "_birthdate text not null, " +
							"name text not null , " +
							"email text not null ," +
							"friends_contact text not null ," +
							"friends_id text not null," +
							"status text not null," +
							"display_date text not null," +
							"image text not null" +
					");");

			// tim_id is the table's own key, while _id is a caller-supplied number that update and
			// delete pair with module_name.
			db.execSQL("create table timer (tim_id integer primary key autoincrement, "
					+ "module_name text not null, " +
							"_name text not null , " +
							"_day integer not null ," +
							"_month integer not null," +
							"_year integer not null,"+
							"_hour integer not null,"+
							"_minuite integer not null,"+
							"pending_id integer not null,"+
							"_extra text not null,"+
							"_id integer not null,"+
							"deviceid text not null," +
							"userid text not null"+
					");");

			db.execSQL("create table survey (survey_id integer primary key autoincrement, "
					+ "survey_serial_id text not null, " +
							"survey_name text not null, " +
							"survey_version text not null , " +
							"installation_id text not null ," +
							"question_id text not null," +
							"question_desc text not null,"+
							"isdependent text not null,"+
							"answer_size text not null," +
							"answer_type text not null,"+
							"option1 text not null,"+
							"option2 text not null,"+
							"option3 text not null,"+
							"option4 text not null,"+
							"answer text not null,"+
							"deviceid text not null," +
							"userid text not null" +
					");");

			db.execSQL("create table tbl_quote (quote_id integer primary key autoincrement, "+ "quote_text text not null"+");");      
			// Has no key, so the same reminder id can be logged many times.
			db.execSQL("create table tbl_reminders_sent (reminder_id integer not null, "+ "sent_date date not null" +");");
			// A failed index creation is swallowed so that onCreate still completes with all
			// tables in place.
			try{
			    db.execSQL("CREATE INDEX bd_dob_index ON tbl_birthday (_birthdate)");
			}catch(Throwable ignore)
			    {
				
			    }

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every table is dropped and rebuilt on any version change, so all stored rows are
			// lost on upgrade.
			db.execSQL("DROP TABLE IF EXISTS tbl_sms_reminder");
			db.execSQL("DROP TABLE IF EXISTS tbl_birthday");
			db.execSQL("DROP TABLE IF EXISTS timer");
			db.execSQL("DROP TABLE IF EXISTS survey");
			db.execSQL("DROP TABLE IF EXISTS tbl_quote");
			db.execSQL("DROP TABLE IF EXISTS tbl_reminders_sent");
			onCreate(db);
		}
	}

	private DatabaseHelper mDbHelper;

	public DatabaseAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * A new helper is created on every call, and mDb stays null until this runs, so any query
	 * before open() throws NullPointerException.
	 */
	public DatabaseAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Inserts a reminder with a generated _id and status "5".
	 */
	public long createReminder(String tolist, String title, String body, 
			String reminderDateTime, String remDate, String remTime, String isSound,String createdDateTime, 
			String type, String userid, String deviceid, String bdkey,String snooze, String tab) {
		// Row id is a random 1-99 prefix followed by the digits of the reminder date-time
		String str_rowid = reminderDateTime.replaceAll(":","").replaceAll("-", "").replaceAll(" ","");		
		// nextInt(99) + 1 gives a prefix from 1 to 99.
		int randomPrefix = idPrefixRandom.nextInt(99) + 1;
		// For example, "12-34 56:78" becomes "12345678" and prefix 7 gives 712345678. Any
		// character other than a digit left after stripping makes parseLong throw
		// NumberFormatException. If the same prefix and date-time repeat, the key already exists
		// and insert returns -1.
		long R_row_id = Long.parseLong(randomPrefix+str_rowid);
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", R_row_id);
		initialValues.put("to_list", tolist);
		initialValues.put("title", title);
		initialValues.put("body", body);
		initialValues.put("reminder_date_time", reminderDateTime);
		initialValues.put("reminder_date", remDate);
		initialValues.put("reminder_time", remTime);
		initialValues.put("sound", isSound);
		initialValues.put("created_date_time", createdDateTime);
		initialValues.put("type", type);
		initialValues.put("userid", userid);
		initialValues.put("deviceid", deviceid);
		initialValues.put("bdkey", bdkey);
		initialValues.put("snooze", snooze);
		initialValues.put("status", "5");
		initialValues.put("tab", tab);

		return mDb.insert("tbl_sms_reminder", null, initialValues);
	}
	/**
	 * The caller supplies both the id and the status, for example when restoring rows. Like the
	 * other overload, it returns the insert result, which is -1 on failure.
	 */
	public long createReminder(String rem_id, String tolist, String title, String body, 
			String reminderDateTime, String remDate, String remTime, String isSound,String createdDateTime, 
			String type, String userid, String deviceid, String bdkey,String snooze,String sms_status, String tab) {
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", rem_id);
		initialValues.put("to_list", tolist);
		initialValues.put("title", title);
		initialValues.put("body", body);
		initialValues.put("reminder_date_time", reminderDateTime);
		initialValues.put("reminder_date", remDate);
		initialValues.put("reminder_time", remTime);
		initialValues.put("sound", isSound);
		initialValues.put("created_date_time", createdDateTime);
		initialValues.put("type", type);
		initialValues.put("userid", userid);
		initialValues.put("deviceid", deviceid);
		initialValues.put("bdkey", bdkey);
		initialValues.put("snooze", snooze);
		initialValues.put("status", sms_status);
		initialValues.put("tab", tab);

		return mDb.insert("tbl_sms_reminder", null, initialValues);
	}
	
	/**
	 * Returns the new tim_id, or -1 if the insert fails.
	 */
	public long createTimer(String module_name, String _name, int _day, 
			int _month, int _year, int _hour, int _minuite, int pending_id,
			String _extra, int _id, String device_id, String user_id) {

		ContentValues inValues = new ContentValues();
		inValues.put("module_name", module_name);
		inValues.put("_name", _name);
		inValues.put("_day", _day);
		inValues.put("_month", _month);
		inValues.put("_year", _year);
		inValues.put("_hour", _hour);
		inValues.put("_minuite", _minuite);
		inValues.put("pending_id", pending_id);
		inValues.put("_extra", _extra);
		inValues.put("_id", _id);
		inValues.put("deviceid", device_id);
		inValues.put("userid", user_id);

		return mDb.insert("timer", null, inValues);

	}
	public boolean updateTimer(String module_name, String _name, int _day, 
			int _month, int _year, int _hour, int _minuite, int pending_id,
			String _extra, int _id, String device_id, String user_id) {

		ContentValues inValues = new ContentValues();
		inValues.put("module_name", module_name);
		inValues.put("_name", _name);
		inValues.put("_day", _day);
		inValues.put("_month", _month);
		inValues.put("_year", _year);
		inValues.put("_hour", _hour);
		inValues.put("_minuite", _minuite);
		inValues.put("pending_id", pending_id);
		inValues.put("_extra", _extra);
		inValues.put("_id", _id);
		inValues.put("deviceid", device_id);
		inValues.put("userid", user_id);

		// Matches on both module_name and _id, and returns true when at least one row changed.
		return mDb.update("timer", inValues, "module_name=? and _id=?", new String[] { module_name, ""+_id}) > 0;

	}
	/**
	 * Returns the number of rows removed, which is 0 when no reminder has that id.
	 */
	public int deleteReminder(long rowId) {
		return mDb.delete("tbl_sms_reminder", "_id=?", new String[] { String.valueOf(rowId) });
		
	}

	public  int deleteTimer(int rowId, String module)
	{
		return mDb.delete("timer", "_id=? and module_name=?", new String[] { String.valueOf(rowId), module });
		
	}
		
	/**
	 * Returns every reminder unordered and unpositioned, without reminder_date, reminder_time or
	 * bdkey.
	 */
	public Cursor fetchAllReminders() {
		return mDb.query("tbl_sms_reminder", new String[] {"_id", "to_list", "title", "body", "reminder_date_time", 
				"sound", "created_date_time", "type", "userid", "deviceid", "snooze", "status", "tab"}, null, null, null,
				null, null);
	}
	/**
	 * A failing delete is silently ignored.
	 */
	public void deleteAllReminders() {

		try{
			mDb.execSQL("delete from tbl_sms_reminder");
		}catch(SQLiteException e) {
		}
	}
	public void deleteAllRemindersSent() {

		try{
			mDb.execSQL("delete from tbl_reminders_sent");
		}catch(SQLiteException e) {
		}
	}
	/**
	 * Rows are ordered by status and then reminder_date_time, both compared as text.
	 */
	public Cursor selectAllReminders() {

		Cursor remCursor;
		try{
			remCursor =  mDb.rawQuery("select _id,to_list,body,reminder_date_time,reminder_date,reminder_time,status,sync_status" +
					" from tbl_sms_reminder order by status,reminder_date_time", null);
		}catch(SQLiteException e)
		{
			// Older databases lack the sync_status column
			mDb.execSQL("ALTER TABLE tbl_sms_reminder ADD sync_status TEXT");
			// The retry selects seven columns without sync_status, so callers on this path see one
			// column fewer than the first query returns.
			remCursor = mDb.rawQuery("select _id,to_list,body,reminder_date_time,reminder_date,reminder_time,status from tbl_sms_reminder" +
					" order by status,reminder_date_time,sync_status", null);
		}

		// Positions on the first row; on an empty result the cursor has count 0 and no row can be
		// read.
		if (remCursor != null) {
			remCursor.moveToFirst();
		}
		return remCursor;
	}

	/**
	 * mRowId must parse as a long or NumberFormatException is thrown. On SQLiteException the
	 * column is added and the update is run once more.
	 */
	public void updateSyncStatus(String mRowId,String sync_status) {
		Long row_id = Long.parseLong(mRowId);
		try{
			mDb.execSQL("update tbl_sms_reminder set sync_status=? where _id="+row_id, new Object[] { sync_status });	
		}catch(SQLiteException e)
		{
			mDb.execSQL("ALTER TABLE tbl_sms_reminder ADD sync_status TEXT");
			mDb.execSQL("update tbl_sms_reminder set sync_status=? where _id="+row_id, new Object[] { sync_status });	
		}

	}
	

	public Cursor getAllTimerWithModuleName(String module) {

		return mDb.query("timer", new String[] {"tim_id", "module_name", "_name", "_day", "_month",
				"_year", "_hour", "_minuite", "pending_id", "_extra", "_id", "deviceid", "userid"}, "module_name=?",
				new String[] { module}, null, null, null);

	}
	
	public boolean updateReminder(long RowId, String tolist, String title, 
			String body, String reminderDateTime, String remDate, String remTime,String sound,
			String createdDateTime, String type, String userid, String deviceid, String snooze, String tab) {
		ContentValues args = new ContentValues();

		args.put("to_list", tolist);
		args.put("title", title);
		args.put("body", body);
		args.put("reminder_date_time", reminderDateTime);
		args.put("reminder_date", remDate);
		args.put("reminder_time", remTime);
		args.put("sound", sound);
		args.put("created_date_time", createdDateTime);
		args.put("type", type);
		args.put("userid", userid);
		args.put("deviceid", deviceid);
		args.put("snooze", snooze);
		args.put("tab", tab);
		// A sound of "true" sets status "5" and anything else sets "7"; a null sound throws
		// NullPointerException here.
		if(sound.equals("true")) {
			args.put("status", "5");
		}
		else
			args.put("status", "7");

		
		// The row id is a long joined into the where clause, so no selection arguments are needed.
		return mDb.update("tbl_sms_reminder", args, "_id=" + RowId, null) > 0;
			
	}
	/**
	 * Changes only the three date and time columns and leaves status and the other fields alone.
	 */
	public boolean updateReminderDate(long RowId, String reminderDateTime,
			String remDate, String remTime) {
		ContentValues args = new ContentValues();
		
			args.put("reminder_date_time", reminderDateTime);
			args.put("reminder_date", remDate);
			args.put("reminder_time", remTime);

		return mDb.update("tbl_sms_reminder", args, "_id=" + RowId, null) > 0;
	}
	public boolean updateReminderStatus(long RowId, String status) {
		ContentValues args = new ContentValues();
		
			args.put("status", status);
		return mDb.update("tbl_sms_reminder", args, "_id=" + RowId, null) > 0;
	}

	/**
	 * Returns a distinct query on one id, moved to its first row when one exists.
	 */
	public Cursor fetchReminder(long rowId) {
		Cursor mCursor =
				mDb.query(true, "tbl_sms_reminder", new String[] {"_id", "to_list", "title", "body", "reminder_date_time", 
						"sound", "created_date_time", "type", "userid", "deviceid", "bdkey", "snooze", "status", "tab"}, "_id=" + rowId, null,
						null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Logs one send of a reminder at the given time and returns the new rowid.
	 */
	public long createReminderSent(long id, String l_log_time) {
		ContentValues inValues = new ContentValues();
		inValues.put("reminder_id", id);
		inValues.put("sent_date", l_log_time);
		return mDb.insert("tbl_reminders_sent", null, inValues);
		
	}
	/**
	 * Counts every logged send, duplicates included.
	 */
	public long getReminderSentCount(){
		long numRows = DatabaseUtils.queryNumEntries(mDb, "tbl_reminders_sent");
		return numRows;
	}

	public void deleteAllBD() {
		mDb.execSQL("delete from tbl_birthday");
	}
	/**
	 * Reads rows whose sync_status is "update_pending" and stores each one through UserDataMngr.
	 */
	public Cursor fetchPendingReminders() {
		Cursor cursor;
		try{
			cursor= mDb.rawQuery("select * from tbl_sms_reminder where sync_status =?", new String[] { "update_pending"});
		}catch(SQLiteException e)
		{
			mDb.execSQL("ALTER TABLE tbl_sms_reminder ADD sync_status TEXT");
			cursor= mDb.rawQuery("select * from tbl_sms_reminder where sync_status =?",
					new String[] { "update_pending" });
		}

		UserDataMngr userDataMngr = new UserDataMngr(mCtx);
		String rid = ""; 
		cursor.moveToFirst();
		if(cursor.moveToFirst())
			do {
				// With sync_status appended as the last column, the indices read are _id 0,
				// to_list 1, title 2, body 3, type 9, reminder_date_time 4, created_date_time 8,
				// userid 10, sound 7, sync_status 16 and tab 15.
				rid = cursor.getString(0);
				userDataMngr.storeReminders(rid, cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(9), cursor.getString(4),
						cursor.getString(8), cursor.getString(10),
						cursor.getString(7), cursor.getString(16), cursor.getString(15));

			}
		while (cursor.moveToNext());
		else
		{
			// With no pending rows, the rem_sync_pending flag is cleared.
			preference = new AppSharedPreference(mCtx);
			preference.strictPutBoolean("rem_sync_pending", false);
		}

		// When rows existed, the loop leaves the cursor past the last row, so callers must move it
		// before reading.
		return cursor;
	}
	
}
