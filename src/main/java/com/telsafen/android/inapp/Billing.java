/*
 * Premium purchase contract: start a purchase or re-check owned purchases.
 */
package com.telsafen.android.inapp;

public interface Billing {
	
	public void buyPremium();
	public void queryPurchases();
}
