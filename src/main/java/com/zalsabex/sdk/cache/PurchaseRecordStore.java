/*
 * An instance wrapper over its own preferences file, keyed by purchase token.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

/** Purchase tokens already credited by the payment server, so none is credited twice. */
public final class PurchaseRecordStore {
    private final SharedPreferences prefs;

    private PurchaseRecordStore(Context context) {
        prefs = context.getSharedPreferences("com.zalsabex.sdk.purchase_records", Context.MODE_PRIVATE);
    }

    public static PurchaseRecordStore getInstance(Context context) {
        // Builds a new instance on each call; state lives only in the file.
        return new PurchaseRecordStore(context);
    }

    public boolean containsRecord(Context context, String purchaseToken) {
        return prefs.contains(purchaseToken);
    }

    public void saveRecord(Context context, String purchaseToken) {
        // The value is the time of saving; a check looks only at whether the key exists.
        prefs.edit().putLong(purchaseToken, System.currentTimeMillis()).apply();
    }
}
