package com.veldadex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.veldadex.database.DatabaseAdapter;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowServiceManager;

import reminders.RemindersServer;

/** Helpers shared by the tests: the reminders server stand-in, stored rows and waiting. */
public final class TestSupport {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Creates the database, so that no two threads create it at once, then starts the reminders
	 * server stand-in and points the app's reminders.example requests at it.
	 */
	public static RemindersServer startServer() throws Exception {
		new DatabaseAdapter(app()).open().close();
		RemindersServer server = new RemindersServer(0);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.port()));
		return server;
	}

	/** Gives the phone an SMS service, as a phone with a SIM has; Robolectric's SmsManager shadow records what is sent. */
	public static void phoneWithSms() {
		Binder binder = new Binder();
		ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? Boolean.FALSE : binder);
		ShadowServiceManager.addBinderService("isms", ISms.class, service);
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

	/** Clicks the view that shows this text, as a user taps it. */
	public static void click(Activity activity, String text) {
		View view = withText(activity.getWindow().getDecorView(), text);
		if (view == null)
			fail("no view shows " + text);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View withText(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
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
