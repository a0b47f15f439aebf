/*
 * Handles one fired reminder alarm for a stored row. receiverMethod reads the row id from the
 * intent, loads the reminder through selectFromTable, and runs it through a chain of checks, any
 * of which can clear the shared showAlert flag. SMS reminders that pass are sent by sendSmsText;
 * on-screen reminders, and SMS ones flagged late, are saved to preferences and opened in
 * RemindersAlert with a notification. The private helpers share results through instance fields,
 * not return values, so selectFromTable must run before the weekly, phone and receive-time checks
 * that read what it loaded. After a shown reminder, updateCompleteStatus moves the stored date
 * forward and records today as the last trigger, which blocks a second run the same day.
 */
package com.veldadex.helper.smsreminder;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.util.Base64;

import com.veldadex.MyApplication;
import com.veldadex.R;
import com.veldadex.anal.AnalyticsExceptionParser;
import com.veldadex.anal.EasyTracker;
import com.veldadex.database.DatabaseAdapter;
import com.veldadex.utility.AlertMngr;
import com.veldadex.utility.AppSharedPreference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class VeldaDexUtility {

	public volatile boolean isMounted = false;
	/**
	 * Starts true and is cleared by any failed check; every later step in receiverMethod reads it,
	 * and nothing here sets it back to true.
	 */
	private boolean showAlert = true;
	private AppSharedPreference f_pref = null;
	private long rowId = 0;
	private String toPhones = "", toMessage = "", frequencySelected = "Once", displayContacts = "";
	private String alertDateTime = "", receiveTime = "";
	/**
	 * 0 means on time; checkReceiveStatus sets 1 when the alarm is more than 10 minutes off, and
	 * sendSmsText sets 4 when it cannot send.
	 */
	private int errorCode = 0;
	/**
	 * Read from the row's "tab" column; "0" skips phone building and SMS sending, and "1"
	 * suppresses the ring tone.
	 */
	private String reminder_type = "";
	private String isSound = "true";
	private String createdDateTime = "";
	private String recordStatus = "";

	public static AppSharedPreference preferences;

	private boolean paidUser = false;
	private int smsCount = 0;
	/**
	 * Read from the row's "title" column and matched as underscore-wrapped day numbers, for
	 * example "_2_4_6_".
	 */
	private String weeklyDays = "";
	String userTrackInfo = "";

	/**
	 * Kept from the constructor; playRingTone uses this one, not the context passed to
	 * receiverMethod.
	 */
	Context context;
	int visitCount;

	public VeldaDexUtility(Context context) {
		try {
			this.context = context;
			preferences = new AppSharedPreference(context);

		} catch (Exception e) {
		}
	}

	public void receiverMethod(Context context, Intent intent) {
		try {

			// Acquire a static wake lock
			WakeReminderIntentService.acquireStaticLock(context);

			// Get the row ID from the extras
			rowId = intent.getExtras().getLong("_id");

			f_pref = new AppSharedPreference(context);

			Calendar calendar = Calendar.getInstance();

			String s_user_name = f_pref.getString("s_user_name");
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);
			int date = calendar.get(Calendar.DATE);
			int yr = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			// Built once per alarm and passed to SmsSentReceiver inside the sent intent.
			userTrackInfo = s_user_name + " | premium_polite_annual_199" + " | Time = " + yr + "." + (month + 1) + "." + date + " " + hour + ":" + min;
			/*
			 * Wait briefly if the previous alarm was received in the same
			 * minute.
			 */
			Calendar l_grecal = new GregorianCalendar();
			Date l_curodate = l_grecal.getTime();
			// kk gives hours 1 to 24, so midnight formats as 24; the value only has to match the
			// previously stored one.
			SimpleDateFormat l_dtfr2 = new SimpleDateFormat("yyyy-MM-dd kk:mm", new Locale("en", "US"));
			String l_this_alert = l_dtfr2.format(l_curodate);
			String l_prev_alert = f_pref.getString("alarm_receive_time");
			if (l_this_alert.equals(l_prev_alert)) {
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}
			}
			// Store the received time in alarm so that we can double check for
			// the next alarm
			f_pref.putString("alarm_receive_time", l_this_alert);

			// Skip the alert if it was already triggered today
			SimpleDateFormat l_dtfr1 = new SimpleDateFormat("yyyy/MM/dd", new Locale("en", "US"));
			String l_cursdate = l_dtfr1.format(l_curodate);
			// Written only at the end of updateCompleteStatus, which runs only for shown
			// reminders, so a skipped reminder does not block itself.
			String l_lastalert = f_pref.getString("last_trigger_time_" + rowId);
			if (l_lastalert == null)
				l_lastalert = "";
			// A match means the alert for this row already fired today.
			if (l_cursdate.equals(l_lastalert)) {
				showAlert = false;
			}
			if (showAlert) {
				selectFromTable(context);
			}
			// A missing row leaves recordStatus empty, so it also stops the alert here; only
			// status "5" lets it continue.
			if (!recordStatus.equals("5"))
				showAlert = false;
			if (showAlert && frequencySelected != null && frequencySelected.equals("Weekly"))
				verifyValidWeeklyDay();
			if (showAlert) {

				// Type "0" reminders are shown on screen, so their recipient list is left as
				// stored.
				if (!reminder_type.equalsIgnoreCase("0"))
					buildPhoneNumbers();
				// Also fills receiveTime, which both the alert screen and the sent-SMS receiver
				// get.
				checkReceiveStatus(context);

			}
			
			if (showAlert) {
				try {
					// Only a stored "paid" value sets paidUser; any other user leaves this block
					// with smsCount at -1.
					String l_user_paid = f_pref.getString("user_payment_status");
					if (l_user_paid != null && l_user_paid.equals("paid")) {
						paidUser = true;

					}

					if (!paidUser) {
						if (l_user_paid != null && l_user_paid.equals("ad_enabled"))
							smsCount = -1;
						else {
							smsCount = new SentSmsTracker(context).getPaymentStatus();
							smsCount = -1;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();

				}

			}
			// Reset the SMS Sent Error to No Error by default
			f_pref.putString("sms_sent_error_" + rowId, "no_error");
			// block if reminders are deactivated by user
			if (showAlert && f_pref.getBoolean("app_deactived")) {
				showAlert = false;
				try {
					EasyTracker easyTracker = EasyTracker.getInstance(context);

					// Only the first comma-separated email is used, Base64-encoded as the event
					// label.
					String[] curEmails = f_pref.getString("s_user_email").split(",");
					String gmail_id = Base64.encodeToString(curEmails[0].getBytes("UTF8"), Base64.DEFAULT);
					easyTracker.send("deactivated", "deactivated_device_reminder_blocked", gmail_id, 1L);
				} catch (Throwable e) {
				}
			}

			// SMS reminders are sent only when on time; a late SMS reminder (errorCode 1) falls to
			// the else branch and is shown on screen instead.
			if (showAlert && errorCode == 0 && !reminder_type.equalsIgnoreCase("0")) {
				// Send SMS now
				sendSmsText(context);
			} else {
				// Needs a positive rowId and a real message; a message stored as the text "null"
				// counts as empty.
				if (showAlert && rowId > 0 && !toMessage.equals("") && !toMessage.equalsIgnoreCase("null")) {
					SharedPreferences l_sp_alert = MyApplication.getMyContext().getSharedPreferences("MyAlertList",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor l_sp_edit = l_sp_alert.edit();
					// The list is comma-delimited with commas at both ends: starting from ",", row
					// 7 gives ",7," and then row 12 gives ",7,12,". The lookup of ",7," keeps a
					// row from being added twice.
					String l_myalert_list = l_sp_alert.getString("my_alert_list", ",");
					if (l_myalert_list.indexOf("," + rowId + ",") == -1) {
						l_myalert_list = l_myalert_list + rowId + ",";
						l_sp_edit.putString("my_alert_list", l_myalert_list);
					}
					// These per-row keys hold the same values as the intent extras below.
					l_sp_edit.putString("a_row_id_" + rowId, "" + rowId);
					l_sp_edit.putString("a_to_phones_" + rowId, toPhones);
					l_sp_edit.putString("a_to_message_" + rowId, toMessage);
					l_sp_edit.putString("a_frequency_selected_" + rowId, frequencySelected);
					l_sp_edit.putString("a_display_contacts_" + rowId, displayContacts);
					l_sp_edit.putString("a_alert_date_time_" + rowId, alertDateTime);
					l_sp_edit.putString("a_receive_time_" + rowId, receiveTime);
					l_sp_edit.putString("a_error_code_" + rowId, "" + errorCode);
					l_sp_edit.commit();

					Intent l_int = new Intent(context, RemindersAlert.class);
					l_int.putExtra("e_row_id", rowId);
					l_int.putExtra("e_to_phones", toPhones);
					l_int.putExtra("e_to_message", toMessage);
					l_int.putExtra("e_frequency_selected", frequencySelected);
					l_int.putExtra("e_display_contacts", displayContacts);
					l_int.putExtra("e_alert_date_time", alertDateTime);
					l_int.putExtra("e_receive_time", receiveTime);
					l_int.putExtra("e_error_code", errorCode);
					l_int.putExtra("reminder_type", reminder_type);
					// NEW_TASK is required to start an activity from a non-activity context such
					// as this one.
					l_int.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					l_int.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					context.startActivity(l_int);
					if (!reminder_type.equalsIgnoreCase("1")) {
						playRingTone();
					}
					// show notification bar icon
					AlertMngr f_amngr = new AlertMngr();
					f_amngr.setNotification(true);
					f_amngr.setForceOpen(true);

					// The notification carries the same intent and uses the fixed id 1012 for
					// every row.
					f_amngr.setAlertNotification(context, context.getString(R.string.todo_notify_title), toMessage, l_int, 1012);
				}
			}

			// start the reminder service
			Intent i = new Intent(context, ReminderService.class);
			i.putExtra("_id", rowId);
			i.putExtra("sound", isSound);
			i.putExtra("body", toMessage);
			context.startService(i);

	} catch (Throwable e) {
		// A failure anywhere above ends the method here, so the completion update and visit count
		// below are skipped.
		EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
		_easyTracker.sendException((new AnalyticsExceptionParser()).getDescription(e), false);
		return;
	}

	try {
		// update the alert complete status
		if (showAlert) {
			// Runs only for reminders that passed every check; it advances the stored date and
			// records today's trigger.
			updateCompleteStatus(context);
			visitCount = f_pref.getInt("s_visit_count", 0);
			visitCount = visitCount + 1;
			f_pref.strictPutInt("s_visit_count", visitCount);
		}
	} catch (Throwable e) {
	}
}

/*
 * Select record from database
 */
private void selectFromTable(Context context) {

	// Read the row from the database
	DatabaseAdapter db = new DatabaseAdapter(context);

	db.open();
	// fetchReminder is keyed by rowId, which receiverMethod must set first.
	Cursor c = db.fetchReminder(rowId);

	// Only the first row is read; a null or empty cursor clears showAlert.
	if (c != null && c.getCount() > 0) {
		c.moveToFirst();

		// Extract the necessary information from the alarm
		toPhones = c.getString(c.getColumnIndex("to_list"));
		weeklyDays = c.getString(c.getColumnIndex("title"));
		toMessage = c.getString(c.getColumnIndex("body"));
		frequencySelected = c.getString(c.getColumnIndex("type"));
		isSound = c.getString(c.getColumnIndex("sound"));
		alertDateTime = c.getString(c.getColumnIndex("reminder_date_time"));
		reminder_type = c.getString(c.getColumnIndex("tab"));
		createdDateTime = c.getString(c.getColumnIndex("created_date_time"));
		recordStatus = c.getString(c.getColumnIndex("status"));
	} else {
		showAlert = false;
	}
	c.close();
	db.close();
}

private void verifyValidWeeklyDay() {
	if (weeklyDays == null) {
		weeklyDays = "";
	}
	Calendar l_grecal = new GregorianCalendar();
	int l_wday = l_grecal.get(Calendar.DAY_OF_WEEK); // Sunday=1, Monday=2
	// For example, with weeklyDays "_2_4_6_" the reminder passes on a Wednesday (4) and is stopped
	// on a Tuesday (3).
	if (weeklyDays.indexOf("_" + l_wday + "_") == -1) {
		showAlert = false;
	}
}

/**
 * Turns the stored "Name <number>" list into plain numbers for sending and keeps a bracket-free
 * copy in displayContacts. For example, "A <+91123>, 0456" gives displayContacts "A (+91123),
 * 0456" and toPhones "0123,0456".
 */
private void buildPhoneNumbers() {
	try {
		displayContacts = toPhones;
		displayContacts = displayContacts.replaceAll("<", "(");
		displayContacts = displayContacts.replaceAll(">", ")");
		String[] l_phones = toPhones.trim().split(",");
		toPhones = "";
		for (int i = 0; i < l_phones.length; i++) {
			String l_pno = l_phones[i].trim();
			int l_index1 = l_pno.indexOf("<");
			int l_index2 = l_pno.indexOf(">");
			if (l_index1 > 0 && l_index2 > l_index1) {
				l_pno = l_pno.substring(l_index1 + 1, l_index2);
			}
			if (l_pno.startsWith("+91")) {
				l_pno = l_pno.substring(3);
			}
			if (!l_pno.startsWith("0")) {
				l_pno = "0" + l_pno;
			}
			// Each number is added with a leading comma, and the extra comma at the front is
			// removed once after the loop.
			toPhones = "" + toPhones + "," + l_pno.trim();
		}
		if (toPhones.startsWith(",")) {
			toPhones = toPhones.substring(1);
		}
	} catch (Throwable t) {
		showAlert = false;
	}

}

/**
 * Formats the scheduled time as a 12-hour label in receiveTime and sets errorCode 1 when the
 * current time is more than 10 minutes from it. For example, a stored "...14:05:00" gives "02:05
 * PM", while 12:30 gives "12:30 PM", because only hours above 12 are reduced.
 */
private void checkReceiveStatus(Context context) {
	try {
		// An empty or missing date, or one that fails to parse, stops the alert.
		if (alertDateTime == null || alertDateTime.equals("")) {
			showAlert = false;
			return;
		}

		Calendar l_grecal = new GregorianCalendar();
		Date l_curtime = l_grecal.getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", new Locale("en", "US"));

		Date d = dateFormat.parse(alertDateTime);

		Calendar cal = new GregorianCalendar();
		cal.setTime(d);
		int amPm = cal.get(Calendar.AM_PM);
		String ampm;
		if (amPm == Calendar.PM) {
			ampm = "PM";
		} else {
			ampm = "AM";
		}
		int hr = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		String time = "";
		if (hr > 12) {
			hr = hr - 12;
		}
		if (hr < 10) {
			time = "0" + hr;
		} else {
			time = "" + time + hr;
		}
		if (minute < 10) {
			time = "" + time + ":" + "0" + minute;
		} else {
			time = "" + time + ":" + minute;
		}
		time = "" + time + " " + ampm;
		receiveTime = time;

		// Both times are cut to whole minutes first: a 09:00 alert received at 09:11 differs by 11
		// and is flagged, while one received at 09:10 is not.
		long l_cur_minutes = l_curtime.getTime() / (1000 * 60);
		long l_alert_minutes = d.getTime() / (1000 * 60);
		if (Math.abs(l_cur_minutes - l_alert_minutes) > 10) {
			// Alarm received more than 10 minutes away from the scheduled time
			errorCode = 1;

		}
	} catch (Throwable t) {
		showAlert = false;
	}
}

/*
 * Sending the Text message
 */
private void sendSmsText(Context context) {
	// Sends the message to each recipient as a multipart SMS with sent and delivered broadcasts
	// attached; errorCode 4 marks missing data or a failure outside the per-recipient loop.
	try {
		if (toPhones == null)
			toPhones = "";
		if (toMessage == null)
			toMessage = "";
		if (rowId <= 0 || toPhones.equals("") || toPhones.equalsIgnoreCase("null") || toMessage.equals("") || toMessage.equalsIgnoreCase("null")) {
			errorCode = 4;
			return;
		}
		String mySmsText = "";
		// The footer is left off only when USER_PAYMENT_STATUS is 2.
		if (MyApplication.USER_PAYMENT_STATUS == 2)
			mySmsText = toMessage;
		else
			mySmsText = toMessage + " " + "\r\nSent using: www.sms-helper.example";

		f_pref.putString("share_sent_status_" + rowId, "start_sms");
		String[] arrToList = toPhones.split(",");
		for (int i = 0; i < arrToList.length; i++) {
			try {
				Intent l_isent = new Intent(context, SmsSentReceiver.class);
				l_isent.putExtra("userTrackInfo", userTrackInfo);
				l_isent.putExtra("e_row_id", rowId);
				l_isent.putExtra("e_to_phones", toPhones);
				l_isent.putExtra("e_to_message", toMessage);
				l_isent.putExtra("e_frequency_selected", frequencySelected);
				l_isent.putExtra("e_display_contacts", displayContacts);
				l_isent.putExtra("e_alert_date_time", alertDateTime);
				l_isent.putExtra("e_receive_time", receiveTime);
				l_isent.putExtra("e_error_code", errorCode);
				l_isent.putExtra("reminder_type", reminder_type);

				Intent l_dsent = new Intent(context, SmsDeliveredReceiver.class);

				ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
				ArrayList<PendingIntent> deliveredPendingIntents = new ArrayList<PendingIntent>();
				// Request code rowId keeps the pending intents of different reminders apart, and
				// FLAG_UPDATE_CURRENT refreshes the extras if one already exists for the row.
				PendingIntent sentPI = PendingIntent.getBroadcast(context, (int) rowId, l_isent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

				PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, l_dsent, 0);
				SmsManager sms = SmsManager.getDefault();
				ArrayList<String> mSMSMessage = sms.divideMessage(mySmsText);

				// divideMessage splits text too long for one SMS; the intent lists need one entry
				// per part, so the same two intents are added for each part.
				for (int j = 0; j < mSMSMessage.size(); j++) {
					sentPendingIntents.add(j, sentPI);
					deliveredPendingIntents.add(j, deliveredPI);
				}

				// Entries of four characters or fewer are skipped, and a failure for one recipient
				// does not stop the others.
				if (arrToList[i] != null && arrToList[i].length() > 4) {

					sms.sendMultipartTextMessage(arrToList[i], null, mSMSMessage, sentPendingIntents, deliveredPendingIntents);
				}

			} catch (Exception e) {
			}

		}
		if (!reminder_type.equalsIgnoreCase("1")) {
			playRingTone();
		}
	} catch (Throwable t) {
		errorCode = 4;
	}
}

/*
 * Update the completed status
 */
private void updateCompleteStatus(Context context) {
	// Marks a one-time reminder with status "9", or moves a repeating reminder's stored date to
	// its next run. It then records today under last_trigger_time_<rowId>; that key is read before
	// it is rewritten at the end, so the order matters.
	SimpleDateFormat l_dtfr1 = new SimpleDateFormat("yyyy/MM/dd", new Locale("en", "US"));
	Calendar l_grecal = new GregorianCalendar();
	Date l_curodate = l_grecal.getTime();

	String l_cursdate = l_dtfr1.format(l_curodate);
	try {
		if (alertDateTime != null && !alertDateTime.equals("")) {
		DatabaseAdapter l_db = new DatabaseAdapter(context);
		l_db.open();

		SimpleDateFormat l_dtformat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", new Locale("en", "US"));
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM", new Locale("en", "US"));
		SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa", new Locale("en", "US"));

		Date l_odate = l_dtformat.parse(alertDateTime);
		Calendar mCalendar = new GregorianCalendar();
		mCalendar.setTime(l_odate);
		if (frequencySelected.equalsIgnoreCase("Once")) {
			l_db.updateReminderStatus(rowId, "9");
		} else {

			String l_lastalert = f_pref.getString("last_trigger_time_" + rowId);
			if (l_lastalert == null)
				l_lastalert = "";
			// Repeating reminders already advanced today are left alone.
			if (!l_cursdate.equals(l_lastalert)) {
				if (frequencySelected.equalsIgnoreCase("Daily")) {
					// Daily: today's date at the alert's time of day, plus one day.
					Calendar l_cal = new GregorianCalendar();
					mCalendar.set(Calendar.YEAR, l_cal.get(Calendar.YEAR));
					mCalendar.set(Calendar.MONTH, l_cal.get(Calendar.MONTH));
					mCalendar.set(Calendar.DATE, l_cal.get(Calendar.DATE));
					mCalendar.add(Calendar.DATE, 1);
				} else if (frequencySelected.equalsIgnoreCase("Weekly")) {

					if (weeklyDays == null)
						weeklyDays = "";
					try {
						int l_curday = l_grecal.get(Calendar.DAY_OF_WEEK); // Sunday=1;Monday=2
						int l_addday = 0;
						// The next listed day is found from today's entry, which
						// verifyValidWeeklyDay has required to be present. With "_2_4_6_", on day
						// 2 the character three past the match gives 4 - 2 = 2 days; on day 6, the
						// last entry, it wraps to the first day, giving 7 - 6 + 2 = 3 days. The
						// days are added to the stored alert date.
						if (weeklyDays.endsWith("_" + l_curday + "_")) {

							int l_chkday = Integer.parseInt(weeklyDays.substring(1, 2));
							l_addday = ((7 - l_curday) + l_chkday);
						} else {

							int l_index = weeklyDays.indexOf("_" + l_curday + "_");
							l_addday = Integer.parseInt(weeklyDays.substring(l_index + 3, l_index + 4)) - l_curday;
						}
						mCalendar.add(Calendar.DATE, l_addday);

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (frequencySelected.equalsIgnoreCase("Monthly")) {
					// An empty creation time leaves the date unchanged, so it is written back as
					// is.
					if (createdDateTime == null || createdDateTime.equals(""))
						;
					else {

						Date l_odate1 = l_dtformat.parse(createdDateTime);

						mCalendar.setTime(l_odate1);
						int new_monthno = l_grecal.get(GregorianCalendar.YEAR) * 12 + l_grecal.get(GregorianCalendar.MONTH);
						int old_monthno = mCalendar.get(GregorianCalendar.YEAR) * 12 + mCalendar.get(GregorianCalendar.MONTH);
						// The next date is rebuilt from the creation time, one month past the
						// current month, counting the years between. For example, created in
						// April (3) and now July (6), 6 - 3 + 1 = 4 months gives August at the
						// original day and time.
						mCalendar.add(Calendar.MONTH, (new_monthno - old_monthno + 1));
					}

				} else if (frequencySelected.equalsIgnoreCase("Yearly")) {
					if (createdDateTime == null || createdDateTime.equals(""))
						;
					else {

						Date l_odate1 = l_dtformat.parse(createdDateTime);

						mCalendar.setTime(l_odate1);
						int new_yr = new GregorianCalendar().get(GregorianCalendar.YEAR);
						int old_yr = mCalendar.get(GregorianCalendar.YEAR);
						// For example, if the reminder was created three years before the current
						// year, the date moves 3 + 1 = 4 years ahead, to next year at the original
						// month, day and time.
						mCalendar.add(Calendar.YEAR, (new_yr - old_yr + 1));
					}

				}
				Date l_newodate = mCalendar.getTime();
				// The new date is stored in three forms: the full parse format, a "dd-MMM" label
				// and an "hh:mm aa" label.
				String l_newsdate = l_dtformat.format(l_newodate);
				String l_strdate = dateFormat.format(l_newodate);
				String l_strtime = timeFormat.format(l_newodate);

				l_db.updateReminderDate(rowId, l_newsdate, l_strdate, l_strtime);
			}
		}
		l_db.close();
		}
	} catch (Throwable l_th) {
	}
	// Written even if the update above failed, so this reminder will not fire again today.
	f_pref.putString("last_trigger_time_" + rowId, l_cursdate);

}

/**
 * Vibrates for 500 ms and plays the default notification sound on a new thread, so the caller does
 * not wait; any failure is ignored.
 */
public void playRingTone() {
	new Thread(new Runnable() {
		@Override
		public void run() {
			try {

				Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(context, ringtone);

				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(500);
				r.play();
			} catch (Exception e) {
			}
		}
	}).start();
}
}
