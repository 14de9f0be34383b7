/*
 * Connects to Google Play Billing for one in-app product and reports premium status to the
 * GameActivity. The constructor builds the client and starts connecting on a new thread. A
 * successful setup gives the activity this object, then fetches product details into
 * mProductDetails and queries owned purchases. Query responses and purchase updates both go
 * through checkPurchases. It acknowledges a bought premium item and calls setPremium, or else
 * calls noPurchases. buyPremium can only offer products whose details have already arrived.
 */
package com.telsafen.android.inapp;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.telsafen.android.solitairesgms.R;
import com.telsafen.android.ui.GameActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class GooglePlayBilling implements Billing, BillingClientStateListener, 
ProductDetailsResponseListener, PurchasesUpdatedListener, PurchasesResponseListener {
	
	private final GameActivity mActivity;
	private final BillingClient mBillingClient;
	/**
	 * Product id that is matched against every product of each purchase.
	 */
	private final String PREMIUM_SKU_ID;

	/**
	 * Synchronized list of fetched product details. It stays empty until an OK details response,
	 * and each OK response appends without clearing.
	 */
	private final Vector<ProductDetails> mProductDetails = new Vector<ProductDetails>();
	
	public GooglePlayBilling(GameActivity activity, String premiumSkuId) {
		mActivity = activity;
		PREMIUM_SKU_ID = premiumSkuId;
				
		// The listener set here receives onPurchasesUpdated for purchases made through buyPremium.
		mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
		// The setup result arrives later in onBillingSetupFinished, so nothing else may use the
		// client until then.
		new Thread(() -> mBillingClient.startConnection(this)).start();
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		// Any non-OK code reports failure and skips both queries.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
			mActivity.onBillingSetupFail();
		else {
			// The activity receives this object before the queries start, so it already holds the
			// Billing when their results come back.
			mActivity.onBillingCreated(this);
        	querySkuDetails();
        	queryPurchases();
		}
	}

	/**
	 * Requests details for the premium product only, as an INAPP type. The answer goes to
	 * onProductDetailsResponse.
	 */
	private void querySkuDetails() {
		List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();
		productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(PREMIUM_SKU_ID)
				.setProductType(BillingClient.ProductType.INAPP).build());

		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder().setProductList(productList).build();

		mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
	}

	@Override
	public void onBillingServiceDisconnected() {
		// No reconnect is attempted here; the activity handles the loss.
		mActivity.onBillingDisconnected();
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// A null list or a non-OK code, such as a cancelled purchase, is ignored without calling
		// noPurchases.
		if (purchases != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
			checkPurchases(purchases);
	}

	@Override
	public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
			mProductDetails.addAll(productDetailsList);
	}

	/**
	 * Premium is reported for the first purchase that contains the premium id and is in PURCHASED
	 * state. Any other list ends in noPurchases. Example: a list holding one PENDING premium
	 * purchase matches no case, the loops finish, and noPurchases is called. An empty list reaches
	 * noPurchases at once.
	 */
	private void checkPurchases(List<Purchase> purchases) {
		for (Purchase purchase : purchases) {
			for (String productId : purchase.getProducts()) {
				if (PREMIUM_SKU_ID.equals(productId)) {
					switch (purchase.getPurchaseState()) {
						case Purchase.PurchaseState.PURCHASED:
							if (!purchase.isAcknowledged()) {
								AcknowledgePurchaseParams acknowledgePurchaseParams =
										AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken())
												.build();
								// The acknowledgement result is ignored, and premium is granted
								// either way.
								mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {});
							}
							// The order id and purchase date are joined with a <br> tag. The date
							// comes from the purchase time in milliseconds, formatted in the
							// default locale.
							mActivity.setPremium(mActivity.getString(R.string.order_id) + ": " + purchase.getOrderId() + "<br>" +
									mActivity.getString(R.string.purchase_time) + ": " + DateFormat.getDateInstance().format(new Date(purchase.getPurchaseTime())));
							// Returning here keeps noPurchases from running after premium was set.
							return;
					}
				}
			}
		}

		mActivity.noPurchases();
	}

	@Override
	public void queryPurchases() {
		// Asks for the INAPP purchases the account owns. The answer goes to
		// onQueryPurchasesResponse.
		mBillingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				this);
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
		// A non-OK response leaves the premium state unchanged.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
			checkPurchases(purchases);
	}

	@Override
	public void buyPremium() {
    	// Any exception is printed and swallowed, so a failed launch shows nothing to the user.
    	try {
    		List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>();
    		// Adds one entry for each stored product. With no details yet, the flow is built from
    		// an empty list.
    		for (ProductDetails details: mProductDetails) {
				productDetailsParamsList.add(
						BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build());
			}

			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
			mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
	}
}
