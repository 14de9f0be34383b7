// Stand-in for the Google Mobile Ads (AdMob) SDK, which no registry serves here: there is no ad service, so no ad is ever loaded.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {

	public static class Builder {
		public Builder setTestDeviceIds(List<String> testDeviceIds) {
			return this;
		}

		public RequestConfiguration build() {
			return new RequestConfiguration();
		}
	}
}
