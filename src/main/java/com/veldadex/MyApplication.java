/*
 * On process start, sets up analytics exception parsing, loads fonts, picks the app language from
 * the device locale and fills the static user, payment and device fields from AppSharedPreference,
 * so other classes can read them without a context. A background task started from onCreate
 * collects Google account names and seeds a preference counter, running alongside the rest of
 * onCreate. The static context saved first is what getMyContext returns to AppGlobalProp and
 * MyStrictMode.
 */
package com.veldadex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.analytics.ExceptionReporter;
import com.veldadex.anal.AnalyticsExceptionParser;
import com.veldadex.anal.EasyTracker;
import com.veldadex.utility.AppSharedPreference;

import java.util.Locale;

public class MyApplication extends Application {

	public static long USER_ID = 0L;
	public static String USER_NAME = "";
	public static String APP_LANG = "en_IN";
	public static String PHONE_INSTALLATION_ID = "";
	public static String PHONE_IMEI_NO = "";
	public static String PHONE_EMAIL = "";
	public static String PHONE_MOBILE = "";
	public static String USER_EMAIL = "";
	public static String USER_MOBILE = "";
	public static boolean USER_DEACTIVATED = false;
	public static boolean DOWNLOAD_REMINDERS = false;
	
	public static Typeface EN_FONT;
	public static Typeface EN_H_FONT;
	public static Typeface TA_FONT;
	public static Typeface RS_FONT;
	public static String PAID_USER_NAME;
	public static int USER_PAYMENT_STATUS;
	public static long PAYMENT_EXPIRY_TIME;
	
	public static int POLITE_SMS_SENT_COMPLETED_PROCESS;
	
	public static int popupDisplayCount=0;
	public static String SHOW_REMINDER_BROADCAST_TIME_LIST = "";
	public static long OWN_BROADCAST_TIME = 0L;

	public static String SHOW_REMINDER = "SHOW_REMINDER";
	public static String CURRENT_LOCATION = "--";
	private static Context l_context;
	
	public static String R_DEVICE_NAME = "";
	public static String ANDROID_ID = "";
	public static String GCM_token = "";
	
	AppSharedPreference l_pref;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Stored before anything else so getMyContext is non-null for code triggered by the steps
		// below.
		MyApplication.l_context = getApplicationContext();
		
		//create EasyTracker
		EasyTracker.getInstance(this);
		
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread
				.getDefaultUncaughtExceptionHandler();

		// If the default handler is an ExceptionReporter, give it the custom
		// exception parser.
		if (uncaughtExceptionHandler instanceof ExceptionReporter) {

			ExceptionReporter myHandler = (ExceptionReporter) uncaughtExceptionHandler;
			myHandler.setExceptionParser(new AnalyticsExceptionParser());
			
		}
				
		l_pref = new AppSharedPreference(l_context);

		// Started after l_pref exists because doInBackground reads and writes through it; the task
		// runs on a worker thread while onCreate continues.
		MyMainTask l_mytask = new MyMainTask();
		l_mytask.execute("start");
		
		// load font from assest
		EN_H_FONT = Typeface.createFromAsset(l_context.getAssets(),
				"fonts/charcoal_cy_by_none.ttf");
		EN_FONT = Typeface.createFromAsset(l_context.getAssets(),
				"fonts/roboto_bold_condensed.ttf");
		TA_FONT = Typeface.createFromAsset(l_context.getAssets(),
				"fonts/droidsans_regional_bold.ttf");
		RS_FONT = Typeface.createFromAsset(l_context.getAssets(),
				"fonts/rupee.ttf");
		
		// derive app language from the device language
		Resources l_res = getResources();
		Configuration l_con = new Configuration(l_res.getConfiguration());
		String l_devicelang  = l_con.locale.getLanguage();
		// Only a Hindi device language selects "hi_IN"; every other language, such as "ta" or
		// "en", falls back to "en_IN".
		if(l_devicelang!=null && l_devicelang.trim().equalsIgnoreCase("hi")){	
			MyApplication.APP_LANG = "hi_IN";
		} else
			MyApplication.APP_LANG = "en_IN";
		
