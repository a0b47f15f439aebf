/*
 * When an alert notification is dismissed, reads its numeric id from the extras and removes that
 * id from the stored "sep"-delimited list of open notifications. It saves the list on a background
 * thread and broadcasts "close_<id>" so listeners tied to that alert can close. Any failure,
 * including an id that is not a number, is reported to the tracker.
 */
package com.veldadex.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.veldadex.MyApplication;
import com.veldadex.anal.AnalyticsExceptionParser;
import com.veldadex.anal.EasyTracker;

/**
 * Receives close broadcast of alert notification.
 */
public class NotificationDeleteReceiver extends BroadcastReceiver {

	private AppSharedPreference f_pref;
	/**
	 * An instance field so the background Runnable can read the edited list after onReceive sets
	 * it.
	 */
	private String f_anlist;
	
	public void onReceive(Context context, Intent intent) {
		try	{
			f_pref = new AppSharedPreference(context);
			Bundle l_extras;
			
			if ((l_extras = intent.getExtras()) != null) {
				String l_data;

				if ((l_data = l_extras.getString("alert_notify_id")) != null) {
					int l_id = Integer.parseInt(l_data);
					f_anlist = f_pref.getString("alert_notification_list");
					
					if (f_anlist == null || f_anlist.equals("")) {
						f_anlist = "sep";
					}
					
					// Ids are stored as "sep<id>sep" runs, so with id 3, "sep3sep7sep" becomes
					// "sep7sep". An empty list starts as "sep", where the replace finds nothing.
					f_anlist = f_anlist.replaceAll("sep" + l_id + "sep", "sep");

					try {
						new Thread(new Runnable() {
							@Override
							public void run() {
								f_pref.strictPutString("alert_notification_list", f_anlist);
							}
						})
						.start();
					} catch (Exception e1) {	}	

					Intent l_local = new Intent();
					l_local.setAction("close_" + l_id);
					context.sendBroadcast(l_local);
				}
			}
		} catch (Throwable t) {
			// send exceptions to google analytics
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
}
