// Stand-in for the Google Play Billing library, which no registry serves here: it connects, finds no purchase and never completes one.
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
