// Stand-in for the Google Mobile Ads (AdMob) SDK, which no registry serves here: there is no ad service, so no ad is ever loaded.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

	public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
		// Always fails, posted to the main thread.
		new Handler(Looper.getMainLooper()).post(() ->
				callback.onAdFailedToLoad(new LoadAdError("No ad could be loaded: there is no ad service")));
	}

	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

	public abstract void show(Activity activity);
}
