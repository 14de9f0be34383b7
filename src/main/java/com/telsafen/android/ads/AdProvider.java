/*
 * Operations every ad network wrapper implements: lifecycle forwarding, config name matching, and
 * fullscreen loading and showing.
 */
package com.telsafen.android.ads;

public interface AdProvider {
    void init();
    void destroy();
    void onResume();
    void onPause();
    void onStop();
    void setMuted(boolean value);
    String getName();
    boolean isAvailable();

    void loadFullscreenAd();
    boolean showFullscreenAd();
}