		// restore stored user info if an installation id is present
		String l_curinsid = l_pref.getString("installation_id", "");
		// An empty installation id means no earlier registration was stored, so the user fields
		// keep their blank defaults.
		if (!l_curinsid.equals("")) {
			PHONE_INSTALLATION_ID = l_curinsid;
			PHONE_IMEI_NO = l_pref.getString("imei_no", "");
			PHONE_EMAIL = l_pref.getString("user_email", "");
			PHONE_MOBILE = l_pref.getString("user_phone", "");

			USER_ID = l_pref.getLong("s_user_id", 0L);
			USER_NAME = l_pref.getString("s_user_name", "");
			USER_EMAIL = l_pref.getString("s_user_email", "");
			USER_MOBILE = l_pref.getString("s_user_mobile", "");
			USER_DEACTIVATED = l_pref.getBoolean("app_deactived", false);
			DOWNLOAD_REMINDERS = l_pref.getBoolean("s_download_reminders",
					false);
		} else {
			// First launch: reminder downloads are switched on and the choice persisted, so later
			// launches read true from s_download_reminders.
			DOWNLOAD_REMINDERS = true;
			l_pref.putBoolean("s_download_reminders", true);
		}
		
		//refresh promotion info
		String app_promotion_ready = l_pref.getString("app_promotion_ready", "");
		// Any value other than "yes" (case-insensitive), including the empty default, starts
		// ServerUpdateService on this launch.
		if (app_promotion_ready == null
				|| !app_promotion_ready.equalsIgnoreCase("yes")) {
			Intent l_int = new Intent(l_context, ServerUpdateService.class);
			l_context.startService(l_int);
		}
		
		//set paid info
		PAID_USER_NAME = l_pref.getString("PAID_USER_NAME", "");
		USER_PAYMENT_STATUS = l_pref.getInt("USER_PAYMENT_STATUS", 0);
		PAYMENT_EXPIRY_TIME = l_pref.getLong("PAYMENT_EXPIRY_TIME", 0L);

		
		//set popup display count
		popupDisplayCount = l_pref.getInt("s_popup_display_count", 0);
		
		// The stored s_android_id wins; the system ANDROID_ID is only the fallback when nothing
		// was saved.
		ANDROID_ID = l_pref.getString("s_android_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	public static Context getMyContext() {
		return l_context;
	}

	/**
	 * Splits APP_LANG on the underscore, e.g. "hi_IN" gives language "hi" and country "IN"; a
	 * value without an underscore would make l_lang[1] throw.
	 */
	private void setMyLocale() {
		Resources l_res = getResources();
		Configuration l_con = new Configuration(l_res.getConfiguration());
		String[] l_lang = MyApplication.APP_LANG.split("_");
		l_con.locale = new Locale(l_lang[0], l_lang[1]);
		l_res.updateConfiguration(l_con, l_res.getDisplayMetrics());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the app's chosen locale after every configuration change, replacing the
		// locale the system just delivered.
		setMyLocale();
	}

	/**
	 * Joins the names of all accounts of type com.google with ", ", e.g. two accounts a and b give
	 * "a, b"; with none USER_EMAIL becomes empty, and the result is written through
	 * strictPutString.
	 */
	public void updateCurrentEmail(){
		AccountManager l_manager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
		Account[] l_list = l_manager.getAccounts();
		
		String l_gmail = "";

		int l_count = 0;
		for (Account account : l_list) {
			if (account.type.equalsIgnoreCase("com.google")) {
				if (l_count > 0)
					l_gmail += ", ";

				l_gmail += account.name;
				l_count++;
			}
		}
		USER_EMAIL = l_gmail;
		l_pref.strictPutString("s_user_email", l_gmail);
	}
	
	/**
	 * Runs the startup work that touches AccountManager and preferences off the main thread; its
	 * result string is not consumed here.
	 */
	private class MyMainTask extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(String... l_params) {
			
			String l_status = "completed";
			
			updateCurrentEmail();
			
			MyApplication.POLITE_SMS_SENT_COMPLETED_PROCESS = l_pref.getInt(
					"POLITE_SMS_SENT_COMPLETED_PROCESS", -1);
			// -1 marks a key never written; it is replaced by 0 and persisted so later launches
			// skip this branch.
			if (MyApplication.POLITE_SMS_SENT_COMPLETED_PROCESS == -1) {
				MyApplication.POLITE_SMS_SENT_COMPLETED_PROCESS = 0;
				l_pref.strictPutInt("POLITE_SMS_SENT_COMPLETED_PROCESS", 0);
			}
			
			return l_status;
		}

		
	}

	
}
