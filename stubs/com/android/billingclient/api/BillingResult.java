// Stand-in for the Google Play Billing library, which no registry serves here: it connects, finds no purchase and never completes one.
package com.android.billingclient.api;

public class BillingResult {
	private final int responseCode;

	public BillingResult(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
