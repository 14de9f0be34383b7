package com.telsafen.android.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.telsafen.android.ads.AdManager;
import com.telsafen.android.select.GameListElement;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitairesingle.R;
import com.telsafen.android.ui.StatisticsView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Collections;

/** Premium and ads: Remove ads, the purchase check at start, consent and ads, rating. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PremiumAdsTest {
	/**
	 * BillingClient.testPurchases is static and outlives a test, so a purchase left in it would
	 * make every later test start premium.
	 */
	@After
	public void noPurchase() {
		BillingClient.testPurchases.clear();
	}

	/** The texts of a list as the user sees its rows. */
	private static String texts(ListAdapter adapter, ViewGroup parent) {
		// Each row's text is followed by '|', so two rows give "A|B|" and an empty list gives "".
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView text = adapter.getView(i, null, parent).findViewById(R.id.SelectGameItem_Text);
			result.append(text.getText()).append('|');
		}
		return result.toString();
	}

	/**
	 * Opens the options list, reads its rows, then goes back so the caller is left on the page it
	 * came from.
	 */
	private static String optionsPages(MainActivity activity) {
		activity.doCommand(Command.OPTIONS);
		AppHost.idle(1000);
		ListView list = activity.findViewById(R.id.ListPage_List);
		String result = texts(list.getAdapter(), list);
		activity.onBackPressed();
		AppHost.idle(1000);
		return result;
	}

	/** Starts the FreeCell deal as the grid's Start does, then shows the victory as GamePlay does on a win. */
	private static StatisticsView winAGame(MainActivity activity) {
		GridView grid = activity.findViewById(R.id.SelectPage_AllGamesGrid);
		activity.startGame((GameListElement) grid.getAdapter().getItem(0), false, false);
		AppHost.waitFor(() -> activity.playPage != null && activity.playPage.getGame() != null);
		AppHost.idle(2000);
		StatisticsView view = activity.findViewById(R.id.GameViewStatistics);
		view.showVictory((GamePlay) activity.playPage.getGame(), false);
		AppHost.idle(1000);
		return view;
	}

	/** Taps down the middle of the panel from the top, as a user would tap its first row: the mini banner. */
	private static Intent tapBanner(MainActivity activity, StatisticsView view) {
		// Steps down in 4 px strides; the first tap that starts an activity is taken as the
		// banner, and a full pass with no start fails the test.
		for (int y = 0; y < view.getHeight(); y += 4) {
			AppHost.tap(view, view.getWidth() / 2f, y);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null)
				return intent;
		}
		throw new AssertionError("no banner");
	}

	/** Taps up the middle of the panel from the bottom: the centre (More) button. */
	private static AlertDialog tapCentreButton(StatisticsView view) {
		// The dialog shown before the taps is kept so that it is not mistaken for the one the
		// centre button opens.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		for (int y = view.getHeight() - 1; y > 0; y -= 4) {
			AppHost.tap(view, view.getWidth() / 2f, y);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != before && dialog.isShowing())
				return dialog;
		}
		throw new AssertionError("no centre button");
	}

	@Test
	public void adsAtVictoryFallBackToTheHouseAdAndMiniBanner() throws Exception {
		File house = new File(RuntimeEnvironment.getApplication().getFilesDir(), "house.html");
		String houseUrl = "file://" + house.getAbsolutePath();
		String nextUrl = "file://" + new File(house.getParentFile(), "house2.html").getAbsolutePath();
		String bannerUrl = "https://play.google.com/store/apps/details?id=com.example.spider";
		AppHost.keepAdsConfig("<Ads><Fullscreen url=\"" + houseUrl + "\"/><Fullscreen url=\"" + nextUrl + "\"/>"
				+ "<MiniBanner title=\"Spider\" subtitle=\"Another solitaire\" url=\"" + bannerUrl + "\"/></Ads>");
		// With RATE_APP_SHOWN set, the mini banner slot shows the configured banner rather than
		// the rate-app banner; gdprApplies 1 is the value the consent log is expected to print.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("RATE_APP_SHOWN", true).putInt("IABTCF_gdprApplies", 1).commit();

		MainActivity activity = AppHost.start(null).get();
		// the consent request at the ads' start is answered (no form needed): the stored TCF values are logged
		AppHost.waitFor(() -> ShadowLog.getLogsForTag("ConsentStatus").size() == 2);
		assertEquals("IABTCF_gdprApplies = 1", ShadowLog.getLogsForTag("ConsentStatus").get(1).msg);
		AdManager ads = activity.getAdManager();
		AppHost.waitFor(() -> ads.isInitialized() && ads.getMiniBanners().length == 1);
		// the first house ad page the config names; the web view reports it loaded (the host's part)
		WebView web = (WebView) AppHost.field(AppHost.field(ads, "defaultPopup"), "webView");
		assertEquals(houseUrl, shadowOf(web).getLastLoadedUrl());
		// Robolectric's WebView loads nothing, so the finish is reported by hand; the house ad
		// counts as ready only after it.
		shadowOf(web).getWebViewClient().onPageFinished(web, houseUrl);

		StatisticsView victory = winAGame(activity);
		// no ad network answers: the house ad is shown instead
		assertEquals(AdManager.State.NONE, ads.getState());
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		assertEquals(web, ad.findViewById(R.id.FullscreenAdView));
		AppHost.screenshot(activity, "victory_ads");
		ad.findViewById(R.id.FullscreenAdClose).performClick();
		AppHost.idle(100);
		assertFalse(ad.isShowing());
		assertEquals(nextUrl, shadowOf(web).getLastLoadedUrl()); // closed: the next house ad loads

		Intent market = tapBanner(activity, victory);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(bannerUrl, market.getDataString());
	}

	@Test
	public void rateAppFromTheVictoryMenuAndTheMiniBanner() throws Exception {
		MainActivity activity = AppHost.start(null).get();
		// Waits until the ads config has been read, so the victory panel is built with the ads
		// state settled.
		AppHost.waitFor(() -> !ShadowLog.getLogsForTag("AdsConfig").isEmpty());
		StatisticsView victory = winAGame(activity);
		String market = "market://details?id=" + activity.getPackageName();

		Intent intent = tapBanner(activity, victory);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(market, intent.getDataString());
		// Tapping the rate-app banner marks it shown, so it is not offered in that slot again.
		assertTrue(activity.settings.get(com.telsafen.android.settings.Flag.RATE_APP_SHOWN));

		tapCentreButton(victory);
		AppHost.choose(activity.getString(R.string.rate_app));
		AppHost.idle(1000);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(market, intent.getDataString());
	}

	@Test
	public void removeAdsStaysUnpaidAndAPurchaseHidesTheAds() throws Exception {
		// Without Play services, billing never becomes available and Remove ads cannot start its
		// flow.
		AppHost.installPlayServices();
		String adsPage = RuntimeEnvironment.getApplication().getString(R.string.game_ads_group);

		// no purchase: Remove ads is offered, the purchase flow leaves the app unpaid, ads stay
		MainActivity activity = AppHost.start(null).get();
		AppHost.waitFor(() -> activity.isBillingAvailable() && !ShadowLog.getLogsForTag("AdsConfig").isEmpty());
		activity.findViewById(R.id.SelectPage_MoreButton).performClick();
		AppHost.choose(activity.getString(R.string.remove_ads));
		AppHost.idle(1000);
		assertFalse(activity.isPremium());
		assertTrue(optionsPages(activity).contains(adsPage));

		// a purchase (the test's own call on the billing stand-in) is found at the next start
		BillingClient.testPurchases.add(new Purchase(Collections.singletonList("freecell_premium"),
				Purchase.PurchaseState.PURCHASED, false, "token", "GPA.1234-5678", 0L));
		// A fresh start queries the purchases again; this is where the added purchase is found.
		MainActivity paid = AppHost.start(null).get();
		AppHost.waitFor(paid::isPremium);
		// Once premium, billing and the ad manager are no longer started.
		assertFalse(paid.isBillingAvailable());
		assertFalse(paid.getAdManager().isInitialized());
		// The purchase is acknowledged during the start check, not by the test.
		assertTrue(BillingClient.testPurchases.get(0).isAcknowledged());
		assertFalse(optionsPages(paid).contains(adsPage));
		paid.doCommand(Command.ABOUT);
		AppHost.idle(1000);
		TextView about = paid.findViewById(R.id.About_Text);
		// The About page shows the order id of the purchase.
		assertTrue(about.getText().toString().contains("GPA.1234-5678"));
		assertEquals(View.VISIBLE, about.getVisibility());
		AppHost.screenshot(paid, "premium_about");
	}
}
