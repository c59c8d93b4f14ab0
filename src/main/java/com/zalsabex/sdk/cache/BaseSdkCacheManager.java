/*
 * Each instance binds one key in a shared private preferences file. Subclasses read and write
 * through getCachedValue and putCachedValue, so all such cached values share that file under
 * different keys.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

/** One cached value in the SDK's preferences file. */
public class BaseSdkCacheManager {
    private static final String FILE = "com.zalsabex.sdk.cache";
    protected final SharedPreferences prefs;
    private final String key;

    protected BaseSdkCacheManager(Context context, String key) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        this.key = key;
    }

    /** The cache of the session record. */
    public static BaseSdkCacheManager getInstance(Context context) {
        // Always a new SharedPrefsSessionCache; instances share state only through the file.
        return new SharedPrefsSessionCache(context);
    }

    /** The raw cached value; "" when nothing is cached. */
    public String getCachedValue() {
        return prefs.getString(key, "");
    }

    protected void putCachedValue(String value) {
        // apply() writes to disk in the background, but reads in this process see the new value at
        // once.
        prefs.edit().putString(key, value).apply();
    }
}
