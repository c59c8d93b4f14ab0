// Stand-in for Google Play Billing's UnfetchedProduct (Billing Library 8.x): a queried product the store did not return.
package com.android.billingclient.api;

public final class UnfetchedProduct {
    private final String productId;
    private final int statusCode;

    UnfetchedProduct(String productId, int statusCode) {
        this.productId = productId;
        this.statusCode = statusCode;
    }

    public String getProductId() {
        return productId;
    }

    /** 3 PRODUCT_NOT_FOUND, 4 NO_ELIGIBLE_OFFER. */
    public int getStatusCode() {
        return statusCode;
    }
}
