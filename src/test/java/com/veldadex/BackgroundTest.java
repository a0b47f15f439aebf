/*
 * Drives the app's background parts under Robolectric against a local RemindersServer. These are
 * the server update service, the connectivity and package-added receivers, broadcasts from related
 * apps, and the system-change receiver that sends a reminder's SMS or opens its alert. Each test
 * starts its own server and first empties the queue of started services. State is set through the
 * SmartSilent preferences, the reminders database and static fields of MyApplication.
 */
package com.veldadex;

import static com.veldadex.TestSupport.app;
import static com.veldadex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;

import com.veldadex.database.DatabaseAdapter;
import com.veldadex.helper.smsreminder.RemindersAlert;
import com.veldadex.utility.AppInstallReceiver;
import com.veldadex.utility.AppSharedPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import reminders.RemindersServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private RemindersServer server;

	@Before
	public void startServer() throws Exception {
		server = TestSupport.startServer();
		// Drains the services started while the app started up, so serverUpdateStarted sees only
		// services the test itself causes.
		while (shadowOf(app()).getNextStartedService() != null)
			;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void goOffline() {
		// With no active network info, NetworkAvailability.checkStatus returns false.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private boolean serverUpdateStarted() {
		Intent intent = shadowOf(app()).getNextStartedService();
		// Takes the next started service from the queue, so each call uses up one entry; it is
		// true only when that service is ServerUpdateService.
		return intent != null && intent.getComponent().getClassName().equals(ServerUpdateService.class.getName());
	}

	/**
	 * Takes key, value pairs such as ("rem_sync_pending", true, "installed_apps", "~x"). Boolean
	 * values are stored as booleans and every other value is cast to String.
	 */
	private void prefs(Object... pairs) {
		android.content.SharedPreferences.Editor editor = app().getSharedPreferences("SmartSilent", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Boolean)
				editor.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
			else
				editor.putString((String) pairs[i], (String) pairs[i + 1]);
		}
		editor.commit();
	}

	private long pendingReminder(String body) {
		// Stores a reminder due now and marks its sync status update_pending.
		long id = TestSupport.storeReminder("9123456780", "", body, Calendar.getInstance(), "Once", "1");
		DatabaseAdapter db = new DatabaseAdapter(app()).open();
		db.updateSyncStatus(String.valueOf(id), "update_pending");
		db.close();
		return id;
	}

	private void runServerUpdate() {
		// Runs one ServerUpdateService intent on this thread, then idles the main looper to run
		// work posted there.
		Robolectric.buildIntentService(ServerUpdateService.class, new Intent(app(), ServerUpdateService.class)).handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String syncStatus(long id) {
		Cursor c = new DatabaseAdapter(app()).open().selectAllReminders();
		do {
			// Column 0 is the row id and column 7 the sync status in this query's layout.
			if (c.getLong(0) == id)
				return c.getString(7);
		} while (c.moveToNext());
		return null;
	}

	@Test
	public void serverUpdateUploadsPendingRemindersRemovesDeletedOnesAndChecksPaymentAndQuoteApps() {
		// Starts at 0 so the assertion below shows that the update set it to 1.
		MyApplication.USER_PAYMENT_STATUS = 0;
		long first = pendingReminder("Pay rent"), second = pendingReminder("Gym");
		// Row 11 exists on the server and is listed with 12 as pending deletion; after the update
		// it must be gone from the server.
		server.reminders.put("11", new HashMap<String, String>());
		prefs("rem_sync_pending", true, "rem_del_pending_flag", true, "rem_del_pending_id", "11,12");
		// A one-element array so the anonymous receiver can set the flag.
		boolean[] quoteBroadcast = { false };
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				quoteBroadcast[0] = true;
			}
		}, new IntentFilter("QUOTE_APP_INSTALLED_BROADCAST_ACTION"));

		runServerUpdate();
		// Both pending reminders reach the server under their own ids and are marked completed
		// locally.
		assertEquals("Pay rent", server.reminders.get(String.valueOf(first)).get("sms_body_text"));
		assertEquals("Gym", server.reminders.get(String.valueOf(second)).get("sms_body_text"));
		assertFalse(server.reminders.containsKey("11"));
		assertEquals("completed", syncStatus(first));
		assertEquals("completed", syncStatus(second));
		assertEquals(1, MyApplication.USER_PAYMENT_STATUS);
		assertTrue(quoteBroadcast[0]);
		AppSharedPreference pref = new AppSharedPreference(app());
		// The cleared deletion flag and the quote_app_checked mark are polled for up to five
		// seconds instead of being asserted at once.
		waitFor("the deletion flag cleared", 5000, () -> !pref.getBoolean("rem_del_pending_flag") && "yes".equals(pref.getString("quote_app_checked")));

		// A second run, after both reminders are completed, must clear rem_sync_pending.
		runServerUpdate();
		waitFor("the sync flag cleared", 5000, () -> !pref.getBoolean("rem_sync_pending", true));
	}

	@Test
	public void serverUpdateWithoutANetworkStillSyncsAndChecksPayment() {
		// With no active network the update still marks the reminder completed and sets the
		// payment status to 1.
		goOffline();
		MyApplication.USER_PAYMENT_STATUS = 0;
		long id = pendingReminder("Pay rent");
		prefs("rem_sync_pending", true);
		runServerUpdate();
		assertEquals("completed", syncStatus(id));
		assertEquals(1, MyApplication.USER_PAYMENT_STATUS);
	}

	@Test
	public void networkBackStartsPendingServerWorkAndOfflineDoesNothing() {
		MyApplication.USER_PAYMENT_STATUS = 1;
		prefs("rem_sync_pending", true);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// A connectivity change while a sync is pending must start ServerUpdateService and log
		// "dispatch local hits" under the Analytics tag.
		app().sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(serverUpdateStarted());
		boolean dispatched = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
			dispatched |= item.msg.equals("dispatch local hits");
		assertTrue(dispatched);

		// With no sync pending, the same broadcast starts no service.
		prefs("rem_sync_pending", false);
		app().sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(serverUpdateStarted());

		prefs("rem_sync_pending", true);
		// A sync is pending but the phone is offline, so again nothing starts.
		goOffline();
		app().sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(serverUpdateStarted());
	}

	/** The system's PACKAGE_ADDED, delivered to the receiver that the manifest declares for it. */
	private void packageAdded(String packageName) {
		// The package: URI carries the installed package name, and the explicit component sends
		// the broadcast only to AppInstallReceiver.
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
		app().sendBroadcast(added.setComponent(new ComponentName(app(), AppInstallReceiver.class)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newlyInstalledAppStartsServerUpdateAndAListedOneDoesNot() {
		// installed_apps holds package names each prefixed with ~; adding a package already in it
		// must not start an update.
		prefs("installed_apps", "~com.listed.app");
		packageAdded("com.new.app");
		assertTrue(serverUpdateStarted());
		packageAdded("com.listed.app");
		assertFalse(serverUpdateStarted());
	}

	private void family(String appName, String action, String... params) {
		// Builds the broadcast that related apps send: app name, action, feature, a received time
		// and the action's arguments by position in param_list. It is sent with the permission
		// named here.
		Intent intent = new Intent("akmin.apps.broadcast").putExtra("app_name", appName).putExtra("action", action)
				.putExtra("feature", "polite_reminder").putExtra("received_time", "1234,")
				.putStringArrayListExtra("param_list", new ArrayList<String>(Arrays.asList(params)));
		app().sendBroadcast(intent, "akmin.apps.ourpermission");
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int rows() {
		return new DatabaseAdapter(app()).open().fetchAllReminders().getCount();
	}

	@Test
	public void familyAppBroadcastsAddEditAndRemoveRemindersButOwnOnesChangeNothing() {
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DATE, 1);
		String at = TestSupport.dateTime(when), millis = String.valueOf(when.getTimeInMillis());
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);

		// The id sent by the other app is kept as this database's row id, as row.getString(0)
		// shows below.
		String id = "4220261218100000";
		// Sent under the app's own name, an add changes nothing.
		family("SMS Reminder", "add_reminder", "9123456780", "", "Own", at, "18-Dec", "10:00 AM", "true", at, "Once", "1", "1", "123", "false", "1", millis, id);
		assertEquals(0, rows());

		// From another app the same add stores a row with that id and status 5 and schedules one
		// alarm.
		family("Other App", "add_reminder", "9123456780", "", "Pay rent", at, "18-Dec", "10:00 AM", "true", at, "Once", "1", "1", "123", "false", "1", millis, id);
		Cursor row = new DatabaseAdapter(app()).open().fetchAllReminders();
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals(id, row.getString(0));
		assertEquals("5", row.getString(row.getColumnIndex("status")));
		assertEquals("Pay rent", row.getString(row.getColumnIndex("body")));
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		AppSharedPreference pref = new AppSharedPreference(app());
		// Waits for Reminder_Alarm_Id<id> to be stored before editing.
		waitFor("the alarm id", 5000, () -> pref.getInt("Reminder_Alarm_Id" + id) != 0);
		// The edit's param_list starts with the id and switches the type to Daily; afterwards
		// there is still one alarm, now repeating every day.
		family("Other App", "edit_reminder", id, "9123456780", "", "Pay the rent", at, "18-Dec", "10:00 AM", "true", at, "Daily", "1", "1", "false", "1", millis);
		Cursor edited = new DatabaseAdapter(app()).open().fetchReminder(Long.parseLong(id));
		assertEquals("Pay the rent", edited.getString(edited.getColumnIndex("body")));
		assertEquals("Daily", edited.getString(edited.getColumnIndex("type")));
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

		family("Other App", "remove_reminder", id, "ToDo");
		assertEquals(0, rows());
		assertEquals(0, new DatabaseAdapter(app()).open().getAllTimerWithModuleName("ToDo").getCount());
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

		// show_reminder appends the sender's received_time, "1234,", to
		// SHOW_REMINDER_BROADCAST_TIME_LIST, but only when another app sends it.
		MyApplication.SHOW_REMINDER_BROADCAST_TIME_LIST = "";
		family("SMS Reminder", MyApplication.SHOW_REMINDER);
		assertEquals("", MyApplication.SHOW_REMINDER_BROADCAST_TIME_LIST);
		family("Other App", MyApplication.SHOW_REMINDER);
		assertEquals("1234,", MyApplication.SHOW_REMINDER_BROADCAST_TIME_LIST);
		// Reset so later tests start from an empty list.
		MyApplication.SHOW_REMINDER_BROADCAST_TIME_LIST = "";
	}

	private void systemRequest(String type, String phones) {
		// param_list is positional: the phones come first, row id 21 third, and the reminder type
		// last.
		Intent intent = new Intent(app(), com.veldadex.utility.SystemChangedReceiver.class).putExtra("feature", "polite_reminder")
				.putStringArrayListExtra("param_list", new ArrayList<String>(Arrays.asList(
						phones, "Pay rent", "21", "Once", "Asha", "2026-12-18 10:00:00", "10:00 AM", "0", type)));
		app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void systemChangeRequestSendsTheSmsOrOpensTheAlertAndAnAccountChangeSendsNothing() throws Exception {
		TestSupport.phoneWithSms();
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		// Another app reported its time before this request, so this app leaves the SMS to it.
		MyApplication.SHOW_REMINDER_BROADCAST_TIME_LIST = "1234,";
		systemRequest("1", "09123456780");
		Thread.sleep(500);
		// An account-change broadcast in between must send no SMS.
		app().sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
		// A type 0 request to Me opens RemindersAlert for row 21 instead of sending.
		systemRequest("0", "Me");
		waitFor("the alert", 30000, () -> {
			Intent started = shadowOf(app()).getNextStartedActivity();
			return started != null && started.getComponent().getClassName().equals(RemindersAlert.class.getName())
					&& started.getLongExtra("e_row_id", 0) == 21;
		});
		Thread.sleep(1000);
		// None of the three broadcasts so far has sent an SMS.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

		// Repeating the first request does send the SMS, to the number exactly as given.
		systemRequest("1", "09123456780");
		waitFor("the SMS", 30000, () -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null);
		assertEquals("09123456780", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
	}
}
