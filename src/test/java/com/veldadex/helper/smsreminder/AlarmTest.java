/*
 * Exercises reminder alarms end to end. Reminders are stored and scheduled through
 * ReminderManager, and their PendingIntents are fired as the alarm manager would fire them. The
 * tests then check the SMS recorded by Robolectric's SmsManager shadow, the alerts opened, the
 * notification and the reminder's next date in the database. Other tests feed sent and delivered
 * results to SmsSentReceiver and SmsDeliveredReceiver, drive SmsRetryReceiver, and check
 * rescheduling at boot. Each test starts with the database created, a phone with an SMS service
 * and no recorded SMS; background work is awaited with waitFor.
 */
package com.veldadex.helper.smsreminder;

import static com.veldadex.TestSupport.app;
import static com.veldadex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsManager;

import com.veldadex.MyApplication;
import com.veldadex.TestSupport;
import com.veldadex.database.DatabaseAdapter;
import com.veldadex.utility.AppSharedPreference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * Thirty seconds, the longest wait for background reminder work.
	 */
	private static final long ALARM_WAIT = 30000;

	@Before
	public void createDatabase() {
		// Creates the database up front so that no two background threads create it at once.
		new DatabaseAdapter(app()).open().close();
		// Static fields keep their values between tests in the same process, so this one is reset
		// each time.
		MyApplication.POLITE_SMS_SENT_COMPLETED_PROCESS = 0;
		TestSupport.phoneWithSms();
		sms().clearLastSentMultipartTextMessageParams();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	/** Stores a reminder and sets its alarm, as ReminderSetActivity does. */
	private long reminder(String toList, String title, String body, Calendar when, String type, String tab) {
		long id = TestSupport.storeReminder(toList, title, body, when, type, tab);
		// Sets the alarm with action "create", as a newly saved reminder gets.
		new ReminderManager(app()).setReminder(id, toList, body, "true", when, "create", type);
		return id;
	}

	/** Fires the reminder's alarm as the phone does: its PendingIntent is sent. */
	private void fire(long id) throws Exception {
		// Sends only the alarms whose saved intent has this _id; the others stay scheduled.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("_id", 0) == id)
				alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Cursor row(long id) {
		return new DatabaseAdapter(app()).open().fetchReminder(id);
	}

	private String column(long id, String name) {
		Cursor c = row(id);
		return c.getString(c.getColumnIndex(name));
	}

	private List<Intent> startedActivities(Class<? extends Activity> type) {
		List<Intent> found = new ArrayList<Intent>();
		Intent intent;
		// Drains every started activity and keeps those of the given class, so each call sees only
		// activities started since the previous call.
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null)
			if (intent.getComponent().getClassName().equals(type.getName()))
				found.add(intent);
		return found;
	}

	private void sendWithResult(Intent intent, int resultCode) {
		// An ordered broadcast carries an initial result code, which a receiver reads as the
		// outcome of the send or the delivery.
		app().sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Calendar inMinutes(int minutes) {
		Calendar when = Calendar.getInstance();
		when.add(Calendar.MINUTE, minutes);
		return when;
	}

	@Test
	public void smsReminderOnTimeSendsTheSmsAndMovesTheReminderOn() throws Exception {
		MyApplication.USER_PAYMENT_STATUS = 1;
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Day of week runs from 1 (Sunday) to 7 (Saturday); the day after 7 wraps to 1.
		int nextDay = today == 7 ? 1 : today + 1;
		Calendar now = inMinutes(0);
		long once = reminder("Asha <+919876543210>", "", "Pay rent", now, "Once", "1");
		long daily = reminder("9123456780", "", "Take pills", now, "Daily", "2");
		// Weekly days are written like _3_4_, lowest first; on a Saturday (7) the next day is 1,
		// giving _1_7_.
		String days = "_" + Math.min(today, nextDay) + "_" + Math.max(today, nextDay) + "_";
		long weekly = reminder("9234567801", days, "Gym", now, "Weekly", "1");
		fire(once);
		// Polls until the once reminder's status column reads "9" after its alarm.
		waitFor("the once reminder to complete", ALARM_WAIT, () -> "9".equals(column(once, "status")));
		ShadowSmsManager.TextMultipartParams sent = sms().getLastSentMultipartTextMessageParams();
		// The SMS goes to the number inside the angle brackets, with its leading +91 turned into
		// 0.
		assertEquals("09876543210", sent.getDestinationAddress());
		// The body is the message followed by " \r\nSent using: " and further text.
		assertTrue(String.join("", sent.getParts()).startsWith("Pay rent \r\nSent using: "));
		// start_sms is the status saved when the send begins; a sent result later replaces it, as
		// the next test shows.
		assertEquals("start_sms", new AppSharedPreference(app()).getString("share_sent_status_" + once));
		assertEquals(ReminderService.class.getName(), lastStartedService().getComponent().getClassName());

		fire(daily);
		fire(weekly);
		Calendar tomorrow = (Calendar) now.clone();
		tomorrow.add(Calendar.DATE, 1);
		waitFor("the daily reminder to move on", ALARM_WAIT,
				() -> column(daily, "reminder_date_time").equals(TestSupport.dateTime(tomorrow)));
		Calendar nextWeekly = (Calendar) now.clone();
		// Days to the next weekly day: nextDay > today gives 1, and on a Saturday 7 - 7 + 1 also
		// gives 1.
		nextWeekly.add(Calendar.DATE, nextDay > today ? 1 : 7 - today + nextDay);
		waitFor("the weekly reminder to move on", ALARM_WAIT,
				() -> column(weekly, "reminder_date_time").equals(TestSupport.dateTime(nextWeekly)));

		sms().clearLastSentMultipartTextMessageParams();
		fire(daily);
		// Waits 23 seconds, then checks that firing the daily alarm again sent no SMS.
		Thread.sleep(23000);
		assertNull(sms().getLastSentMultipartTextMessageParams());
	}

	private Intent lastStartedService() {
		// Drains the started services and returns the last one, or null when none was started.
		Intent last = null, intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null)
			last = intent;
		return last;
	}

	@Test
	public void justMeOrLateReminderOpensTheAlertAndNotifiesInsteadOfSending() throws Exception {
		// Tab "0" with recipient Me is a just-me reminder; the other one is 30 minutes late.
		long justMe = reminder("Me", "", "Call mum", inMinutes(0), "Once", "0");
		long late = reminder("9123456780", "", "Pay rent", inMinutes(-30), "Once", "1");
		fire(justMe);
		fire(late);
		waitFor("both alerts", ALARM_WAIT, () -> "9".equals(column(justMe, "status")) && "9".equals(column(late, "status")));
		assertNull(sms().getLastSentMultipartTextMessageParams());
		List<Intent> alerts = startedActivities(RemindersAlert.class);
		boolean sawJustMe = false, sawLate = false;
		for (Intent alert : alerts) {
			// The just-me alert carries the message, reminder type "0" and error code 0.
			if (alert.getLongExtra("e_row_id", 0) == justMe) {
				sawJustMe = true;
				assertEquals("Call mum", alert.getStringExtra("e_to_message"));
				assertEquals("0", alert.getStringExtra("reminder_type"));
				assertEquals(0, alert.getIntExtra("e_error_code", -1));
			}
			if (alert.getLongExtra("e_row_id", 0) == late) {
				sawLate = true;
				// The late one carries error code 1, which RemindersAlert shows as late.
				assertEquals(1, alert.getIntExtra("e_error_code", -1));
			}
		}
		assertTrue(sawJustMe && sawLate);
		// Notification 1012, the id that RemindersAlert.closeAlert cancels, is posted too.
		assertNotNull(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1012));
	}

	private Intent sentResult(long id) {
		// A sent-result intent for SmsSentReceiver, carrying the extras it needs to send again or
		// to open the alert.
		return new Intent(app(), SmsSentReceiver.class).putExtra("e_row_id", id).putExtra("e_to_phones", "09123456780")
				.putExtra("e_to_message", "Pay rent").putExtra("e_frequency_selected", "Once")
				.putExtra("e_display_contacts", "9123456780").putExtra("e_receive_time", "10:30 AM")
				.putExtra("reminder_type", "1").putExtra("userTrackInfo", "tester");
	}

	private void markSending(long id) {
		// Saves start_sms as the status before a result arrives, as a started send does.
		app().getSharedPreferences("SmartSilent", Context.MODE_PRIVATE).edit().putString("share_sent_status_" + id, "start_sms").commit();
	}

	@Test
	public void sentResultRecordsAndAlertsOrRetriesUpToThreeTimes() {
		long ok = TestSupport.storeReminder("9123456780", "", "Pay rent", inMinutes(0), "Once", "1");
		markSending(ok);
		sendWithResult(sentResult(ok), Activity.RESULT_OK);
		// A RESULT_OK result is counted as sent, opens the alert for that row and turns the status
		// into ok.
		assertEquals(1, new DatabaseAdapter(app()).open().getReminderSentCount());
		assertEquals(ok, startedActivities(RemindersAlert.class).get(0).getLongExtra("e_row_id", 0));
		waitFor("status ok", 5000, () -> "ok".equals(new AppSharedPreference(app()).getString("share_sent_status_" + ok)));

		// This test stores no reminder for row 42; the failure handling works from the intent
		// extras.
		long failing = 42L;
		markSending(failing);
		for (int attempt = 1; attempt <= 3; attempt++) {
			long before = System.currentTimeMillis();
			sendWithResult(sentResult(failing), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
			ShadowAlarmManager.ScheduledAlarm retry = alarms().getNextScheduledAlarm();
			assertEquals(SmsRetryReceiver.class.getName(), shadowOf(retry.operation).getSavedIntent().getComponent().getClassName());
			assertEquals("1", shadowOf(retry.operation).getSavedIntent().getStringExtra("reminder_type"));
			// Each retry is set about a minute ahead: its trigger minute must be within one of the
			// send minute plus one.
			assertEquals(before / 60000 + 1, retry.getTriggerAtMs() / 60000, 1);
			// Failures within the three retries open no alert.
			assertTrue(startedActivities(RemindersAlert.class).isEmpty());
		}
		// The fourth failure stops retrying and opens the alert with error code 4, status notok
		// and error name generic_failure.
		sendWithResult(sentResult(failing), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		Intent alert = startedActivities(RemindersAlert.class).get(0);
		assertEquals(4, alert.getIntExtra("e_error_code", 0));
		waitFor("status notok", 5000, () -> "notok".equals(new AppSharedPreference(app()).getString("share_sent_status_" + failing))
				&& "generic_failure".equals(new AppSharedPreference(app()).getString("sms_sent_error_" + failing)));
	}

	private ShadowSmsManager.TextMultipartParams retry(long id) {
		Intent retry = sentResult(id);
		// Sends the same extras to SmsRetryReceiver, which sends the SMS again at once.
		retry.setComponent(new android.content.ComponentName(app(), SmsRetryReceiver.class));
		app().sendBroadcast(retry);
		shadowOf(Looper.getMainLooper()).idle();
		return sms().getLastSentMultipartTextMessageParams();
	}

	@Test
	public void retrySendsTheSmsAgainAndItsResultComesBackForItsOwnReminder() {
		ShadowSmsManager.TextMultipartParams sent = retry(77L);
		assertEquals("09123456780", sent.getDestinationAddress());
		assertTrue(sent.getParts().get(0).startsWith("Pay rent"));
		waitFor("status start_sms", 5000, () -> "start_sms".equals(new AppSharedPreference(app()).getString("share_sent_status_77")));

		// The sent intent of a retried SMS carries that retry's own row id, 78, and type, so its
		// result is matched to the right reminder.
		Intent result = shadowOf(retry(78L).getSentIntents().get(0)).getSavedIntent();
		assertEquals(78L, result.getLongExtra("e_row_id", 0));
		assertEquals("1", result.getStringExtra("reminder_type"));
	}

	@Test
	public void monthlyAndYearlyRemindersMoveOnToTheirNextDateInALaterYear() throws Exception {
		Calendar now = inMinutes(0), created = inMinutes(0);
		// The monthly reminder was created 13 months ago, so its next date is creation plus 14
		// months, one month from now.
		created.add(Calendar.MONTH, -13);
		DatabaseAdapter db = new DatabaseAdapter(app()).open();
		long monthly = db.createReminder("Me", "", "Pay the bill", TestSupport.dateTime(now), "17-Dec", "10:00 AM", "true",
				TestSupport.dateTime(created), "Monthly", "1", "1", "123", "false", "0");
		db.close();
		new ReminderManager(app()).setReminder(monthly, "Me", "Pay the bill", "true", now, "create", "Monthly");
		// The yearly one last alerted on this month and day a year ago.
		long yearly = reminder("Me", "", "Anniversary", now, "Yearly", "0");
		// Stored as MM/dd, such as 12/18; after the alarm the date must move a full year ahead.
		app().getSharedPreferences("SmartSilent", Context.MODE_PRIVATE).edit()
				.putString("last_trigger_time_" + yearly, new SimpleDateFormat("MM/dd", Locale.US).format(now.getTime())).commit();
		fire(monthly);
		fire(yearly);
		Calendar nextMonth = (Calendar) created.clone();
		nextMonth.add(Calendar.MONTH, 14);
		waitFor("the monthly reminder to move on", ALARM_WAIT,
				() -> column(monthly, "reminder_date_time").equals(TestSupport.dateTime(nextMonth)));
		// The expected yearly date is exactly one year from now, at the same time.
		Calendar nextYear = (Calendar) now.clone();
		nextYear.add(Calendar.YEAR, 1);
		waitFor("the yearly reminder to move on", ALARM_WAIT,
				() -> column(yearly, "reminder_date_time").equals(TestSupport.dateTime(nextYear)));
	}

	@Test
	public void deliveredEventIsSentForDeliveredAndNotDelivered() {
		Intent delivered = new Intent(app(), SmsDeliveredReceiver.class).putExtra("userTrackInfo", "tester");
		// Both the OK and the canceled result log a reply_sms event for the userTrackInfo value:
		// one delivered, one not delivered.
		sendWithResult(delivered, Activity.RESULT_OK);
		sendWithResult(delivered, Activity.RESULT_CANCELED);
		String log = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
			log += item.msg + "\n";
		assertTrue(log.contains("action=reply_sms delivered for tester"));
		assertTrue(log.contains("action=reply_sms not delivered for tester"));
	}

	@Test
	public void bootReschedulesAnAlarmForEveryStoredReminder() {
		long first = TestSupport.storeReminder("9123456780", "", "Pay rent", inMinutes(60), "Once", "1");
		long second = TestSupport.storeReminder("Me", "", "Call mum", inMinutes(90), "Daily", "0");
		// At boot each stored reminder gets an alarm, even though neither was set through
		// ReminderManager here; the two alarms carry both ids.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<Long> ids = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
			ids.add(shadowOf(alarm.operation).getSavedIntent().getLongExtra("_id", 0));
		assertEquals(2, ids.size());
		assertTrue(ids.contains(first) && ids.contains(second));
	}
}
