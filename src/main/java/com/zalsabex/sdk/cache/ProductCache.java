/*
 * A concurrent map shared by all threads of the process; entries live only in memory.
 */
package com.zalsabex.sdk.cache;

import com.ixtefen.pay.android.ProductItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The store product each purchase was launched for, by hashed account, user and game item. */
public final class ProductCache {
    private static final Map<String, ProductItem> PRODUCTS = new ConcurrentHashMap<>();

    private ProductCache() {
    }

    public static void put(String accountId, String userId, String itemId, ProductItem productItem) {
        // The key joins the three ids with '#', so a later put for the same three ids replaces the
        // earlier product.
        PRODUCTS.put(accountId + "#" + userId + "#" + itemId, productItem);
    }
}
