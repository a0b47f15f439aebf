// Stand-in for Google Analytics (com.google.android.gms.analytics), which is not served here:
// only the members that the app calls. Hits are written to the Android log; nothing leaves the machine.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Logger logger = new Logger();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void reportActivityStart(Activity activity) {
		Log.i(Tracker.TAG, "activity start " + activity.getClass().getName());
	}

	public void reportActivityStop(Activity activity) {
		Log.i(Tracker.TAG, "activity stop " + activity.getClass().getName());
	}

	public void dispatchLocalHits() {
		Log.i(Tracker.TAG, "dispatch local hits");
	}

	public static class Logger {
		public void setLogLevel(int level) {
		}
	}
}
