/*
 * Wraps one private preference store so that reads return at once with a fixed or caller-supplied
 * default, while every put writes on its own background thread. Each putX method hands off to the
 * matching strictPutX, which starts a thread that edits and commits a single key. Because the
 * write finishes later on another thread, a read made right after a put may still see the old
 * value, and two puts to the same key have no set order.
 */
package com.veldadex.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class AppSharedPreference {
	SharedPreferences preferences;
	boolean strictBoolean = false;
	int strictInt = 0;
	String strictStringValue = null;

	public AppSharedPreference(Context context) {
		// The application context lets the store outlive the calling Activity or receiver, and
		// every instance opens the same named file.
		preferences = context.getApplicationContext().getSharedPreferences("SmartSilent", Context.MODE_PRIVATE);
	}

	public void putBoolean(String key, Boolean value) {
		strictPutBoolean(key, value);	
	}

	public void putString(String key, String value) {
		strictPutString(key, value);
	}

	public void putInt(String key, int value) {			
		strictPutInt(key, value);
	}

	public void putLong(String key, long value) {		
		strictPutLong (key, value);
	}
	
	/**
	 * Unlike the put methods, removal commits on the calling thread before returning.
	 */
	public void remove(String key) {
		Editor editor = preferences.edit();
		editor.remove(key);
		editor.commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	/**
	 * A missing key reads as false here; getString(key) gives null and getInt(key) gives 0.
	 */
	public boolean getBoolean(String key) {
		return preferences.getBoolean(key, false);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public String getString(String key) {
		return preferences.getString(key, null);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	public long getLong(String key, long defValue) {
		return preferences.getLong(key, defValue);
	}

	
	/**
	 * Each call starts a new thread, so commit blocks that thread instead of the caller.
	 */
	public void strictPutBoolean(final String key, final Boolean value) {
		new Thread(new Runnable() {
			@Override
			public void run() 
			{
				Editor editor = preferences.edit();
				editor.putBoolean(key, value);
				editor.commit();
			}
		}).start();
	}

	public void strictPutString(final String key, final String value) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Editor editor = preferences.edit();
				editor.putString(key, value);
				editor.commit();
			}
		}).start();
	}

	public void strictPutInt(final String key, final int value) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Editor editor = preferences.edit();
				editor.putInt(key, value);
				editor.commit();
			}
		}).start();
	}

	public void strictPutLong(final String key, final long value) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Editor editor = preferences.edit();
				editor.putLong(key, value);
				editor.commit();
			}
		}).start();
	}

}
