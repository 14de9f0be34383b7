// Stand-in for the Yandex Mobile Ads SDK, which no registry serves here: there is no ad service, so no ad is ever loaded.
package com.yandex.mobile.ads.common;

public class AdRequestError {
	private final String description;

	public AdRequestError(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
