/*
 * Schedules reminder alarms with AlarmManager and records each reminder's time in the database.
 * setReminder builds a broadcast to OnAlarmReceiver carrying the reminder's id, sound flag, body
 * and phone list. It registers that broadcast to fire once or on a repeat chosen by frequency,
 * then creates or updates the timer row. reloadRemindersOnBoot reads every stored reminder and
 * passes each back through setReminder in update mode, reusing the alarm request codes kept in
 * preferences.
 */
package com.veldadex.helper.smsreminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.database.Cursor;

import com.veldadex.database.DatabaseAdapter;
import com.veldadex.utility.AppSharedPreference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ReminderManager {
	private static final String CLASS_NAME = ComponentInfo.class
			.getCanonicalName();
	private Context mContext;
	private AlarmManager mAlarmManager;
	AppSharedPreference pref;

	public ReminderManager(Context context) {
		mContext = context;
		mAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		pref = new AppSharedPreference(context);
	}

	/**
	 * Any error, including a null frequency or check string, is caught and only printed, so the
	 * caller gets no sign of failure.
	 */
	public void setReminder(long taskId, String l_multi_phone_no, String body,
			String isSound, Calendar when, String check, String freqSelected) {
		try {
			// The Calendar passed in is changed in place, so its seconds stay at 2 after the call.
			when.set(Calendar.SECOND, 2);
			int day = when.get(Calendar.DAY_OF_MONTH);
			int month = when.get(Calendar.MONTH);
			int year = when.get(Calendar.YEAR);
			int hour = when.get(Calendar.HOUR_OF_DAY);
			int minute = when.get(Calendar.MINUTE);
			// A reminder keeps its alarm's request code, so a new time replaces the alarm set before.
			// A new one takes its row id, so reminders set in the same millisecond keep apart.
			int storedId = pref.getInt("Reminder_Alarm_Id" + taskId);
			// A stored value of 0 counts as unset, so the row id is used instead; the cast keeps
			// only the low 32 bits of the long id.
			final int uniqueId = storedId != 0 ? storedId : (int) taskId;
			int id = (int) taskId;
			Intent i = new Intent(mContext, OnAlarmReceiver.class);
			i.putExtra("_id", taskId);
			i.putExtra("sound", isSound);
			i.putExtra("body", body);
			i.putExtra("multi_phone_no", l_multi_phone_no);
			pref.putBoolean("R.id.switch_layer_todorem", true);
			pref.putInt("Reminder_Alarm_Id" + taskId, uniqueId);
			PendingIntent pi = PendingIntent.getBroadcast(mContext, uniqueId,
					i, PendingIntent.FLAG_UPDATE_CURRENT);
			// Frequencies match without case, and any other value sets no alarm while the timer
			// row below is still written. Repeats use fixed lengths built from INTERVAL_DAY
			// (86,400,000 ms): Weekly fires every 604,800,000 ms, Monthly every 30 days and Yearly
			// every 365 days, rather than on calendar months or years.
			if (freqSelected.equalsIgnoreCase("Once")) {				
				mAlarmManager.set(AlarmManager.RTC_WAKEUP,when.getTimeInMillis(), pi);
			} else if (freqSelected.equalsIgnoreCase("Daily")) {
				mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,when.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
			} else if (freqSelected.equalsIgnoreCase("Weekly")) {
				mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,when.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pi);
			} else if (freqSelected.equalsIgnoreCase("Monthly")) {
				mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,when.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 30, pi);
			} else if (freqSelected.equalsIgnoreCase("Yearly")) {
				mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,when.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 365, pi);
			}

			DatabaseAdapter data = new DatabaseAdapter(mContext);
			data.open();
			// Only "update", in any case, rewrites the row; any other value creates a new one. The
			// row stores uniqueId, so it matches the request code of the PendingIntent above.
			if (check.equalsIgnoreCase("update")) {

				data.updateTimer("ToDo", body, day, month, year, hour,
						minute, uniqueId, isSound, id, "", "");
			} else {

				data.createTimer("ToDo", body, day, month, year, hour,
						minute, uniqueId, isSound, id, "", "");
			}
			data.close();
		} catch (Exception e) {
			e.printStackTrace();			
		}
	}

	/* Re-schedules alarms for all reminders stored in the database */
	public static void reloadRemindersOnBoot(Context context) {
		ReminderManager reminderManager = new ReminderManager(context);

		DatabaseAdapter dbHelper = new DatabaseAdapter(context);
		dbHelper.open();

		Cursor cursor = dbHelper.fetchAllReminders();

		if (cursor != null) {
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
			// runs.
			cursor.moveToFirst();

			int rowIdColumnIndex = cursor
					.getColumnIndex("_id");
			int dateTimeColumnIndex = cursor
					.getColumnIndex("reminder_date_time");
			int soundColumnIndex = cursor
					.getColumnIndex("sound");
			int bodyColumnIndex = cursor
					.getColumnIndex("body");
			int typeFreqColumnIndex = cursor
					.getColumnIndex("type");
			int toListColumnIndex = cursor
					.getColumnIndex("to_list");

			while (!cursor.isAfterLast()) {
				Long rowID = cursor.getLong(rowIdColumnIndex);
				String dateTime = cursor.getString(dateTimeColumnIndex);
				String isSound = cursor.getString(soundColumnIndex);
				String body = cursor.getString(bodyColumnIndex);
				String typeFreq = cursor.getString(typeFreqColumnIndex);
				String l_multi_phone_no = cursor.getString(toListColumnIndex);
				Calendar cal = new GregorianCalendar();
				// The pattern kk reads hours 1 to 24 with an en-US locale; a row whose text
				// doesn't parse is skipped silently and gets no alarm.
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd kk:mm:ss", new Locale("en", "US"));
				try {
					Date date = format.parse(dateTime);
					cal.setTime(date);
					// Passing "update" makes setReminder rewrite the existing row instead of
					// adding one, and the stored request code replaces any alarm still registered
					// for it.
					reminderManager.setReminder(rowID, l_multi_phone_no, body,
							isSound, cal, "update", typeFreq);
				} catch (ParseException e) {
				}
				cursor.moveToNext();
			}

			cursor.close();
		}
		dbHelper.close();

	}

}
