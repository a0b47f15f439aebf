/*
 * Shows the rate-the-app screen and handles its two buttons. Rating opens this app's store page
 * and records that the rating flow was launched, while not now only closes the screen. onCreate
 * sets up the tracker and preferences that the handlers and onStart use, and lifecycle errors are
 * reported to the tracker instead of crashing.
 */
package com.veldadex.utility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.PopupWindow;

import com.veldadex.MyApplication;
import com.veldadex.R;
import com.veldadex.anal.AnalyticsExceptionParser;
import com.veldadex.anal.EasyTracker;

public class RateMyApp extends Activity  {
	
	public  static AppSharedPreference preferences;
	private PopupWindow l_popup;
	
	private EasyTracker easyTracker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			setContentView(R.layout.popup_settingrateapp);

			// permitAll lifts StrictMode checks for this thread, so disk or network work on the
			// main thread is not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			easyTracker = EasyTracker.getInstance(this);	
			
			preferences = new AppSharedPreference(RateMyApp.this);

			// Touches outside the window do not close the activity, so the user has to pick a
			// button.
			setFinishOnTouchOutside(false);

		} 
		catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}	
	
	/**
	 * The View parameter matches the layout click-handler signature. The click event is sent
	 * before the store opens. Any failure, such as a null tracker after an early onCreate error,
	 * is swallowed.
	 */
	public void triggerRateFive(View v){

		try {
			easyTracker.send("ui_action", "button_click","rate_five_star_click",null);
			closeMyPopup(v);
			// remember that the rate option was launched
			preferences.strictPutBoolean("rate_now_launch",true);
			String myUrl = getGooglePlayStoreUrl();
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(myUrl)));
		} catch (Exception e) {
		}

	}

	/**
	 * Does nothing unless l_popup has been set.
	 */
	public void closeMyPopup(View v) {
		if (l_popup != null) {
			l_popup.dismiss();
		}
	}
	
	public void triggerNotNow(View v){

		try {
			easyTracker.send("ui_action", "button_click","rate_not_now_click",null);
			finish();

		} catch (Exception e) {	
		}
	}
	
	/**
	 * Prefers the market scheme when some installed activity can handle it, falling back to the
	 * web store page; both forms end with details?id= followed by this app's package name.
	 */
	private String getGooglePlayStoreUrl() {

		String l_rurl ;
		String id = getPackageName();
		
		PackageManager packageManager = getPackageManager();
		Uri marketUri = Uri.parse("market://details?id=" + id);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
		if (marketIntent.resolveActivity(packageManager) != null) {
		    l_rurl = "market://details?id=" + id;
		} else {
		    l_rurl = "https://play.google.com/store/apps/details?id=" + id; 
		}
		return l_rurl;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		try{
			easyTracker.screen_name = getResources().getString(R.string.rateMyApp);
			easyTracker.sendView(getResources().getString(R.string.rateMyApp));

			EasyTracker.getInstance(this).activityStart(this);
		}
		catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try{
			EasyTracker.getInstance(this).activityStop(this);
		}
		catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
	
}
