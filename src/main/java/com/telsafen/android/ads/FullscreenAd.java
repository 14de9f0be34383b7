/*
 * Keeps one fullscreen ad loading or loaded by rotating through the ad manager's providers, and
 * does nothing of this for premium users. run() asks the current provider to load when nothing is
 * pending. Providers answer through onReceive or onFailedToReceive, and show() displays the loaded
 * ad or falls back to the default popup. A failure moves on to the next provider; once every
 * provider has failed in a row, loading retries after sixty seconds. mState, mCurrent and
 * mFailCount are shared by all of these calls.
 */
package com.telsafen.android.ads;

import android.view.InflateException;

import com.telsafen.android.ui.GameActivity;

import java.util.Vector;

public class FullscreenAd implements Runnable {
    private final static int STATE_NO_AD = 0;
    private final static int STATE_LOADING = 1;
    private final static int STATE_LOADED = 2;

    private final GameActivity mActivity;

    private AdProvider[] mProviders;
    private FullscreenAdPopup mDefaultPopup;
    /**
     * Index into mProviders of the provider that is loading or holding the current ad.
     */
    private int mCurrent = 0;
    /**
     * Consecutive load failures since the last success or reset, compared against the provider
     * count.
     */
    private int mFailCount = 0;
    private int mState = STATE_NO_AD;

    FullscreenAd(GameActivity activity) {
        mActivity = activity;
        mProviders = mActivity.getAdManager().getAdProviders();
    }

    public GameActivity getActivity() {
        return mActivity;
    }

    void onFailedToReceive() {
        if (mActivity.isPremium()) {
            mState = STATE_NO_AD;
            return;
        }

        if (mProviders.length > 0) {
            // Example with three providers: a failure at index 2 wraps to 0, and the third
            // consecutive failure ends the chain instead of loading again.
            mCurrent = (mCurrent + 1) % mProviders.length;
            if (++mFailCount < mProviders.length) {
                mProviders[mCurrent].loadFullscreenAd(this);
            } else {
                mState = STATE_NO_AD;
                // With a primary provider the next round restarts at index 0; otherwise it
                // continues from where the rotation stopped.
                if (mActivity.getAdManager().hasPrimaryAdProvider()) {
                    mCurrent = 0;
                }
                mFailCount = 0;

                // The delayed retry goes through run(), which loads only if mState is still no-ad.
                mActivity.postDelayed(this, 60000L);
            }
        }
    }

    void onReceive() {
        mState = STATE_LOADED;
        mFailCount = 0;

        mActivity.restorePurchasesAgain();
    }

    void onDismissFullScreenAd() {
        try {
            final AdManager manager = mActivity.getAdManager();

            mState = STATE_NO_AD;
            if (mProviders.length > 0) {
                if (manager.hasPrimaryAdProvider()) {
                    mCurrent = 0;
                } else {
                    // Without a primary provider each dismissal advances, so successive ads come
                    // from different providers.
                    mCurrent = (mCurrent + 1) % mProviders.length;
                }

                run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateAdProviderList() {
        mProviders = mActivity.getAdManager().getAdProviders();
        mCurrent = 0;
        mFailCount = 0;
        if (mProviders != null && mProviders.length > 0) {
            run();
        }
    }

    void setDefaultAds(final Vector<String> ads) {
        if (!mActivity.isPremium()) {
            // The popup is built later on the activity's queue, so show() can still find
            // mDefaultPopup null right after this call.
            mActivity.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mDefaultPopup == null) {
                            mDefaultPopup = new FullscreenAdPopup(mActivity);
                        }
                        mDefaultPopup.setFullscreenAds(ads);
                    } catch (InflateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public boolean show() {
        if (mActivity.isPremium()) {
            return false;
        }

        boolean result = false;
        if (mProviders == null || mProviders.length == 0) {
            updateAdProviderList();
        } else {
            // A provider that reports a ready ad is shown even though mState is not loaded; if
            // showing throws, loading restarts at provider 0.
            if (mState != STATE_LOADED && mProviders[mCurrent].isFullscreenAdLoaded(this)) {
                try {
                    mProviders[mCurrent].showFullscreenAd(this);
                    result = true;
                    mState = STATE_NO_AD;
                } catch (Exception e) {
                    try {
                        mCurrent = 0;
                        mProviders[0].loadFullscreenAd(this);
                        mState = STATE_LOADING;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // While loading, nothing is started here and only the default popup below can
                // show.
                switch (mState) {
                    case STATE_NO_AD:
                        run();
                        break;

                    case STATE_LOADED:
                        try {
                            if (mProviders[mCurrent].showFullscreenAd(this)) {
                                return true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // An ad that did not display is discarded and a fresh load begins.
                        mState = STATE_NO_AD;
                        run();
                        break;

                }
            }
        }

        // The default popup covers every path that showed no provider ad, including a call that
        // only refilled the provider list.
        if (!result && mDefaultPopup != null) {
            result = mDefaultPopup.show();
        }

        return result;
    }

    @Override
    public void run() {
        if (!mActivity.isPremium()) {
            try {
                // Prevents a second load while one is pending or an ad is already loaded.
                if (mState == STATE_NO_AD) {
                    mProviders[mCurrent].loadFullscreenAd(this);
                    mState = STATE_LOADING;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
