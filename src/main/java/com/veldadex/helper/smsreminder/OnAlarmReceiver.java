/*
 * Receives the reminder alarm broadcast. Each time, it rebuilds the shared static preferences and
 * the user tracking text, then passes the context and intent to
 * Constants.commonTriggeredBroadcastTask with the SHOW_REMINDER action and the "polite_reminder"
 * feature tag.
 */
package com.veldadex.helper.smsreminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldadex.MyApplication;
import com.veldadex.anal.AnalyticsExceptionParser;
import com.veldadex.anal.EasyTracker;
import com.veldadex.utility.AppSharedPreference;
import com.veldadex.utility.Constants;

public class OnAlarmReceiver extends BroadcastReceiver {
	public static AppSharedPreference preferences;
	Constants constants;
	private String userTrackInfo = "";
	String feature = "polite_reminder";

	public static boolean call_server = true;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			preferences = new AppSharedPreference(context);

			constants = new Constants(context);
			userTrackInfo = constants.userTrackDetails();
			constants.commonTriggeredBroadcastTask(context, intent, MyApplication.SHOW_REMINDER, feature);
		} catch (Throwable e) {
			// Any Throwable is reported as a non-fatal exception; userTrackInfo is still empty if
			// the failure happened before it was built.
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException((new AnalyticsExceptionParser()).getDescription(userTrackInfo, e), false);
		}
	}

}
