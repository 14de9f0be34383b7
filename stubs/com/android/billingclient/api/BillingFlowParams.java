// Stand-in for the Google Play Billing library, which no registry serves here: it connects, finds no purchase and never completes one.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * Ignores the list, which the library keeps.
		 */
		public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams();
		}
	}

	public static class ProductDetailsParams {

		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {
			public Builder setProductDetails(ProductDetails productDetails) {
				return this;
			}

			public ProductDetailsParams build() {
				return new ProductDetailsParams();
			}
		}
	}
}
