// Stand-in for the Yandex Mobile Ads SDK, which no registry serves here: there is no ad service, so no ad is ever loaded.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

public class InterstitialAdLoader {
	private InterstitialAdLoadListener listener;

	public InterstitialAdLoader(Context context) {
	}

	public void setAdLoadListener(InterstitialAdLoadListener listener) {
		this.listener = listener;
	}

	/**
	 * The configuration, ad unit included, is ignored here.
	 */
	public void loadAd(AdRequestConfiguration configuration) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null)
				listener.onAdFailedToLoad(new AdRequestError("No ad could be loaded: there is no ad service"));
		});
	}
}
