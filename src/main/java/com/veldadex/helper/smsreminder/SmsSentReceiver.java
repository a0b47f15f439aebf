/*
 * Handles the sent-status broadcast for a reminder SMS, but only while the preference
 * "share_sent_status_<rowId>" still reads "start_sms". On success it marks the row through
 * SentSmsTracker and finalizes at once. On failure it schedules SmsRetryReceiver a minute later,
 * up to three times, counted by a static counter in MyApplication that is mirrored to preferences.
 * The fourth failure resets the counter and finalizes. startRemindersAlert reads the fields that
 * onReceive fills from the intent extras, so it must run after they are read; it stores the
 * outcome, records the row in the "MyAlertList" preferences and opens RemindersAlert.
 */
package com.veldadex.helper.smsreminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.SmsManager;

import com.veldadex.MyApplication;
import com.veldadex.anal.AnalyticsExceptionParser;
import com.veldadex.anal.EasyTracker;
import com.veldadex.utility.AppSharedPreference;

import java.util.Calendar;

public class SmsSentReceiver extends BroadcastReceiver {
	private AppSharedPreference f_pref = null;
	private long rowId = 0, event_value = 0;
	private String toPhones = "", toMessage = "";

	private String frequencySelected = "Once", displayContacts = "", alertDateTime = "", receiveTime = "";
	private int errorCode = 0;
	String reminder_type = "";
	EasyTracker easyTracker = null;
	String userTrackInfo = "";

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			f_pref = new AppSharedPreference(context);
			easyTracker = EasyTracker.getInstance(context);

			rowId = intent.getLongExtra("e_row_id", 0);


			String shareSentStatus = f_pref.getString("share_sent_status_" + rowId);

