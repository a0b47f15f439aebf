/*
 * A WakeReminderIntentService named "ReminderService" whose doReminderWork reads the sound and
 * body extras of the incoming intent and reports any Throwable as a non-fatal exception through
 * EasyTracker.
 */
package com.veldadex.helper.smsreminder;

import android.content.Intent;

import com.veldadex.MyApplication;
import com.veldadex.anal.AnalyticsExceptionParser;
import com.veldadex.anal.EasyTracker;

public class ReminderService extends WakeReminderIntentService {
	public ReminderService() {
		super("ReminderService");
	}

	@Override
	void doReminderWork(Intent intent) {
		try {
			String isSound = intent.getStringExtra("sound");
			String body = intent.getStringExtra("body");	

		} catch (Throwable t) {

			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication
					.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);

		}
	}
}
