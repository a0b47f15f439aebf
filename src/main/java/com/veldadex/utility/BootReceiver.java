/*
 * On the boot-completed broadcast, asks ReminderManager to register the saved reminders with the
 * system again. Both blocks check the action and swallow any Throwable, so a failure cannot crash
 * the receiver.
 */
package com.veldadex.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldadex.helper.smsreminder.ReminderManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Receiver fires when android device reboot-phone
 */
public class BootReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		try {
			if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
				/* Reload alarms to system */
				ReminderManager.reloadRemindersOnBoot(context);
			}
		} catch (Throwable ex) { }

		try {
			if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
				Calendar l_cal = new GregorianCalendar();
				l_cal.set(Calendar.HOUR_OF_DAY, 8);
				l_cal.set(Calendar.MINUTE, 30);
				l_cal.set(Calendar.SECOND, 2);
			}
		} catch (Throwable ex) { }
	}
}
