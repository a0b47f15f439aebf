package com.veldadex.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.veldadex.MyApplication;
import com.veldadex.ServerUpdateService;
import com.veldadex.anal.AnalyticsExceptionParser;
import com.veldadex.anal.EasyTracker;

/**
 * 
 * Listens for the available network state change in an android device.
 * It starts the pending server updates when network availability restores.
 * 
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
	/**
	 * Provides network connectivity status.
	 * If it is connected return integer values 1 to signify WIFI network or 2 mobile network.
	 * If no active network return 0.
	 * @param context
	 * @return int
	 */
	private static int getConnectivityStatus(Context context){
		
		// Any other connected type, such as ethernet, also yields 0 and is treated as offline.
		int nInfo = 0;
		ConnectivityManager cMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activeNetwork = cMngr.getActiveNetworkInfo();
		if (activeNetwork != null) { // network is available
		    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
		        // connected to wifi
		    	nInfo = 1;
		    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
		        // connected to the mobile provider's data plan
		    	nInfo = 2;
		    }
		}		
		
		return nInfo;		
	}

	/**
	 * Listener method called by system when network state changes.
	 * This starts the pending server updates when network availability restores.
	 * @param context
	 * @param intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{				
			int netStatus = getConnectivityStatus(context);
							
			// Boot broadcasts and offline states do nothing.
			if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()) || netStatus == 0) return;
			
			AppSharedPreference appShare = new AppSharedPreference(context);
			
			//dispatch analytics local hits when network restores			
			GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
			// Queued analytics hits are sent whenever a connection is seen.
			ga.dispatchLocalHits();
			
			
			//update payment status when network restored			
			if (appShare.getBoolean("payment_update_pending", false) 
					|| MyApplication.USER_PAYMENT_STATUS == 0 
						|| appShare.getBoolean("rem_sync_pending", false)
							|| appShare.getBoolean("rem_del_pending_flag", false))
			{
				Intent l_int = new Intent(context, ServerUpdateService.class);
				context.startService(l_int);
			}
			
			
		} 
		catch (Throwable e) {
			// send exceptions to google analytics
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(e), false);
		}
	}
}
