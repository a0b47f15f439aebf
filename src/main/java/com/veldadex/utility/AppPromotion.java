/*
 * Popup activity that shows the text for the app stored in "current_promoted_app" and finishes at
 * once when none is set. Each setID call compares the display count with its maximum. Once the
 * maximum is reached, the app is appended to "completed_apps", the count and current app are
 * cleared, and ServerUpdateService starts. The OK button opens the app's store page, and Not Now
 * only logs and closes. onStart and onStop bracket the analytics activity tracking.
 */
package com.veldadex.utility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.veldadex.CustomTextView;
import com.veldadex.MyApplication;
import com.veldadex.R;
import com.veldadex.ServerUpdateService;
import com.veldadex.anal.AnalyticsExceptionParser;
import com.veldadex.anal.EasyTracker;

public class AppPromotion extends Activity {
	public static AppSharedPreference preferences;
	CustomTextView txtAppsText;
	String id = "";

	private EasyTracker easyTracker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			setContentView(R.layout.popup_app_promotion);

			easyTracker = EasyTracker.getInstance(AppPromotion.this);

			preferences = new AppSharedPreference(this);
			// Touches outside the popup do not close it, so only the buttons dismiss it.
			this.setFinishOnTouchOutside(false);

			txtAppsText = (CustomTextView) findViewById(R.id.txt_apps_text);
			setID();
		} catch (Throwable t) {

			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}

	}

	private void setID() {

		// The default "" means no promotion is pending, which ends the activity in the else
		// branch.
		id = preferences.getString("current_promoted_app", "");

		if (!id.equalsIgnoreCase("")) {

			String apps_text = preferences.getString("current_promoted_app_text", "");
			id = preferences.getString("current_promoted_app");
			txtAppsText.setText(apps_text);

			// An unset maximum defaults to -1, which is never above the count, so the app retires
			// on its first showing. With max 3 and count 3 it also retires.
			int maxDisplayCount = preferences.getInt("max_display_count", -1);
			int currentDisplayCount = preferences.getInt("current_display_count", 0);

			if (maxDisplayCount <= currentDisplayCount) {
				String completed_apps = preferences.getString("completed_apps", "");
				String current_promoted_app = preferences.getString("current_promoted_app", "");
				completed_apps += "~" + current_promoted_app;
				// The local id and the text already shown stay set, so this showing still works
				// and the store link still points at the retired app.
				preferences.strictPutString("completed_apps", completed_apps);
				preferences.strictPutInt("current_display_count", 0);
				preferences.strictPutString("current_promoted_app", "");

				Intent l_int = new Intent(this, ServerUpdateService.class);
				startService(l_int);
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Reloads only while no id has been loaded; once set, id is kept for the life of the
			// activity.
			if (id.equalsIgnoreCase("")) {
				setID();
			}
		} catch (Throwable t) {

			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}

	}

	/**
	 * The View parameter matches the signature Android requires for a layout onClick handler. It
	 * logs the click with the count and app, then opens the store page and closes.
	 */
	public void triggerRateFive(View v) {
		try {
			String current_promoted_app = preferences.getString("current_promoted_app", "");
			int current_display_count = preferences.getInt("current_display_count", 0);
			easyTracker.send("ui_action", "app_promotion_ok_click", current_display_count + " " + "current_promoted_app " + current_promoted_app, null);
			String myUrl = getGooglePlayStoreUrl();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl)));
			finish();
		} catch (Exception ignored) {
		}
	}

	public void closeMyPopup(View v) {
	}

	public void triggerNotNow(View v) {
		try {

			easyTracker.send("ui_action", "button_click", "promotion_not_now_click", null);
			finish();
		} catch (Exception e) {
		}
	}

	private String getGooglePlayStoreUrl() {
		String l_rurl;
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

		try {


			// screen_name is set before sendView so the view is logged under this screen's name.
			easyTracker.screen_name = getResources().getString(R.string.appPromotion);

			easyTracker.sendView(getResources().getString(R.string.appPromotion));
			EasyTracker.getInstance(AppPromotion.this).activityStart(this);

		} catch (Throwable t) {

			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}


	}


	@Override
	protected void onStop() {

		super.onStop();
		try {
			// Pairs with activityStart in onStart.
			EasyTracker.getInstance(AppPromotion.this).activityStop(this);
		} catch (Throwable t) {

			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
}
