package com.telsafen.android.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.telsafen.android.solitairesingle.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.Collections;

/** Premium and ads: Remove ads, the purchase check at start, ads, consent, rating. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PremiumAdsTest {
	@After
	public void noPurchase() {
		BillingClient.testPurchases.clear();
	}

	/** The ads config as the app keeps it after a download today, so it does not fetch it again. */
	private static void keepAdsConfig(String xml) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		try (FileOutputStream out = app.openFileOutput("freecell.xml", Context.MODE_PRIVATE)) {
			out.write(xml.getBytes("UTF-8"));
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("ADS_CONFIG_TIME", System.currentTimeMillis()).commit();
	}

	/** The texts of a list as the user sees its rows. */
	private static String texts(ListAdapter adapter, ViewGroup parent) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView text = adapter.getView(i, null, parent).findViewById(R.id.SelectGameItem_Text);
			result.append(text.getText()).append('|');
		}
		return result.toString();
	}

	private static void tapMenuItem(AlertDialog dialog, String text) {
		ListView list = dialog.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView view = adapter.getView(i, null, list).findViewById(R.id.SelectGameItem_Text);
			if (view != null && text.contentEquals(view.getText())) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no menu item " + text + " in " + texts(adapter, list));
	}

	private static String optionsPages(MainActivity activity) {
		activity.doCommand(com.telsafen.android.solitaires.Command.OPTIONS);
		AppHost.idle(1000);
		ListView list = activity.findViewById(R.id.ListPage_List);
		String result = texts(list.getAdapter(), list);
		activity.onBackPressed();
		AppHost.idle(1000);
		return result;
	}

	@Test
	public void removeAdsStaysUnpaidAndAPurchaseHidesTheAds() throws Exception {
		AppHost.installPlayServices();
		keepAdsConfig("<Ads></Ads>");
		String adsPage = RuntimeEnvironment.getApplication().getString(R.string.game_ads_group);

		// no purchase: Remove ads is offered, the purchase flow leaves the app unpaid, ads stay
		MainActivity activity = AppHost.start(null).get();
		AppHost.waitFor(() -> activity.isBillingAvailable() && activity.getAdManager().isInitialized());
		activity.findViewById(R.id.SelectPage_MoreButton).performClick();
		tapMenuItem(ShadowAlertDialog.getLatestAlertDialog(), activity.getString(R.string.remove_ads));
		AppHost.idle(1000);
		assertFalse(activity.isPremium());
		assertTrue(optionsPages(activity).contains(adsPage));

		// a purchase (the test's own call on the billing stand-in) is found at the next start
		BillingClient.testPurchases.add(new Purchase(Collections.singletonList("freecell_premium"),
				Purchase.PurchaseState.PURCHASED, false, "token", "GPA.1234-5678", 0L));
		MainActivity paid = AppHost.start(null).get();
		AppHost.waitFor(paid::isPremium);
		assertFalse(paid.isBillingAvailable());
		assertFalse(paid.getAdManager().isInitialized());
		assertTrue(BillingClient.testPurchases.get(0).isAcknowledged());
		assertFalse(optionsPages(paid).contains(adsPage));
		paid.doCommand(com.telsafen.android.solitaires.Command.ABOUT);
		AppHost.idle(1000);
		TextView about = paid.findViewById(R.id.About_Text);
		assertTrue(about.getText().toString().contains("GPA.1234-5678"));
		assertEquals(View.VISIBLE, about.getVisibility());
		AppHost.screenshot(paid, "premium_about");
	}
}
