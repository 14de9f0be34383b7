/*
 * Coordinates fullscreen ads for a GameActivity. The constructor takes the providers, the default
 * fullscreen ads and the mini banners from the activity, and init() starts the providers before
 * loading AdsConfig with this object as listener. When the config arrives, disabled providers are
 * dropped, the rest are reordered, and the fallback popup and banners are rebuilt.
 * loadInterstitialAd tries the available providers one at a time. The package-private success and
 * failure callbacks move a state machine guarded by mutex, and showInterstitialAd later shows the
 * ready provider's ad or the fallback popup.
 */
package com.telsafen.android.ads;

import android.content.res.Resources;
import android.util.Log;
import android.view.InflateException;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.ui.GameActivity;

import java.util.Collections;
import java.util.Vector;

public class AdManager implements AdsConfig.Listener {
    private final GameActivity activity;
    /**
     * Seeded by the activity, then extended with the config's fullscreen ads and handed to the
     * fallback popup.
     */
    private final Vector<String> defaultFullscreenAds = new Vector<>();
    private final Vector<MiniBanner> miniBanners = new Vector<>();

    /**
     * This array is replaced when the config disables providers, so lifecycle and mute calls reach
     * only the providers left after filtering.
     */
    private AdProvider[] allProviders;
    private boolean isInitialized = false;
    private FullscreenAdPopup defaultPopup;

    public AdManager(GameActivity activity) {
        this.activity = activity;
        allProviders = activity.createAdProviders();

        activity.initDefaultFullscreenAds(defaultFullscreenAds);
        activity.initMiniBanners(miniBanners);
    }

    /**
     * Synchronized together with the isInitialized flag, so a repeated call neither re-inits
     * providers nor reloads the config.
     */
    public synchronized void init() {
        if (isInitialized)
            return;

        for(AdProvider provider : allProviders)
            provider.init();
        isInitialized = true;

        AdsConfig.load(activity, this);

        // Consent info is refreshed only for non-premium users whose CONSENT_FORM flag is unset.
        if (!activity.isPremium() && !activity.get(Flag.CONSENT_FORM)) {
            ConsentInfo info = activity.getConsentInfo();
            if (info != null)
                info.requestConsentInfoUpdate();
        }
    }

    /**
     * NONE is idle, LOADING means currentProvider is fetching, READY means currentProvider holds
     * an ad, and NO_ADS means no provider delivered and the fallback popup is used.
     */
    public enum State {NONE, LOADING, READY, NO_ADS}

    public boolean isLoadAdsInBackground() {
        return activity.get(Flag.LOAD_ADS_IN_BACKGROUND);
    }

    public void destroy() {
        if (isInitialized) {
            for(AdProvider provider : allProviders)
                provider.destroy();
        }
    }

    public void onResume() {
        if (!activity.isPremium() && isInitialized) {
            for(AdProvider provider : allProviders)
                provider.onResume();
            // The background preload restarts only from the idle state, so a load or ad that is
            // already pending is kept.
            if (state == State.NONE && isLoadAdsInBackground()) {
                loadInterstitialAd();
            }
        }
    }

    public void onPause() {
        if (!activity.isPremium() && isInitialized) {
            for(AdProvider provider : allProviders)
                provider.onPause();
        }
    }

    public void onStop() {
        if (!activity.isPremium() && isInitialized) {
            for(AdProvider provider : allProviders)
                provider.onStop();
            // Stopping discards any pending or ready ad, so the next onResume starts a fresh load
            // cycle.
            state = State.NONE;
            currentProvider = null;
        }
    }

    public MiniBanner[] getMiniBanners() {
        int size = miniBanners.size();
        MiniBanner[] result = new MiniBanner[size];
        // With no banners the result is a zero-length array, never null.
        if (size > 0)
            miniBanners.toArray(result);
        return result;
    }

    public void setMuted(boolean value) {
        for(AdProvider provider : allProviders)
            provider.setMuted(value);
    }

