/*
 * Starts the launcher screen with two stored reminders, checks what each row shows, and checks
 * that tapping the first row opens ReminderSetActivity with that row's id. A second test checks
 * that a configuration change keeps the Hindi (India) locale the device was set to.
 */
package com.veldadex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.ListView;
import android.widget.TextView;

import com.veldadex.helper.smsreminder.ReminderSetActivity;
import com.veldadex.helper.smsreminder.RemindersListActivity;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherListsStoredRemindersAndOpensOneForEditing() {
		Calendar when = Calendar.getInstance();
		// Both reminders are two days ahead, and the second is one hour after the first.
		when.add(Calendar.DATE, 2);
		long first = TestSupport.storeReminder("Asha <+919876543210>", "", "Pay rent", when, "Once", "1");
		when.add(Calendar.HOUR_OF_DAY, 1);
		TestSupport.storeReminder("9123456780,9234567801", "", "Team call", when, "Daily", "2");

		Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage("com.veldadex");
		RemindersListActivity activity = (RemindersListActivity) Robolectric.buildActivity(RemindersListActivity.class, launch).setup().get();
		ListView list = activity.getListView();
		// Measures and lays out the list by hand so that the ListView creates the row views that
		// getChildAt returns.
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		assertEquals(2, list.getChildCount());
		// A recipient written as name and number in angle brackets is shown as the name alone,
		// while a plain comma list of numbers is shown unchanged.
		assertEquals("Asha", ((TextView) list.getChildAt(0).findViewById(R.id.to_phone_no)).getText().toString());
		assertEquals("Pay rent", ((TextView) list.getChildAt(0).findViewById(R.id.to_txt_msg)).getText().toString());
		assertEquals("9123456780,9234567801", ((TextView) list.getChildAt(1).findViewById(R.id.to_phone_no)).getText().toString());
		assertEquals("Team call", ((TextView) list.getChildAt(1).findViewById(R.id.to_txt_msg)).getText().toString());

		// Clicking row 0 must start ReminderSetActivity with that reminder's _id as an extra.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReminderSetActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(first, started.getLongExtra("_id", 0));
	}

	@Test
	@Config(qualifiers = "hi-rIN")
	public void aConfigurationChangeKeepsTheHindiOfTheDevice() {
		Application app = TestSupport.app();
		// Feeds the current configuration back in as a change; afterwards the resources must still
		// report the hi_IN locale.
		app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
		assertEquals(new Locale("hi", "IN"), app.getResources().getConfiguration().locale);
	}
}
