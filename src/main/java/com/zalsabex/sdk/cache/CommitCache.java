/*
 * Static helpers over a private preferences file that marks purchase tokens.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;

/** Purchases credited by the payment server and acknowledged or consumed, by token, so none is committed twice. */
public final class CommitCache {
    private CommitCache() {
    }

    private static SharedPreferences prefs(Context context) {
        // A file of its own, apart from PurchaseRecordStore's.
        return context.getSharedPreferences("com.zalsabex.sdk.commit_cache", Context.MODE_PRIVATE);
    }

    public static boolean isCached(Context context, Purchase purchase) {
        // Only whether the token key exists counts; the stored time is not read.
        return prefs(context).contains(purchase.getPurchaseToken());
    }

    public static void cachePurchase(Context context, Purchase purchase) {
        // Keyed by purchase token, with the time of caching as the value.
        prefs(context).edit().putLong(purchase.getPurchaseToken(), System.currentTimeMillis()).apply();
    }
}
