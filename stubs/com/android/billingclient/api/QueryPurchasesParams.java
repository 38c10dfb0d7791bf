// Stand-in for Google Play Billing's QueryPurchasesParams (the real library is not served).
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private String productType;

    public String getProductType() {
        return productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        /**
         * Accepts an unset product type, where Play Billing's builder throws.
         */
        public QueryPurchasesParams build() {
            QueryPurchasesParams params = new QueryPurchasesParams();
            params.productType = productType;
            return params;
        }
    }
}
