// Stand-in for the Yandex Mobile Ads SDK, which no registry serves here: there is no ad service, so no ad is ever loaded.
package com.yandex.mobile.ads.interstitial;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface InterstitialAdEventListener {
	void onAdShown();

	void onAdFailedToShow(AdError error);

	void onAdDismissed();

	void onAdClicked();

	void onAdImpression(ImpressionData impressionData);
}
