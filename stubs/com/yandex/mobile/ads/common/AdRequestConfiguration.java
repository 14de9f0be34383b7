// Stand-in for the Yandex Mobile Ads SDK, which no registry serves here: there is no ad service, so no ad is ever loaded.
package com.yandex.mobile.ads.common;

public class AdRequestConfiguration {

	public static class Builder {
		public Builder(String adUnitId) {
		}

		public AdRequestConfiguration build() {
			return new AdRequestConfiguration();
		}
	}
}
