// Stand-in for Google Analytics' Tracker: send writes each hit to the Android log under TAG.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	public static final String TAG = "Analytics";
	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void enableExceptionReporting(boolean enabled) {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Log.i(TAG, trackingId + " screen=" + screenName + " " + params);
	}
}
