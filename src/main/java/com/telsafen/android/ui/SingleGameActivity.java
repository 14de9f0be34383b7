/*
 * Sets up a game activity for an app with a single game: the favourites are fixed, random
 * solitaires and game publishing are turned off, and the developer, home page, support and privacy
 * details come from string resources. One Google services helper is created on first use and then
 * shared by the availability, analytics and rate-app calls. The select page made by
 * createSelectPage is kept so that later configuration changes can refit its grid columns.
 */
package com.telsafen.android.ui;

import android.content.res.Configuration;

import com.telsafen.android.ads.ConsentInfo;
import com.telsafen.android.ads.GoogleConsentInfo;
import com.telsafen.android.ads.MiniBanner;
import com.telsafen.android.custom.CustomGame;
import com.telsafen.android.select.BaseSelectPage;
import com.telsafen.android.select.SelectPage;
import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public abstract class SingleGameActivity extends GameActivity {
	/**
	 * Stays null until the first getGoogleServices call creates it, and then holds that single
	 * instance.
	 */
	private GoogleServices googleServices;
	/**
	 * Set only by createSelectPage, so it is null until the base class has asked for the page.
	 */
	private SelectPage selectPage;

	/**
	 * Each concrete subclass has to supply this; no code in this class calls it.
	 */
	public abstract CustomGame newCustomGame();

	@Override
	public BaseSelectPage createSelectPage() {
		selectPage = new SelectPage(this);
		return selectPage;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Before createSelectPage has run there is no page, so a rotation at that point only
		// reaches the base class.
		if (selectPage != null)
			selectPage.updateGridColumnCount(newConfig);
	}

	@Override
	public boolean isFixedFavorites() {
		return true;
	}

	@Override
	public boolean allowRandomSolitaire() {
		return false;
	}

	@Override
	public boolean allowPublishGame() {
		return false;
	}

	// also called from the app loader thread, possibly before onCreate has returned
	private synchronized GoogleServices getGoogleServices() {
		// The check and the creation run under the instance lock, so the loader thread and the UI
		// thread cannot each build a helper.
		if (googleServices == null)
			googleServices = new GoogleServices(this);
		return googleServices;
	}

	@Override
	public boolean isGooglePlayServicesAvailable() {
		return getGoogleServices().isAvailable();
	}

	@Override
	public void setAnalyticsUserProperty(String id, String value) {
		getGoogleServices().setAnalyticsUserProperty(id, value);
	}

	@Override
	public void rateApp() {
		getGoogleServices().rateApp();
	}

	@Override
	public ConsentInfo getConsentInfo() {
		// Each call builds a new consent object; none is cached here.
		return new GoogleConsentInfo(this);
	}

	@Override
	public String getDeveloper() {
		return getString(R.string.author);
	}

	@Override
	public String getHomePage() {
		return getString(R.string.home_page);
	}

	@Override
	public String getSupportEMail() {
		return getString(R.string.support_email);
	}

	@Override
	public URL getPrivatePolicy() throws MalformedURLException {
		// Throws MalformedURLException when the privacy_policy string is not a valid URL.
		return new URL(getString(R.string.privacy_policy));
	}

	@Override
	public String getAdsConfigFile() {
		return "freecell.xml";
	}

	/**
	 * Adds no default fullscreen ads and leaves the vector as it was passed in.
	 */
	@Override
	public void initDefaultFullscreenAds(Vector<String> ads) {
	}

	@Override
	public void initMiniBanners(Vector<MiniBanner> banners) {
		// The rate banner is offered only while RATE_APP_SHOWN is false; its icon is tinted with
		// the victory text colour and it opens the rate-app URL.
		if (!get(Flag.RATE_APP_SHOWN))
			banners.add(new MiniBanner(this, Utils.loadIcon(this, R.drawable.icon_rate, get(ColorKey.VICTORY_TEXT)),
					R.string.rate_app, MiniBanner.RATE_APP_URL));
	}
}
