/*
 * Reports the outcome of a reply SMS delivery to EasyTracker. A result code of RESULT_OK sends a
 * delivered event and RESULT_CANCELED sends a not-delivered event, both tagged with the intent's
 * userTrackInfo extra. Any other result code sends nothing, and any Throwable is reported as a
 * non-fatal exception through the application context's tracker.
 */
package com.veldadex.helper.smsreminder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldadex.MyApplication;
import com.veldadex.anal.AnalyticsExceptionParser;
import com.veldadex.anal.EasyTracker;

public class SmsDeliveredReceiver extends BroadcastReceiver {
	private EasyTracker easyTracker = null;
	String userTrackInfo = "";
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			easyTracker = EasyTracker.getInstance(context);		    
			userTrackInfo = intent.getStringExtra("userTrackInfo");			
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				easyTracker.send("app_action", "reply_sms delivered for " + userTrackInfo, null, null);
				break;				      
			case Activity.RESULT_CANCELED:
				easyTracker.send("app_action", "reply_sms not delivered for " + userTrackInfo, null, null);
				break;	
			}		
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
}
