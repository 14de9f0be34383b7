// Stand-in for the Yandex Mobile Ads SDK, which no registry serves here: there is no ad service, so no ad is ever loaded.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

public interface InterstitialAd {
	void setAdEventListener(InterstitialAdEventListener listener);

	void show(Activity activity);
}
