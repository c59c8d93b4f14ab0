/*
 * A thin wrapper that reads and writes strings.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

/** String values of the SDK kept in encrypted preferences. */
public final class PreferenceStore {
    private final SharedPreferences prefs;

    private PreferenceStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static PreferenceStore get(Context context) {
        // Each call opens a new wrapper over the encrypted file "sdk_preferences".
        return new PreferenceStore(CryptoSharedPreferences.Companion.open(context, "sdk_preferences"));
    }

    public String getString(String key, String defValue) {
        String value = prefs.getString(key, defValue);
        // Also falls back to defValue when a stored null comes back.
        return value == null ? defValue : value;
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
