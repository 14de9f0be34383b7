/*
 * Abstraction for asking an ad consent service to refresh its status.
 */
package com.telsafen.android.ads;

public interface ConsentInfo {
    void requestConsentInfoUpdate();
}
