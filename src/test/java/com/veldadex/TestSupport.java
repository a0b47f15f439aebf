package com.veldadex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.veldadex.database.DatabaseAdapter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import reminders.RemindersServer;

/** Helpers shared by the tests: the reminders server stand-in, stored rows and waiting. */
public final class TestSupport {

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the reminders server stand-in and points the app's reminders.example requests at it. */
	public static RemindersServer startServer() throws IOException {
		RemindersServer server = new RemindersServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	public static String dateTime(Calendar when) {
		return new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", new Locale("en", "US")).format(when.getTime());
	}

	/** Stores a reminder the way ReminderSetActivity does. */
	public static long storeReminder(String toList, String title, String body, Calendar when, String type, String tab) {
		DatabaseAdapter db = new DatabaseAdapter(app()).open();
		String dt = dateTime(when);
		long id = db.createReminder(toList, title, body, dt,
				new SimpleDateFormat("dd-MMM", new Locale("en", "US")).format(when.getTime()),
				new SimpleDateFormat("hh:mm aa", new Locale("en", "US")).format(when.getTime()),
				"true", dt, type, "1", "1", "123", "false", tab);
		db.close();
		return id;
	}

	/** Runs the main looper until the condition holds, for at most the given time. */
	public static void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}
}
