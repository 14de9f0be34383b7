/*
 * Adapts the Yandex interstitial ad SDK to the AdProvider contract, reporting every outcome to the
 * activity's ad manager. `init` creates the loader, whose listener stores a loaded ad and reports
 * success or failure. `showFullscreenAd` attaches the event listener to the held ad and shows it.
 * After a dismissal or a failure to show, the ad is dropped and the manager is told. `init` must
 * run before `loadFullscreenAd`; after `destroy`, loads do nothing until `init` runs again.
 */
package com.telsafen.android.ads;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telsafen.android.ui.GameActivity;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

public class YandexAds implements AdProvider {
    private static final String TAG = "YandexAds";

    private final GameActivity activity;
    private final String adUnitId;
    private InterstitialAd interstitialAd =  null;
    private InterstitialAdLoader adLoader = null;

    /**
     * Attached to an ad only when it is shown, and detached when the ad is discarded.
     */
    private final InterstitialAdEventListener adListener = new InterstitialAdEventListener() {
        @Override
        public void onAdShown() {}

        @Override
        public void onAdFailedToShow(@NonNull AdError adError) {
            Log.e(TAG, adError.getDescription());
            // A failure to show is treated as a dismissal, so the manager's flow continues either
            // way.
            onAdDismissed();
        }

        @Override
        public void onAdDismissed() {
            // A shown ad is not reused; the next show needs a new load.
            destroyInterstitialAd();
            YandexAds.this.activity.getAdManager().onDismissInterstitialAd();
        }

        @Override
        public void onAdClicked() {}

        @Override
        public void onAdImpression(@Nullable ImpressionData impressionData) {}
    };

    public YandexAds(GameActivity activity, String adUnitId) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    @Override
    public void init() {
        adLoader = new InterstitialAdLoader(activity);
        adLoader.setAdLoadListener(new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // Replaces any ad still held from an earlier load.
                YandexAds.this.interstitialAd = interstitialAd;
                activity.getAdManager().onReceiveInterstitialAd(YandexAds.this);
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                activity.getAdManager().onFailedToReceiveInterstitialAd(YandexAds.this);
            }
        });
    }

    @Override
    public void destroy() {
        destroyInterstitialAd();
        if (adLoader != null) {
            // Detaching the listener stops late load results from reaching the manager.
            adLoader.setAdLoadListener(null);
            adLoader = null;
        }
    }

    private void destroyInterstitialAd() {
        if (interstitialAd != null) {
            // The listener is removed before the reference is dropped, so the discarded ad no
            // longer calls back here.
            interstitialAd.setAdEventListener(null);
            interstitialAd = null;
        }
    }

    @Override
    public void onStop() {
        // A loaded but unshown ad is discarded when the activity stops, so a new load is needed
        // afterwards.
        destroyInterstitialAd();
    }

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

    @Override
    public void loadFullscreenAd() {
        // Does nothing before `init` or after `destroy`.
        if (adLoader != null) {
            final AdRequestConfiguration adRequestConfiguration =
                    new AdRequestConfiguration.Builder(adUnitId).build();
            adLoader.loadAd(adRequestConfiguration);
        }
    }

    @Override
    public boolean showFullscreenAd() {
        // False means no ad was loaded and nothing was shown.
        if (interstitialAd != null) {
            interstitialAd.setAdEventListener(adListener);
            interstitialAd.show(activity);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getName() {
        return "yandex";
    }

    @Override
    public boolean isAvailable() {
        // Always reports true, whatever the load state.
        return true;
    }

    /**
     * Has no effect for this provider.
     */
    @Override
    public void setMuted(boolean muted) {
    }
}
