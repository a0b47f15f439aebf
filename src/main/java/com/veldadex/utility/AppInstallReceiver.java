/*
 * Reacts to a package broadcast by reading the package name from the intent data. If that package
 * is listed in "our_apps", it logs an analytics promotion event with the promotion state. If the
 * package is not yet in "installed_apps", it starts ServerUpdateService.
 */
package com.veldadex.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.veldadex.ServerUpdateService;
import com.veldadex.anal.EasyTracker;

public class AppInstallReceiver extends BroadcastReceiver {
	public static AppSharedPreference preferences;
	private EasyTracker easyTracker = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			Uri data = intent.getData();
			// For a "package:" URI the scheme-specific part is the bare package name.
			String str_Package = data.getSchemeSpecificPart();

			preferences = new AppSharedPreference(context);
			String installed_apps = preferences.getString("installed_apps", "");
			String current_promoted_app = preferences.getString("current_promoted_app", "");
			int current_display_count = preferences.getInt("current_display_count", 0);
			String our_apps = preferences.getString("our_apps", "");


			// contains() is a substring test on the stored string, not a match against a parsed
			// list.
			if (our_apps.contains(str_Package)) {

				easyTracker = EasyTracker.getInstance(context);

				easyTracker.send("app_promotion", str_Package + " installed over " + installed_apps, current_display_count + " " + "current_promoted_app " + current_promoted_app, null);
			}


			// A package not yet in "installed_apps" ("~a~b") triggers a refresh through
			// ServerUpdateService.
			if (!(installed_apps + "~").contains("~" + str_Package + "~")) {
				// The "~" appended before the test lets the last entry match: for "~a~b" and
				// package b, "~a~b~" contains "~b~", so no refresh starts.
				Intent l_int = new Intent(context, ServerUpdateService.class);
				context.startService(l_int);
			}
		} catch (Exception e) {
		}

	}

}
