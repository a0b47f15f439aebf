/*
 * Reports whether an active network is connected; checkInternet gives the same answer as
 * checkStatus.
 */
package com.veldadex.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone has a connected network.
 */
public class NetworkAvailability {

	public static boolean checkStatus(Context context) {
		ConnectivityManager l_cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and a missing active network both count as offline.
		NetworkInfo l_info = l_cm == null ? null : l_cm.getActiveNetworkInfo();
		return l_info != null && l_info.isConnected();
	}

	public static boolean checkInternet(Context context) {
		return checkStatus(context);
	}
}
