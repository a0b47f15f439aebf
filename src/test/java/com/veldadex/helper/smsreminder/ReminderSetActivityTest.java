package com.veldadex.helper.smsreminder;

import static com.veldadex.TestSupport.app;
import static com.veldadex.TestSupport.click;
import static com.veldadex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.veldadex.R;
import com.veldadex.TestSupport;
import com.veldadex.database.DatabaseAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import reminders.RemindersServer;

@RunWith(RobolectricTestRunner.class)
public class ReminderSetActivityTest {
	/**
	 * The tests read this server's reminders map, keyed by the row id as a string, to see what a
	 * sync uploaded or deleted.
	 */
	private RemindersServer server;

	@Before
	public void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * setup() runs the activity through create, start and resume, so its views exist and can be
	 * clicked. A null intent opens an empty form for a new reminder; an intent with an _id extra
	 * opens that stored reminder.
	 */
	private ReminderSetActivity open(Intent intent) {
		return Robolectric.buildActivity(ReminderSetActivity.class, intent).setup().get();
	}

	/** Fills the form as a user does: tab, recipients, message, repeat box and date and time. */
	private void fill(ReminderSetActivity activity, String tab, String phones, String message, String repeat, Calendar when) {
		// The tab is chosen first. A null phones value leaves the recipients field as it is, which
		// the Just me test relies on.
		click(activity, tab);
		if (phones != null)
			((TextView) activity.findViewById(R.id.phone_no_list)).setText(phones);
		((EditText) activity.findViewById(R.id.txt_remind_me)).setText(message);
		// A null repeat clicks no repeat option, which the validation test uses to get the
		// ask_repeat_option message.
		if (repeat != null)
			click(activity, repeat);
		((DatePicker) activity.findViewById(R.id.date_picker)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		// Calendar and DatePicker both count months from zero, so the month above passes straight
		// through. Seconds cannot be set here, so stored times are compared only to the minute.
		TimePicker time = activity.findViewById(R.id.time_picker);
		time.setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(when.get(Calendar.MINUTE));
	}

	/**
	 * Fails unless exactly one reminder row exists, then returns the cursor already moved to that
	 * row. Each call opens a new DatabaseAdapter.
	 */
	private Cursor onlyRow() {
		Cursor rows = new DatabaseAdapter(app()).open().fetchAllReminders();
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		return rows;
	}

	private String column(Cursor row, String name) {
		return row.getString(row.getColumnIndex(name));
	}

	/**
	 * Returns the "action" extra of each broadcast sent with the akmin.apps.broadcast action, in
	 * the order they were sent. Other broadcasts are skipped.
	 */
	private List<String> familyBroadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app()).getBroadcastIntents())
			if ("akmin.apps.broadcast".equals(intent.getAction()))
				actions.add(intent.getStringExtra("action"));
		return actions;
	}

	/**
	 * Seconds and milliseconds keep the current clock's values. For example, a call at 14:05:33 on
	 * the 3rd with (10, 30) gives 10:30:33 on the 4th.
	 */
	private static Calendar tomorrowAt(int hour, int minute) {
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DATE, 1);
		when.set(Calendar.HOUR_OF_DAY, hour);
		when.set(Calendar.MINUTE, minute);
		return when;
	}

	/**
	 * Waits in two stages: first the server must hold the id as a key, then column 7 of the local
	 * reminders must read "completed".
	 */
	private void waitForSync(long id) {
		waitFor("the server to hold the reminder", 10000, () -> server.reminders.containsKey(String.valueOf(id)));
		waitFor("sync completed", 10000, () -> {
			Cursor c = new DatabaseAdapter(app()).open().selectAllReminders();
			return "completed".equals(c.getString(7));
		});
	}

	/**
	 * The toast and isFinishing are checked straight after Save. The row, the sync, the timer, the
	 * alarm and the broadcast appear later, so each one is polled.
	 */
	@Test
	public void addStoresSchedulesBroadcastsSyncsAndIsListed() {
		ReminderSetActivity activity = open(null);
		Calendar when = tomorrowAt(10, 30);
		fill(activity, "Others", "Asha <+919876543210>, 9123456780", "Pay rent", "Once", when);
		click(activity, "Save");
		assertEquals(activity.getString(R.string.reminder), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		waitFor("the row", 10000, () -> new DatabaseAdapter(app()).open().fetchAllReminders().getCount() == 1);
		Cursor row = onlyRow();
		long id = row.getLong(0);
		// The Others tab is stored as tab 1 (Just me stores 0) and sound as "true". The status is
		// 5, and the same value reaches the server below.
		assertEquals("5", column(row, "status"));
		assertEquals("true", column(row, "sound"));
		assertEquals("1", column(row, "tab"));
		assertEquals("Once", column(row, "type"));
		assertEquals("Asha <+919876543210>, 9123456780", column(row, "to_list"));
		// The first 16 characters hold the date, hour and minute. The edit test shows that
		// characters 10 to 16 are " HH:mm".
		assertEquals(TestSupport.dateTime(when).substring(0, 16), column(row, "reminder_date_time").substring(0, 16));
		waitForSync(id);
		assertEquals("Pay rent", server.reminders.get(String.valueOf(id)).get("sms_body_text"));
		assertEquals("5", server.reminders.get(String.valueOf(id)).get("reminder_status"));
		waitFor("timer row and alarm", 10000, () -> new DatabaseAdapter(app()).open().getAllTimerWithModuleName("ToDo").getCount() == 1
				&& shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size() == 1);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// Both sides are integer-divided by 60000 so that seconds drop out. For example, 10:30:33
		// and 10:30:00 both fall in the same whole minute.
		assertEquals(when.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
		// The alarm's PendingIntent must target OnAlarmReceiver and carry the row id as its _id
		// extra.
		assertEquals(OnAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(id, shadowOf(alarm.operation).getSavedIntent().getLongExtra("_id", 0));
		waitFor("add_reminder broadcast", 5000, () -> familyBroadcasts().contains("add_reminder"));
		// Positions 6 and 15 of param_list must hold "true" and the row id as a string.
		Intent add = shadowOf(app()).getBroadcastIntents().stream().filter(i -> "add_reminder".equals(i.getStringExtra("action"))).findFirst().get();
		ArrayList<String> params = add.getStringArrayListExtra("param_list");
		assertEquals("true", params.get(6));
		assertEquals(String.valueOf(id), params.get(15));
		// The flag is read with a default of true, so the wait ends only once rem_sync_pending has
		// been stored as false.
		waitFor("sync flag cleared", 5000, () -> !new com.veldadex.utility.AppSharedPreference(app()).getBoolean("rem_sync_pending", true));
		// The recipients are kept exactly as typed under favorite_to_list.
		assertEquals("Asha <+919876543210>, 9123456780", new com.veldadex.utility.AppSharedPreference(app()).getString("favorite_to_list"));

		RemindersListActivity list = Robolectric.buildActivity(RemindersListActivity.class).setup().get();
		assertEquals(1, list.getListAdapter().getCount());
	}

	/**
	 * With the Just me tab no number is entered, and the row stores "Me" as its recipient list and
	 * tab 0.
	 */
	@Test
	public void justMeNeedsNoNumberAndStoresMe() {
		ReminderSetActivity activity = open(null);
		fill(activity, "Just me", null, "Call mum", "Once", tomorrowAt(9, 0));
		click(activity, "Save");
		waitFor("the row", 10000, () -> new DatabaseAdapter(app()).open().fetchAllReminders().getCount() == 1);
		Cursor row = onlyRow();
		assertEquals("Me", column(row, "to_list"));
		assertEquals("0", column(row, "tab"));
	}

	@Test
	public void inputChecksRejectWithTheirMessageAndStoreNothing() {
		Calendar past = Calendar.getInstance();
		past.add(Calendar.HOUR_OF_DAY, -2);
		// Each case lists the recipients, message, repeat option, date and the string id of the
		// expected toast. The number cases cover an empty field, letters inside the digits, and a
		// five-digit number next to a valid one; the last case uses a time two hours back.
		Object[][] cases = {
				{ "", "Pay rent", "Once", tomorrowAt(10, 0), R.string.ask_to_number },
				{ "12ab56", "Pay rent", "Once", tomorrowAt(10, 0), R.string.ask_to_number },
				{ "98123, 9812345670", "Pay rent", "Once", tomorrowAt(10, 0), R.string.ask_to_number },
				{ "9123456780", "", "Once", tomorrowAt(10, 0), R.string.ask_to_message },
				{ "9123456780", "Pay rent", null, tomorrowAt(10, 0), R.string.ask_repeat_option },
				{ "9123456780", "Pay rent", "Once", past, R.string.remind_futime },
		};
		// Each case gets a fresh activity. A rejected save shows its message and leaves the
		// activity open.
		for (Object[] c : cases) {
			ReminderSetActivity activity = open(null);
			fill(activity, "Others", (String) c[0], (String) c[1], (String) c[2], (Calendar) c[3]);
			click(activity, "Save");
			assertEquals(activity.getString((Integer) c[4]), ShadowToast.getTextOfLatestToast());
			assertFalse(activity.isFinishing());
		}
		// Weekly with all seven day boxes cleared must ask for days. The row count after it covers
		// all seven rejected saves.
		ReminderSetActivity weekly = open(null);
		fill(weekly, "Others", "9123456780", "Pay rent", "Weekly", tomorrowAt(10, 0));
		for (int day = 1; day <= 7; day++)
			((CheckBox) weekly.findViewById(weekly.getResources().getIdentifier("chk_day_" + day, "id", weekly.getPackageName()))).setChecked(false);
		click(weekly, "Save");
		assertEquals(weekly.getString(R.string.ask_weekly_days), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new DatabaseAdapter(app()).open().fetchAllReminders().getCount());
	}

	/**
	 * A daily time 30 minutes in the past is stored at the same minute on the next day.
	 */
	@Test
	public void dailyAtAPastTimeMovesToTomorrow() {
		Calendar earlier = Calendar.getInstance();
		earlier.add(Calendar.MINUTE, -30);
		ReminderSetActivity activity = open(null);
		fill(activity, "Others", "9123456780", "Take pills", "Daily", earlier);
		click(activity, "Save");
		waitFor("the row", 10000, () -> new DatabaseAdapter(app()).open().fetchAllReminders().getCount() == 1);
		earlier.add(Calendar.DATE, 1);
		assertEquals(TestSupport.dateTime(earlier).substring(0, 16), column(onlyRow(), "reminder_date_time").substring(0, 16));
	}

	@Test
	public void weeklyStoresTheNextCheckedDayAndTheDaysAsTitle() {
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.DAY_OF_WEEK);
		// other is the day after today, except that Saturday (7) maps to Monday (2) rather than to
		// Sunday (1).
		int other = today == 7 ? 2 : today + 1;
		ReminderSetActivity activity = open(null);
		Calendar earlier = Calendar.getInstance();
		// Five minutes back means today's slot has passed, so the next checked day is other.
		earlier.add(Calendar.MINUTE, -5);
		fill(activity, "Others", "9123456780", "Gym", "Weekly", earlier);
		for (int day = 1; day <= 7; day++)
			((CheckBox) activity.findViewById(activity.getResources().getIdentifier("chk_day_" + day, "id", activity.getPackageName())))
					.setChecked(day == today || day == other);
		click(activity, "Save");
		waitFor("the row", 10000, () -> new DatabaseAdapter(app()).open().fetchAllReminders().getCount() == 1);
		Cursor row = onlyRow();
		// The title lists the checked day numbers in ascending order between underscores. For
		// example, today 3 and other 4 give _3_4_, and today 7 with other 2 gives _2_7_.
		assertEquals("_" + Math.min(today, other) + "_" + Math.max(today, other) + "_", column(row, "title"));
		Calendar expected = (Calendar) earlier.clone();
		// The number of days ahead is (other - today + 7) % 7. For example, 4 - 3 gives 1 day, and
		// Saturday to Monday gives (2 - 7 + 7) % 7 = 2 days.
		expected.add(Calendar.DATE, (other - today + 7) % 7);
		assertEquals(TestSupport.dateTime(expected).substring(0, 16), column(row, "reminder_date_time").substring(0, 16));
	}

	@Test
	public void editShowsTheStoredReminderAndSavesItsChanges() {
		Calendar when = tomorrowAt(8, 15);
		// The stored reminder is Daily, which the form must show by checking chk_repeat_2.
		long id = TestSupport.storeReminder("Asha <+919876543210>", "", "Pay rent", when, "Daily", "1");
		// An entry for the id is put on the server first, so that saving takes the update path;
		// the wait below watches that entry's sms_body_text.
		server.reminders.put(String.valueOf(id), new HashMap<String, String>());
		ReminderSetActivity activity = open(new Intent(app(), ReminderSetActivity.class).putExtra("_id", id));
		assertEquals("Pay rent", ((EditText) activity.findViewById(R.id.txt_remind_me)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.phone_no_list)).getText().toString().contains("Asha <+919876543210>"));
		assertTrue(((CheckBox) activity.findViewById(R.id.chk_repeat_2)).isChecked());
		TimePicker time = activity.findViewById(R.id.time_picker);
		assertEquals(8, (int) time.getCurrentHour());
		assertEquals(15, (int) time.getCurrentMinute());
		// The delete button is visible when an existing reminder is opened.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.delbut1).getVisibility());

		((EditText) activity.findViewById(R.id.txt_remind_me)).setText("Pay the rent");
		time.setCurrentHour(9);
		click(activity, "Save");
		waitFor("the server's update", 10000, () -> "Pay the rent".equals(server.reminders.get(String.valueOf(id)).get("sms_body_text")));
		Cursor row = onlyRow();
		assertEquals("Pay the rent", column(row, "body"));
		// Only the hour changed, so 8:15 becomes 9:15 while the minute is kept.
		assertEquals(" 09:15", column(row, "reminder_date_time").substring(10, 16));
		waitForSync(id);
		waitFor("edit_reminder broadcast", 5000, () -> familyBroadcasts().contains("edit_reminder"));
		waitFor("the alarm", 5000, () -> shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size() == 1);
	}

	@Test
	public void deleteRemovesRowTimerAlarmAndServerCopyOrKeepsTheIdForLater() {
		// Two reminders are stored and scheduled through ReminderManager with "create". Only the
		// first is also put on the server.
		long[] ids = new long[2];
		for (int i = 0; i < 2; i++) {
			Calendar when = tomorrowAt(10 + i, 0);
			ids[i] = TestSupport.storeReminder("9123456780", "", "Reminder " + i, when, "Once", "1");
			new ReminderManager(app()).setReminder(ids[i], "9123456780", "Reminder " + i, "true", when, "create", "Once");
		}
		server.reminders.put(String.valueOf(ids[0]), new HashMap<String, String>());
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// The second reminder's alarm id must be stored under Reminder_Alarm_Id plus its id before
		// the deletions start.
		waitFor("alarm ids stored", 5000, () -> new com.veldadex.utility.AppSharedPreference(app()).getInt("Reminder_Alarm_Id" + ids[1]) != 0);

		for (long id : ids) {
			ReminderSetActivity activity = open(new Intent(app(), ReminderSetActivity.class).putExtra("_id", id));
			activity.findViewById(R.id.delbut1).performClick();
			// Deleting asks for confirmation, and the positive button carries it out.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor("finish", 10000, activity::isFinishing);
		}
		assertEquals(0, new DatabaseAdapter(app()).open().fetchAllReminders().getCount());
		assertEquals(0, new DatabaseAdapter(app()).open().getAllTimerWithModuleName("ToDo").getCount());
		// No row, timer row or alarm is left for either reminder, and the server no longer holds
		// the first one.
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertTrue(familyBroadcasts().contains("remove_reminder"));
		assertTrue(server.reminders.isEmpty());
		// The second id was never on the server; after its deletion it is kept in
		// rem_del_pending_id with rem_del_pending_flag set.
		waitFor("the pending deletion", 5000, () -> String.valueOf(ids[1]).equals(new com.veldadex.utility.AppSharedPreference(app()).getString("rem_del_pending_id")));
		assertTrue(new com.veldadex.utility.AppSharedPreference(app()).getBoolean("rem_del_pending_flag"));
	}

	/** The phone's contacts: an in-memory table that the queries really run against. */
	public static class Contacts extends ContentProvider {
		/**
		 * An in-memory database made by SQLiteDatabase.create(null); its contents last only as
		 * long as the provider instance.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// data1 holds the number and data2 the phone type. The test uses 2 for mobile and 1
			// for home, as in the Android contacts phone types.
			db.execSQL("create table phones (_id integer primary key, display_name text, data1 text, data2 integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The uri is ignored and every query runs against the phones table, so the activity's
			// own selection and sort order are applied as real SQL.
			return db.query("phones", projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the uri it was given, not a uri for the new row.
			db.insert("phones", null, values);
			return uri;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Opens a fresh form on the Others tab, clears the recipients, focuses the field and inserts
	 * the typed text into its Editable. It then polls until the adapter's filtered count is above
	 * zero.
	 */
	private ListAdapter suggestionsFor(String typed) {
		ReminderSetActivity activity = open(null);
		click(activity, "Others");
		MultiAutoCompleteTextView recipients = activity.findViewById(R.id.phone_no_list);
		recipients.setText("");
		recipients.requestFocus();
		recipients.getText().insert(0, typed);
		ListAdapter adapter = recipients.getAdapter();
		waitFor("suggestions", 5000, () -> adapter.getCount() > 0);
		return adapter;
	}

	private String suggestion(ListAdapter adapter, int position) {
		// convertToString gives the text that picking this suggestion would put into the field.
		return ((android.widget.CursorAdapter) adapter).convertToString((Cursor) adapter.getItem(position)).toString();
	}

	@Test
	public void typingPartOfANameOffersThoseContactsAsNameAndNumberAndMobileOnlyKeepsMobiles() {
		// Registers the provider under the com.android.contacts authority, so the activity's
		// queries reach it.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Object[][] contacts = { { "Asha Rao", "+919876543210", 2 }, { "Ashok", "0223456789", 1 }, { "Vikram", "9123456780", 2 } };
		for (Object[] contact : contacts) {
			ContentValues values = new ContentValues();
			values.put("display_name", (String) contact[0]);
			values.put("data1", (String) contact[1]);
			values.put("data2", (Integer) contact[2]);
			app().getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), values);
		}
		ListAdapter all = suggestionsFor("Ash");
		// "Ash" matches two of the three names, in the order Asha Rao then Ashok. Each suggestion
		// is shown as a name followed by its number in angle brackets.
		assertEquals(2, all.getCount());
		assertEquals("Asha Rao <+919876543210>", suggestion(all, 0));
		assertEquals("Ashok <0223456789>", suggestion(all, 1));

		// With mobile_only set in the default preferences, only rows with type 2 are suggested.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("mobile_only", true).commit();
		ListAdapter mobiles = suggestionsFor("Ash");
		assertEquals(1, mobiles.getCount());
		assertEquals("Asha Rao <+919876543210>", suggestion(mobiles, 0));
	}
}
