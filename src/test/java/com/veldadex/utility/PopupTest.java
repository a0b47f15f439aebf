/*
 * Tests of the popups offered when a reminder alert is closed: the rate popup on visits 5 to 7
 * while a network is available, and an app promotion from its next_show visit once rate_now_launch
 * is set. Everything goes through the SmartSilent preferences, which hold the visit count,
 * rate_now_launch and the promotion keys written by promote. The rate popup opens the web store
 * page, or a market: URI when an activity handles that scheme. A promotion that reaches its
 * maximum display count is added to completed_apps, starts ServerUpdateService, and later
 * promotion screens close at once.
 */
package com.veldadex.utility;

import static com.veldadex.TestSupport.app;
import static com.veldadex.TestSupport.click;
import static com.veldadex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.veldadex.ServerUpdateService;
import com.veldadex.helper.smsreminder.RemindersAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

	private SharedPreferences prefs() {
		return app().getSharedPreferences("SmartSilent", Context.MODE_PRIVATE);
	}

	/** Closes a reminder's alert on the given visit, which offers whatever popup is due: its class, or null. */
	private String offerOnVisit(int visit) {
		prefs().edit().putInt("s_visit_count", visit).commit();
		RemindersAlert alert = Robolectric.buildActivity(RemindersAlert.class, new Intent(app(), RemindersAlert.class)
				.putExtra("e_row_id", 5L).putExtra("reminder_type", "0")).setup().get();
		click(alert, "Close");
		Intent intent = shadowOf(alert).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void rateIsOfferedOnVisitsFiveToSevenWithANetworkAndNotAgainAfterSeven() {
		for (int visit = 5; visit <= 7; visit++) {
			assertEquals(RateMyApp.class.getName(), offerOnVisit(visit));
		}
		// Once the rate popup has been offered, rate_now_launch turns true, and a further visit 7
		// offers nothing.
		waitFor("rate_now_launch", 5000, () -> prefs().getBoolean("rate_now_launch", false));
		assertEquals(null, offerOnVisit(7));

		prefs().edit().putBoolean("rate_now_launch", false).commit();
		// With no active network, visit 5 offers nothing, and the visit count ends one lower, at
		// 4.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(null, offerOnVisit(5));
		waitFor("the visit count one back", 5000, () -> prefs().getInt("s_visit_count", 0) == 4);
	}

	@Test
	public void rateButtonOpensTheStorePageAndNotNowCloses() {
		RateMyApp popup = Robolectric.buildActivity(RateMyApp.class).setup().get();
		click(popup, "Rate now");
		// With no activity for the market scheme, the web store page is opened.
		assertEquals("https://play.google.com/store/apps/details?id=com.veldadex", shadowOf(popup).getNextStartedActivity().getDataString());
		waitFor("rate_now_launch", 5000, () -> prefs().getBoolean("rate_now_launch", false));

		// Registering an activity for ACTION_VIEW with the market scheme makes the same button
		// open a market: URI instead.
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.store", "com.store.Details"));
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(new ComponentName("com.store", "com.store.Details"), market);
		click(popup, "Rate now");
		assertEquals("market://details?id=com.veldadex", shadowOf(popup).getNextStartedActivity().getDataString());

		click(popup, "Not now");
		assertTrue(popup.isFinishing());
	}

	private void promote(String app, int maxDisplayCount) {
		// rate_now_launch is set to true so that the rate popup stays out of the way. The
		// promotion becomes due from visit 8 and allows maxDisplayCount displays.
		prefs().edit().putBoolean("rate_now_launch", true).putString("app_promotion_ready", "yes").putString("current_promoted_app", app)
				.putString("current_promoted_app_text", "Try Other App").putInt("next_show", 8)
				.putInt("max_display_count", maxDisplayCount).putInt("current_display_count", 0).commit();
	}

	@Test
	public void promotionIsShownFromItsVisitOpensTheAppsPageAndCompletesAtItsMaximum() {
		promote("com.other.app", 3);
		// Visit 7 comes before next_show and offers nothing; visit 8 offers the promotion.
		assertEquals(null, offerOnVisit(7));
		assertEquals(AppPromotion.class.getName(), offerOnVisit(8));

		AppPromotion popup = Robolectric.buildActivity(AppPromotion.class).setup().get();
		assertEquals("Try Other App", ((android.widget.TextView) popup.findViewById(com.veldadex.R.id.txt_apps_text)).getText().toString());
		click(popup, "OK");
		assertEquals("https://play.google.com/store/apps/details?id=com.other.app", shadowOf(popup).getNextStartedActivity().getDataString());
		assertTrue(popup.isFinishing());
		AppPromotion notNow = Robolectric.buildActivity(AppPromotion.class).setup().get();
		click(notNow, "Not now");
		assertTrue(notNow.isFinishing());
		// With the count at 0 of a maximum of 3, neither OK nor Not now marks the app as
		// completed.
		assertEquals("", prefs().getString("completed_apps", ""));

		promote("com.other.app", 1);
		// With max_display_count and current_display_count both at 1, the next display is the
		// final one.
		prefs().edit().putInt("current_display_count", 1).commit();
		// Drains the services started so far, so that the next check sees only what this popup
		// starts.
		while (shadowOf(app()).getNextStartedService() != null)
			;
		Activity last = Robolectric.buildActivity(AppPromotion.class).setup().get();
		// The final display still stays on screen while it completes the app in the background.
		assertFalse(last.isFinishing());
		assertEquals(ServerUpdateService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		// Completion appends "~" and the package to completed_apps and clears
		// current_promoted_app.
		waitFor("the app completed", 5000, () -> "~com.other.app".equals(prefs().getString("completed_apps", ""))
				&& "".equals(prefs().getString("current_promoted_app", null)));

		// After completion, opening the promotion screen finishes it at once.
		assertTrue(Robolectric.buildActivity(AppPromotion.class).setup().get().isFinishing());
	}
}
