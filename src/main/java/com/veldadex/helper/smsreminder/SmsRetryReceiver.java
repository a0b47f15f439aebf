/*
 * Re-sends a reply SMS when a retry broadcast arrives. onReceive copies the recipients, message,
 * row id, frequency, contacts, alert and receive times, reminder type and error code from the
 * intent's extras into fields, then passes them all to sendSmsText on a new Constants. An
 * analytics event is sent before each retry, and any Throwable is reported as a non-fatal
 * exception.
 */
package com.veldadex.helper.smsreminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldadex.MyApplication;
import com.veldadex.anal.AnalyticsExceptionParser;
import com.veldadex.anal.EasyTracker;
import com.veldadex.utility.Constants;

public class SmsRetryReceiver extends BroadcastReceiver {
	EasyTracker easyTracker;
	Constants constants;
	/**
	 * These fields are overwritten on every onReceive and hold only the latest broadcast's values.
	 */
	int errorCode;
	String userTrackInfo = "",toPhones,toMessage,frequencySelected,displayContacts,alertDateTime,receiveTime,reminder_type;
	long rowId;

	@Override
	public void onReceive(Context context, Intent intent) {		
		try {
			constants = new Constants(context);
			easyTracker = EasyTracker.getInstance(context);
			userTrackInfo = intent.getStringExtra("userTrackInfo");
			
			// Missing extras default to 0 for the row id and error code and to null for the
			// strings.
			rowId= intent.getLongExtra("e_row_id",0);
			toPhones = intent.getStringExtra("e_to_phones");
			toMessage = intent.getStringExtra("e_to_message");
			frequencySelected = intent.getStringExtra("e_frequency_selected");
			displayContacts = intent.getStringExtra("e_display_contacts");
			alertDateTime = intent.getStringExtra("e_alert_date_time");
			receiveTime = intent.getStringExtra("e_receive_time");
			reminder_type = intent.getStringExtra("reminder_type");
			errorCode = intent.getIntExtra("e_error_code", 0);
		
			// Only recipients and message are required; if either is missing, the broadcast is
			// ignored and no event is sent.
			if(toPhones != null && toMessage != null){
				easyTracker.send("app_action", "reply_sms_error retry for " + userTrackInfo, null,null);
				constants.sendSmsText(context,toPhones,rowId, toMessage,frequencySelected,displayContacts,alertDateTime, receiveTime, errorCode, reminder_type, userTrackInfo);				
			}		
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
}