			if (shareSentStatus != null) {

				if (shareSentStatus.equals("start_sms")) {

					// Any result code other than RESULT_OK leaves errorCode at 4 and keeps the
					// generic label, e.g. an unlisted code 5 gives "other_error_5".
					errorCode = 4;
					String smsStatus = "notok", logError = "other_error_" + getResultCode();
					switch (getResultCode()) {
						case Activity.RESULT_OK:
							errorCode = 0;
							smsStatus = "ok";
							logError = "no_error";
							//We care only for successful messages

							SentSmsTracker l_sms_sent_tracker = new SentSmsTracker(context);
							l_sms_sent_tracker.updateSentSms(rowId);

							break;
						case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
							logError = "generic_failure";
							break;
						case SmsManager.RESULT_ERROR_NO_SERVICE:
							logError = "no_service";
							break;
						case SmsManager.RESULT_ERROR_NULL_PDU:
							logError = "null_pdu";
							break;
						case SmsManager.RESULT_ERROR_RADIO_OFF:
							logError = "radio_off";
							break;
					}


					try {
						// If the extra is missing, the null string throws inside this try and
						// event_value keeps its prior value (0 when never set); "Weekly", for
						// example, maps to 3.
						this.frequencySelected = intent.getStringExtra("e_frequency_selected");
						// Map the frequency to the tracked event value
						if (this.frequencySelected.equalsIgnoreCase("Once")) {
							event_value = 1l;
						} else if (this.frequencySelected.equalsIgnoreCase("Daily")) {
							event_value = 2l;
						} else if (this.frequencySelected.equalsIgnoreCase("Weekly")) {
							event_value = 3l;
						} else if (this.frequencySelected.equalsIgnoreCase("Monthly")) {
							event_value = 4l;
						} else if (this.frequencySelected.equalsIgnoreCase("Yearly")) {
							event_value = 5l;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					toPhones = intent.getStringExtra("e_to_phones");
					toMessage = intent.getStringExtra("e_to_message");
					frequencySelected = intent.getStringExtra("e_frequency_selected");
					displayContacts = intent.getStringExtra("e_display_contacts");
					alertDateTime = intent.getStringExtra("e_alert_date_time");
					receiveTime = intent.getStringExtra("e_receive_time");
					reminder_type = intent.getStringExtra("reminder_type");
					userTrackInfo = intent.getStringExtra("userTrackInfo");


					// A non-zero errorCode means the send failed.
					if (errorCode > 0) {

						try {
							easyTracker.send("app_action", "reply_sms_error For " + userTrackInfo, "" + logError, null);

							// The counter is static and shared by every row, not kept per row.
							// Retries fire while it is 1, 2 or 3 after the increment, and the
							// fourth failure takes the else branch.
							MyApplication.POLITE_SMS_SENT_COMPLETED_PROCESS++;
							if (MyApplication.POLITE_SMS_SENT_COMPLETED_PROCESS <= 3) {
								f_pref.strictPutInt("POLITE_SMS_SENT_COMPLETED_PROCESS", MyApplication.POLITE_SMS_SENT_COMPLETED_PROCESS);
								Calendar mycal = Calendar.getInstance();
								mycal.add(Calendar.MINUTE, 1);

								Intent in = new Intent(context, SmsRetryReceiver.class);
								in.putExtra("userTrackInfo", userTrackInfo);
								in.putExtra("e_row_id", rowId);
								in.putExtra("e_to_phones", toPhones);
								in.putExtra("e_to_message", toMessage);
								in.putExtra("e_frequency_selected", frequencySelected);
								in.putExtra("e_display_contacts", displayContacts);
								in.putExtra("e_alert_date_time", alertDateTime);
								in.putExtra("e_receive_time", receiveTime);
								in.putExtra("e_error_code", errorCode);
								in.putExtra("reminder_type", reminder_type);
								// The request code 333 is fixed and FLAG_UPDATE_CURRENT is set, so
								// a later failure replaces the extras of any retry still pending.
								PendingIntent pis = PendingIntent.getBroadcast(context, 333, in, PendingIntent.FLAG_UPDATE_CURRENT);
								AlarmManager alarmManager = (AlarmManager) context
										.getSystemService(Context.ALARM_SERVICE);
								// From KitKat on, set() may be batched, so setExact keeps the
								// retry at one minute.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									alarmManager.setExact(AlarmManager.RTC_WAKEUP, mycal.getTimeInMillis(), pis);
								} else {
									alarmManager.set(AlarmManager.RTC_WAKEUP, mycal.getTimeInMillis(), pis);

								}

							} else {
								MyApplication.POLITE_SMS_SENT_COMPLETED_PROCESS = 0;
								f_pref.strictPutInt("POLITE_SMS_SENT_COMPLETED_PROCESS", 0);

								// Retries are used up, so the failure is stored and shown as
								// final.
								startRemindersAlert(context, smsStatus, logError);
							}

						} catch (Exception e1) {
							e1.printStackTrace();
						}
						// Set after every failed send, whether a retry was scheduled or not.
						f_pref.putBoolean("sms_first_try_" + rowId, true);
					} else {

						easyTracker.send("app_action", "reply_sms_success For " + userTrackInfo, "" + toPhones, null);
						MyApplication.POLITE_SMS_SENT_COMPLETED_PROCESS = 0;
						f_pref.strictPutInt("POLITE_SMS_SENT_COMPLETED_PROCESS", 0);
						startRemindersAlert(context, smsStatus, logError);
					}

				}
			}
		} catch (Throwable t) {

			// Any throwable from the whole handler is reported to analytics, using the application
			// context.
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}

	}


	/**
	 * Reports the frequency value, writes the final status and error for the row, and then
	 * persists and shows the reminder only for a positive row id and a message that is neither
	 * empty nor the text "null".
	 */
	public void startRemindersAlert(Context context, String smsStatus, String logError) {
		try {
			EasyTracker easyTracker = EasyTracker.getInstance(context);
			easyTracker.send("Reminders_sent", "Reminders_sent", "" + rowId, event_value);
		} catch (Exception e) {
			e.printStackTrace();
		}

		f_pref.putString("share_sent_status_" + rowId, smsStatus);
		f_pref.putString("sms_sent_error_" + rowId, logError);

		if (rowId > 0 && !toMessage.equals("") && !toMessage.equalsIgnoreCase("null")) {
			// get the name of the shared preferenes file and store our list
			// of active alerts

			SharedPreferences l_sp_alert = MyApplication.getMyContext().getSharedPreferences("MyAlertList", Context.MODE_PRIVATE);
			SharedPreferences.Editor l_sp_edit = l_sp_alert.edit();

			// store the "raw_alert_id" as a string in the list of "my_alert_list"
			String myAlertList = l_sp_alert.getString("my_alert_list", ",");
			// The list is comma-delimited with a leading comma, e.g. ",5,". Searching for ",7,"
			// cannot match 17, and adding row 7 gives ",5,7,", so a row is never listed twice.
			if (myAlertList.indexOf("," + rowId + ",") == -1) {
				myAlertList += rowId + ",";
				l_sp_edit.putString("my_alert_list", "" + myAlertList);
			}

			// Store the list of details and unique identifier
			l_sp_edit.putString("a_row_id_" + rowId, "" + rowId);
			l_sp_edit.putString("a_to_phones_" + rowId, toPhones);
			l_sp_edit.putString("a_to_message_" + rowId, toMessage);
			l_sp_edit.putString("a_frequency_selected_" + rowId, frequencySelected);
			l_sp_edit.putString("a_display_contacts_" + rowId, displayContacts);
			l_sp_edit.putString("a_alert_date_time_" + rowId, alertDateTime);
			l_sp_edit.putString("a_receive_time_" + rowId, receiveTime);
			l_sp_edit.putString("a_error_code_" + rowId, "" + errorCode);
			// commit() writes synchronously, so the details are stored before RemindersAlert
			// starts.
			l_sp_edit.commit();

			// Call the activity to show the alert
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

			// NEW_TASK is needed because a receiver's context is not an activity.
			l_int.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			l_int.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(l_int);
		}

	}
}
