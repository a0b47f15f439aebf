/*
 * Tests of the alert that opens when a reminder fires. It is started with the extras an alarm
 * passes: row id, numbers, message, repeat, display contacts, time, error code and reminder_type.
 * Type 0 shows "Me" and hides the status line. The other types show an SMS status built from the
 * SmartSilent preferences for that row id and from the error code, and offer a Send button that
 * sends the message again. Closing removes the alert's entries from the MyAlertList preferences
 * and can start the rate popup, and a notification-delete broadcast closes an open alert.
 */
package com.veldadex.helper.smsreminder;

import static com.veldadex.TestSupport.app;
import static com.veldadex.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.veldadex.R;
import com.veldadex.TestSupport;
import com.veldadex.utility.NotificationDeleteReceiver;
import com.veldadex.utility.RateMyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemindersAlertTest {

	/**
	 * The numbers go into e_to_phones and the readable names into e_display_contacts. Only the row
	 * id, the reminder type and the error code vary between tests.
	 */
	private Intent alert(long id, String type, int errorCode) {
		return new Intent(app(), RemindersAlert.class).putExtra("e_row_id", id).putExtra("e_to_phones", "09123456780")
				.putExtra("e_to_message", "Pay rent").putExtra("e_frequency_selected", "Once")
				.putExtra("e_display_contacts", "Asha (+919123456780)").putExtra("e_receive_time", "10:30 AM")
				.putExtra("e_error_code", errorCode).putExtra("reminder_type", type);
	}

	private RemindersAlert open(Intent intent) {
		return Robolectric.buildActivity(RemindersAlert.class, intent).setup().get();
	}

	private String text(RemindersAlert activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void justMeAlertShowsItsMessageAndTime() {
		// Type 0 shows "Me" even though display contacts are passed, and hides the status line.
		RemindersAlert activity = open(alert(5, "0", 0));
		assertEquals("Pay rent", text(activity, R.id.alert_message));
		assertEquals("10:30 AM", text(activity, R.id.alert_time));
		assertEquals("Me", text(activity, R.id.alert_contacts));
		assertEquals(View.GONE, activity.findViewById(R.id.alert_status).getVisibility());
	}

	@Test
	public void smsAlertTellsWhatBecameOfTheSmsAndSendsItAgain() {
		SharedPreferences prefs = app().getSharedPreferences("SmartSilent", Context.MODE_PRIVATE);
		// The send status and error are stored per row id as share_sent_status_<id> and
		// sms_sent_error_<id>.
		prefs.edit().putString("share_sent_status_6", "ok").putString("share_sent_status_7", "notok")
				.putString("sms_sent_error_7", "generic_failure").commit();
		RemindersAlert sent = open(alert(6, "1", 0));
		assertEquals("SMS sent.", text(sent, R.id.alert_status));
		assertEquals(View.GONE, sent.findViewById(R.id.alert_send).getVisibility());
		// Row 8 has no stored status and error code 1, which gives the late-alarm message.
		assertEquals("SMS not sent: the alarm came late.", text(open(alert(8, "2", 1)), R.id.alert_status));

		TestSupport.phoneWithSms();
		// The last sent message is cleared so that the check below sees only the message sent by
		// pressing Send.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		RemindersAlert failed = open(alert(7, "1", 4));
		assertEquals("Asha (+919123456780)", text(failed, R.id.alert_contacts));
		assertEquals("SMS not sent: generic_failure", text(failed, R.id.alert_status));
		click(failed, "Send");
		// The SMS is sent again to e_to_phones exactly as passed, not to the displayed contacts.
		assertEquals("09123456780", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
	}

	@Test
	public void closeForgetsTheAlertAndOffersTheRatePopupOnItsVisit() {
		SharedPreferences alerts = app().getSharedPreferences("MyAlertList", Context.MODE_PRIVATE);
		// The alert list holds ids between commas. Closing alert 5 must leave ",9," and remove
		// only the message stored for 5.
		alerts.edit().putString("my_alert_list", ",5,9,").putString("a_to_message_5", "Pay rent").putString("a_to_message_9", "Gym").commit();
		// Visit 5 is one of the visits on which closing offers the rate popup.
		app().getSharedPreferences("SmartSilent", Context.MODE_PRIVATE).edit().putInt("s_visit_count", 5).commit();
		RemindersAlert activity = open(alert(5, "0", 0));
		click(activity, "Close");
		assertTrue(activity.isFinishing());
		assertEquals(",9,", alerts.getString("my_alert_list", null));
		assertNull(alerts.getString("a_to_message_5", null));
		assertEquals("Gym", alerts.getString("a_to_message_9", null));
		assertEquals(RateMyApp.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void swipingTheNotificationAwayClosesTheAlert() {
		// Notification ids are joined with "sep". Removing 1012 must leave "sep77sep".
		app().getSharedPreferences("SmartSilent", Context.MODE_PRIVATE).edit().putString("alert_notification_list", "sep1012sep77sep").commit();
		RemindersAlert activity = open(alert(5, "0", 0));
		app().sendBroadcast(new Intent(app(), NotificationDeleteReceiver.class).putExtra("alert_notify_id", "1012"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		TestSupport.waitFor("the list without 1012", 5000, () -> "sep77sep".equals(
				app().getSharedPreferences("SmartSilent", Context.MODE_PRIVATE).getString("alert_notification_list", null)));
		// An alert opened after the broadcast stays open.
		assertFalse(open(alert(6, "0", 0)).isFinishing());
	}
}
