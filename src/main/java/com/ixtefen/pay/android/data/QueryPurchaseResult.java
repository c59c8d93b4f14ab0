/*
 * Holds, as given, the product ids a purchase query returned.
 */
package com.ixtefen.pay.android.data;

import java.util.Set;

/** The ids of the products the store says the user owns. */
public class QueryPurchaseResult {
    public final Set<String> productIds;

    /**
     * The caller's set itself is stored, not copied, so later changes to it show here.
     */
    public QueryPurchaseResult(Set<String> productIds) {
        this.productIds = productIds;
    }
}
