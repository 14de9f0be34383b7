// Stand-in for the Google Play Billing library, which no registry serves here: it connects, finds no purchase and never completes one.
package com.android.billingclient.api;

public class QueryPurchasesParams {

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * Type ignored, unlike library.
		 */
		public Builder setProductType(String productType) {
			return this;
		}

		public QueryPurchasesParams build() {
			return new QueryPurchasesParams();
		}
	}
}
