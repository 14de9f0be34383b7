/*
 * Wraps Google Mobile Ads interstitials behind the AdProvider interface so the game's AdManager
 * can load and show full-screen ads. init blocks its caller until the SDK reports it is ready or
 * 30 seconds pass, and isAvailable then reports whether setup finished. At most one interstitial
 * is loading or ready at a time: a non-null adRequest marks a load in progress and a non-null
 * interstitialAd marks an ad ready to show. Load and show results are reported back through the
 * activity's AdManager, and onStop discards both so that a load finishing afterwards is reported
 * as failed.
 */
package com.telsafen.android.ads;

import android.os.Bundle;
import android.util.Log;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.ui.GameActivity;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Collections;
import java.util.Vector;

public class Admob implements AdProvider {
    private static final String TAG = "Admob";

    private final GameActivity activity;
    private final String interstitialID;
    /**
     * Set from the SDK's initialization callback and read by init's wait check and by isAvailable.
     */
    private boolean isInitialized = false;
    private AdRequest adRequest;
    private InterstitialAd interstitialAd;
    /**
     * Guards adRequest and interstitialAd across loadFullscreenAd, the load callbacks and onStop.
     */
    private final Object mutex = new Object();

    public Admob(GameActivity activity, String interstitialID) {
        this.activity = activity;
        this.interstitialID = interstitialID;
    }

    @Override
    public void init() {
        // A local monitor whose only job is to hand completion from the SDK callback to the thread
        // waiting below.
        final Object lock = new Object();
        MobileAds.initialize(activity, status -> {
            Vector<String> devices = new Vector<>();
            Collections.addAll(devices, GameActivity.TEST_DEVICES);
            RequestConfiguration config =
                    new RequestConfiguration.Builder().setTestDeviceIds(devices).build();
            MobileAds.setRequestConfiguration(config);
            // Ads start with app volume zero and muted; setMuted can change the mute state later.
            MobileAds.setAppVolume(0);
            MobileAds.setAppMuted(true);

            isInitialized = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        });

        // wait up to 30 seconds for the SDK initialization to complete
        synchronized (lock) {
            try {
                // Skips the wait when the callback already ran before this block took the lock, so
                // init does not sit out the full 30 seconds.
                if (!isInitialized)
                    lock.wait(30 * 1000);
                Log.d(TAG, "Init complete");
            } catch (InterruptedException e ) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        synchronized (mutex) {
            interstitialAd = null;
            adRequest = null;
        }
    }

    @Override
    public void setMuted(boolean value) {
        MobileAds.setAppMuted(value);
    }

    @Override
    public String getName() {
        return "admob";
    }

    @Override
    public boolean isAvailable() {
        return isInitialized;
    }

    private AdRequest createAdRequest(GameActivity activity) {
        try {
            AdRequest.Builder request = new AdRequest.Builder();
            // When the flag is set, the "npa"="1" extra asks AdMob for non-personalized ads.
            if (activity.get(Flag.NON_PERSONALIZED_ADS)) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            return request.build();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            return null;
        }
    }

    private final InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            Log.d(TAG, "Ad loaded");
            final boolean kept;
            synchronized (mutex) {
                // If onStop cleared adRequest while the load was running, the loaded ad is dropped
                // and reported as a failure instead of being kept.
                kept = adRequest != null;
                if (kept) {
                    Admob.this.interstitialAd = interstitialAd;
                    adRequest = null;
                }
            }
            if (kept)
                activity.getAdManager().onReceiveInterstitialAd(Admob.this);
            else
                activity.getAdManager().onFailedToReceiveInterstitialAd(Admob.this);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError e) {
            Log.d(TAG, e.getMessage());
            synchronized (mutex) {
                interstitialAd = null;
                adRequest = null;
            }
            activity.getAdManager().onFailedToReceiveInterstitialAd(Admob.this);
        }
    };

    @Override
    public void loadFullscreenAd() {
        synchronized (mutex) {
            // Returns without any callback when an ad is already ready or loading, so repeated
            // calls never start a second request.
            if ((interstitialAd != null) || (adRequest != null))
                return;

            AdManager manager = activity.getAdManager();
            adRequest = createAdRequest(activity);
            if (adRequest == null) {
                manager.onFailedToReceiveInterstitialAd(this);
                return;
            }
            try {
                InterstitialAd.load(activity, interstitialID, adRequest, loadCallback);
            }
            catch (NoClassDefFoundError | Exception e) {
                e.printStackTrace();
                // Clearing the in-flight marker lets a later call try loading again.
                adRequest = null;
                manager.onFailedToReceiveInterstitialAd(this);
            }
        }
    }

    private final FullScreenContentCallback showCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            activity.getAdManager().onDismissInterstitialAd();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError e) {
            Log.d(TAG, e.getMessage());
            // A failed show drops the ad and still reports a dismissal, so the manager resumes as
            // if the ad had closed.
            interstitialAd = null;
            activity.getAdManager().onDismissInterstitialAd();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Each ad is shown once and then cleared, so the next loadFullscreenAd can fetch a
            // fresh one.
            interstitialAd = null;
        }
    };

    @Override
    public boolean showFullscreenAd() {
        // Returns false when no ad is ready, leaving the caller to decide whether to load one.
        if (interstitialAd == null)
            return false;

        interstitialAd.setFullScreenContentCallback(showCallback);
        interstitialAd.show(activity);
        return true;
    }
}
