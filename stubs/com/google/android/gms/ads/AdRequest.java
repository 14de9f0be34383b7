// Stand-in for the Google Mobile Ads (AdMob) SDK, which no registry serves here: there is no ad service, so no ad is ever loaded.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

	public static class Builder {
		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
