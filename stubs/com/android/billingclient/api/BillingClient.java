// Stand-in for the Google Play Billing library, which no registry serves here: it connects, finds no purchase and never completes one.
// The only way to own a purchase is a test's own call: fill testPurchases, which queryPurchasesAsync then returns.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
	public static final List<Purchase> testPurchases = new ArrayList<>();

	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface BillingResponseCode {
		int OK = 0;
		int ITEM_UNAVAILABLE = 4;
	}

	public interface ProductType {
		String INAPP = "inapp";
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			return this;
		}

		public BillingClient build() {
			return new BillingClient();
		}
	}

	public void startConnection(BillingClientStateListener listener) {
		handler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
		handler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>()));
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
		handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(testPurchases)));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		handler.post(() -> {
			for (Purchase purchase : testPurchases)
				if (purchase.getPurchaseToken().equals(params.purchaseToken))
					purchase.acknowledged = true;
			listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
		});
	}

	/* No product can be bought here: the flow never reports a purchase. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
	}
}
