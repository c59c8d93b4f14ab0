// Stand-in for Google Play Billing's QueryProductDetailsResult (Billing Library 8.x).
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;
    private final List<UnfetchedProduct> unfetchedProductList;

    private QueryProductDetailsResult(List<ProductDetails> details, List<UnfetchedProduct> unfetched) {
        this.productDetailsList = details;
        this.unfetchedProductList = unfetched;
    }

    public static QueryProductDetailsResult create(List<ProductDetails> details, List<UnfetchedProduct> unfetched) {
        return new QueryProductDetailsResult(details, unfetched);
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }

    public List<UnfetchedProduct> getUnfetchedProductList() {
        return unfetchedProductList;
    }
}
