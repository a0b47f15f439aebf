/*
 * Shows the alert for one reminder from its intent extras and, for a reminder that goes to other
 * people, what became of its SMS. onCreate copies every extra into the fields, and sendNow later
 * passes those same values to Constants.sendSmsText to send the SMS again. closeAlert removes this
 * reminder from the MyAlertList preferences, cancels notification 1012, calls the two rate-app
 * methods and finishes. A broadcast with action close_1012 also finishes the screen; its receiver
 * is registered in onCreate and unregistered in onDestroy.
 */
package com.veldadex.helper.smsreminder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldadex.R;
import com.veldadex.utility.AlertMngr;
import com.veldadex.utility.AppSharedPreference;
import com.veldadex.utility.Constants;

/**
 * The alert screen of a reminder: its message, recipients and time, and for an SMS reminder what
 * became of the SMS, with a Send button where it was not sent.
 */
public class RemindersAlert extends Activity {
	/**
	 * Row id of the reminder, or 0 when the intent has no e_row_id extra; it keys the status
	 * preferences and the MyAlertList entries.
	 */
	private long rowId;
	/**
	 * 0 means no error, 1 is shown as a late reminder, and any other non-zero value counts as not
	 * sent.
	 */
	private int errorCode;
	private String toPhones, toMessage, frequencySelected, displayContacts, alertDateTime, receiveTime, reminder_type;
	private Constants constants;

	/**
	 * Closes this screen when a close_1012 broadcast arrives, while the screen is between onCreate
	 * and onDestroy.
	 */
	private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminders_alert);
		constants = new Constants(this);
		Intent l_int = getIntent();
		rowId = l_int.getLongExtra("e_row_id", 0);
		toPhones = l_int.getStringExtra("e_to_phones");
		toMessage = l_int.getStringExtra("e_to_message");
		frequencySelected = l_int.getStringExtra("e_frequency_selected");
		displayContacts = l_int.getStringExtra("e_display_contacts");
		alertDateTime = l_int.getStringExtra("e_alert_date_time");
		receiveTime = l_int.getStringExtra("e_receive_time");
		errorCode = l_int.getIntExtra("e_error_code", 0);
		reminder_type = l_int.getStringExtra("reminder_type");

		// Type "0" is a reminder for the user alone: the recipient line shows the "me" string and
		// no SMS status is shown. A null type does not count as just me.
		boolean l_justme = "0".equals(reminder_type);
		((TextView) findViewById(R.id.alert_message)).setText(toMessage);
		((TextView) findViewById(R.id.alert_contacts)).setText(l_justme ? getString(R.string.me) : displayContacts);
		((TextView) findViewById(R.id.alert_time)).setText(receiveTime);

		if (!l_justme) {
			AppSharedPreference l_pref = new AppSharedPreference(this);
			// share_sent_status_<rowId> holds what became of the SMS; a missing key reads as "".
			String l_status = l_pref.getString("share_sent_status_" + rowId, "");
			TextView l_status_view = (TextView) findViewById(R.id.alert_status);
			l_status_view.setVisibility(View.VISIBLE);
			// errorCode 0 with status "ok" or "" counts as sent; errorCode 0 with "notok", or any
			// non-zero code, counts as not sent.
			boolean l_sent = errorCode == 0 && !"notok".equals(l_status);
			// Code 1 is tested first, so a late reminder shows the late text rather than the
			// not-sent text, even though l_sent is false for it.
			if (errorCode == 1)
				l_status_view.setText(R.string.alert_late);
			else if (l_sent)
				l_status_view.setText(R.string.alert_sent);
			else
				l_status_view.setText(getString(R.string.alert_not_sent, l_pref.getString("sms_sent_error_" + rowId, "")));
			// The Send button shows whenever the SMS was not sent, late reminders included.
			if (!l_sent)
				findViewById(R.id.alert_send).setVisibility(View.VISIBLE);
		}
		// Each onCreate registers the receiver once, and onDestroy unregisters it.
		registerReceiver(closeReceiver, new IntentFilter("close_1012"));
	}

	/**
	 * Send button handler: sends the SMS again with the values the intent carried plus the current
	 * user tracking details, then hides the button.
	 */
	public void sendNow(View v) {
		constants.sendSmsText(this, toPhones, rowId, toMessage, frequencySelected, displayContacts, alertDateTime,
				receiveTime, errorCode, reminder_type, constants.userTrackDetails());
		v.setVisibility(View.GONE);
	}

	public void closeAlert(View v) {
		SharedPreferences l_sp_alert = getSharedPreferences("MyAlertList", Context.MODE_PRIVATE);
		SharedPreferences.Editor l_sp_edit = l_sp_alert.edit();
		// The list holds row ids between commas, such as ",5,12,". Replacing ",12," with "," gives
		// ",5,". With no stored list the default "," contains no id, so nothing changes.
		l_sp_edit.putString("my_alert_list", l_sp_alert.getString("my_alert_list", ",").replace("," + rowId + ",", ","));
		// Removes the stored alert fields for this row, each saved under one of these prefixes
		// followed by the row id.
		for (String l_key : new String[] { "a_row_id_", "a_to_phones_", "a_to_message_", "a_frequency_selected_",
				"a_display_contacts_", "a_alert_date_time_", "a_receive_time_", "a_error_code_" })
			l_sp_edit.remove(l_key + rowId);
		// commit writes synchronously, so the preferences are updated before the screen finishes.
		l_sp_edit.commit();
		// Cancels the alert notification with id 1012, the same number the close broadcast action
		// carries.
		new AlertMngr().cancelAlertNotification(this, 1012);
		constants.calculateRateMyAppOrPromotionApp();
		constants.displayRateMyAppOrPromotionApp();
		finish();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate, so the receiver does not outlive the
		// activity.
		unregisterReceiver(closeReceiver);
		super.onDestroy();
	}
}
