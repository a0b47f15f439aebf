/*
 * Sends Google Analytics hits (events, exceptions and screen views) through one process-wide
 * instance that getInstance creates on first use and rebinds to the caller's context on every
 * call. Each send method asks getGoogleTracker for a Tracker built from the tracking id in the app
 * resources. Event and exception sends then apply the screen_name field and every stored custom
 * dimension before sending the built hit. activityStart and activityStop pass activity lifecycle
 * reports to GoogleAnalytics using whichever context was set last.
 */
package com.veldadex.anal;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.veldadex.MyApplication;
import com.veldadex.R;

import java.util.Hashtable;
import java.util.Set;

public class EasyTracker {
	private Context context;
	/**
	 * Maps a custom dimension index to its value; a Hashtable rejects null values, so
	 * customDimension with a null value throws NullPointerException.
	 */
	private Hashtable<Integer, String> customDimensions = new Hashtable<Integer, String>();
	public String screen_name = "";
	/**
	 * Read once when the class loads, through the application context, so MyApplication must
	 * already have its context before EasyTracker is first touched.
	 */
	private static final String PROPERTY_ID = MyApplication.getMyContext().getResources().getString(R.string.ga_trackingId);
	private static EasyTracker tracker;
	
	/**
	 * Not synchronized: the instance is created only while the static is null, and every call
	 * replaces the stored context, so later sends use the most recent caller's context.
	 */
	public static EasyTracker getInstance(Context context) {
		if (tracker == null)
			tracker = new EasyTracker();
		tracker.setContext(context);
		return tracker;
	}
	
	public EasyTracker(){
		
	}
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Builds a new Tracker on every call rather than caching one, with log level 0, advertising-id
	 * collection and exception reporting enabled; it returns null only if
	 * GoogleAnalytics.getInstance gave null.
	 */
	public synchronized Tracker getGoogleTracker() {
			Tracker t = null;
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(this.context);
				if (analytics != null) {
					analytics.getLogger().setLogLevel(0);
					t = analytics.newTracker(PROPERTY_ID);
					t.enableAdvertisingIdCollection(true);
					t.enableExceptionReporting(true);
				}
		return t;
	}
	public void customDimension(int index, String value){
		customDimensions.put(index, value);
	}
	public void send(String category, String action, String label, String extra) {
		Tracker t = getGoogleTracker();
		t.setScreenName(this.screen_name);
		HitBuilders.EventBuilder ev = new HitBuilders.EventBuilder();
		// Every stored custom dimension goes on every event.
		Set<Integer> keys = this.customDimensions.keySet();
		for(Integer key : keys){
			ev.setCustomDimension(key, this.customDimensions.get(key));
		}
		ev.setCategory(category);
		ev.setAction(action);
		ev.setLabel(label);
		// Events sent through this overload always carry a value of 0.
		ev.setValue(0);
		t.send(ev.build());
	}

	public void send(String category, String action, String label, long value) {
		Tracker t = getGoogleTracker();
		t.setScreenName(this.screen_name);
		HitBuilders.EventBuilder ev = new HitBuilders.EventBuilder();
		Set<Integer> keys = this.customDimensions.keySet();
		for(Integer key : keys){
			ev.setCustomDimension(key, this.customDimensions.get(key));
		}
		ev.setCategory(category);
		ev.setAction(action);
		ev.setLabel(label);
		ev.setValue(value);
		t.send(ev.build());

	}

	public void sendException(String description, boolean fatal) {
		Tracker t = getGoogleTracker();
		t.setScreenName(this.screen_name);
		HitBuilders.ExceptionBuilder ex = new HitBuilders.ExceptionBuilder();
		Set<Integer> keys = this.customDimensions.keySet();
		for(Integer key : keys){
			ex.setCustomDimension(key, this.customDimensions.get(key));
		}	
		ex.setDescription(description);
		ex.setFatal(fatal);
		t.send(ex.build());
	}

	public void sendView(String screenName) {
		Tracker t = getGoogleTracker();
		t.setScreenName(screenName);
		// The screen_name field plays no part.
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	public void activityStart(Activity activity){
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		analytics.reportActivityStart(activity);
	}
	public void activityStop(Activity activity){
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		analytics.reportActivityStop(activity);
	}
	
}