    @Override
    public void onAdsConfigLoaded(AdsConfig config) {
        // Each disabled name removes at most the first provider whose getName matches. The array
        // is rebuilt only when something was actually removed.
        String[] disabledProviders = config.getDisabledProviders();
        if (disabledProviders.length > 0) {
            Vector<AdProvider> enabledProviders = new Vector<>();
            Collections.addAll(enabledProviders, allProviders);
            for(String disabled : disabledProviders) {
                for(int i = 0; i < enabledProviders.size(); i++) {
                    if (disabled.equals(enabledProviders.get(i).getName())) {
                        enabledProviders.remove(i);
                        break;
                    }
                }
            }
            if (enabledProviders.size() != allProviders.length) {
                allProviders = new AdProvider[enabledProviders.size()];
                enabledProviders.toArray(allProviders);
            }
        }

        // Named providers move to the front in the listed order, and unmatched names are skipped.
        // A repeated name finds nothing because its provider was already removed. Leftovers keep
        // their relative order. Example: [A,B,C] with order [C,X,A] becomes [C,A,B]. index never
        // exceeds the length because each provider is placed once.
        String[] order = config.getOrderOfProvider();
        if (order.length > 0) {
            Vector<AdProvider> remaining = new Vector<>();
            Collections.addAll(remaining, allProviders);
            int index = 0;
            for(String name : order) {
                for(int i = 0; i < remaining.size(); i++) {
                    if (name.equals(remaining.get(i).getName())) {
                        AdProvider provider = remaining.remove(i);
                        if (provider != null)
                            allProviders[index++] = provider;
                        break;
                    }
                }
            }
            for(AdProvider provider : remaining)
                allProviders[index++] = provider;
        } else {
            // Without an explicit order, the matching provider is moved to slot 0 and the ones
            // before it shift right. Example: [A,B,C] with primary C becomes [C,A,B]. The loop
            // starts at 1 because a match at slot 0 is already first.
            String primary = config.getPrimaryProvider();
            if (primary != null) {
                for (int i = 1; i < allProviders.length; i++) {
                    AdProvider provider = allProviders[i];
                    if (primary.equals(provider.getName())) {
                        while (i > 0) {
                            allProviders[i] = allProviders[i - 1];
                            i--;
                        }
                        allProviders[0] = provider;
                        break;
                    }
                }
            }
        }

        // Rebuilding from the activity's defaults before appending the config keeps repeated
        // config loads from accumulating duplicates.
        defaultFullscreenAds.clear();
        activity.initDefaultFullscreenAds(defaultFullscreenAds);

        Collections.addAll(defaultFullscreenAds, config.getFullscreenAds());
        // If popup construction throws, defaultPopup stays null, so a later total failure ends in
        // NONE instead of NO_ADS.
        activity.post(() -> {
            try {
                if (defaultPopup == null)
                    defaultPopup = new FullscreenAdPopup(activity);
                defaultPopup.setFullscreenAds(defaultFullscreenAds);
            } catch (InflateException e) {
                e.printStackTrace();
            }
        });

        // Banners are rebuilt the same way: activity defaults first, then one MiniBanner per
        // config banner.
        miniBanners.clear();
        activity.initMiniBanners(miniBanners);
        Resources res = activity.getResources();
        for(AdsConfig.Banner banner : config.getBanners()) {
            miniBanners.add(new MiniBanner(res, banner));
        }
        activity.post(activity::adsSettingsUpdated);
    }

    @Override
    public void onAdsConfigFail() {
        Log.d("AdManager", "ads config fail");
        // The activity is notified on failure too, so it proceeds with the defaults set in the
        // constructor.
        activity.adsSettingsUpdated();
    }

    /**
     * A snapshot of the available providers for one load cycle; currentIndex walks it in order.
     */
    private final Vector<AdProvider> providers = new Vector<>();
    private AdProvider currentProvider = null;
    private final Object mutex = new Object();
    private int currentIndex;
    private State state = State.NONE;

    public void loadInterstitialAd() {
        synchronized (mutex) {
            if (state == State.LOADING || state == State.READY)
                return;

            providers.clear();
            for(AdProvider provider : allProviders) {
                if (provider.isAvailable())
                    providers.add(provider);
            }
            // With nothing available the listener gets null, and the state becomes NO_ADS even
            // when defaultPopup is null.
            if (providers.isEmpty()) {
                state = State.NO_ADS;
                if (listener != null)
                    listener.onInterstitialAdReady(null);
                return;
            }
            state = State.LOADING;
            currentIndex = 0;
            currentProvider = providers.get(0);
            currentProvider.loadFullscreenAd();
        }
    }

    /**
     * Returns true only when the provider or the popup reports showing. In the NONE or LOADING
     * state it returns false and leaves the state unchanged.
     */
    public boolean showInterstitialAd() {
        synchronized (mutex) {
            boolean result = false;
            switch (state) {
                case READY:
                    activity.hideAdsLoading();
                    if (currentProvider != null) {
                        result = currentProvider.showFullscreenAd();
                        currentProvider = null;
                    }
                    state = State.NONE;
                    break;
                case NO_ADS:
                    activity.hideAdsLoading();
                    if (defaultPopup != null)
                        result = defaultPopup.show();
                    state = State.NONE;
                    break;
            }
            return result;
        }
    }

    void onFailedToReceiveInterstitialAd(AdProvider provider) {
        synchronized (mutex) {
            // Ignores late failures from a provider that is no longer current, and failures
            // arriving after an ad is already READY.
            if ((provider != currentProvider) || (state == State.READY))
                return;

            // try the next available provider
            currentIndex++;
            if (currentIndex < providers.size()) {
                state = State.LOADING;
                currentProvider = providers.get(currentIndex);
                currentProvider.loadFullscreenAd();
            } else {
                // NO_ADS is set only when a fallback popup exists; otherwise NONE allows a later
                // load to retry. The background retry waits 60 * 1000 ms.
                state = (defaultPopup != null) ? State.NO_ADS : State.NONE;
                if (listener != null)
                    listener.onInterstitialAdReady(null);
                if (isLoadAdsInBackground())
                    activity.postDelayed(this::loadInterstitialAd, 60 * 1000);
            }
        }
    }

    /**
     * Success is accepted from any provider without checking currentProvider, and that provider
     * becomes the one shown.
     */
    void onReceiveInterstitialAd(AdProvider provider) {
        synchronized (mutex) {
            state = State.READY;
            currentProvider = provider;
            if (listener != null)
                listener.onInterstitialAdReady(provider);
        }
    }

    /**
     * Runs outside mutex. loadInterstitialAd takes the lock itself and sees NONE, so it starts a
     * new cycle.
     */
    void onDismissInterstitialAd() {
        state = State.NONE;
        if (isLoadAdsInBackground()) {
            loadInterstitialAd();
        }
    }

    public GameActivity getActivity() {
        return activity;
    }

    public State getState() {
        return state;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public interface ReadyListener {
        void onInterstitialAdReady(AdProvider provider);
    }

    /**
     * Receives the provider on success, and null when the providers are exhausted or none is
     * available.
     */
    private ReadyListener listener = null;

    public void setReadyListener(ReadyListener listener) {
        this.listener = listener;
    }
}
