// Stand-in for the Google Play Billing library, which no registry serves here: it connects, finds no purchase and never completes one.
// A test builds a Purchase with the constructor and puts it in BillingClient.testPurchases.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
	private final List<String> products;
	private final int purchaseState;
	boolean acknowledged;
	private final String purchaseToken;
	private final String orderId;
	private final long purchaseTime;

	public interface PurchaseState {
		int PURCHASED = 1;
	}

	/**
	 * The library instead parses purchase JSON and a signature.
	 */
	public Purchase(List<String> products, int purchaseState, boolean acknowledged, String purchaseToken,
			String orderId, long purchaseTime) {
		this.products = products;
		this.purchaseState = purchaseState;
		this.acknowledged = acknowledged;
		this.purchaseToken = purchaseToken;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
	}

	public List<String> getProducts() {
		return products;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public String getOrderId() {
		return orderId;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}
}
