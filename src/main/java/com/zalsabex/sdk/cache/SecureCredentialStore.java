/*
 * The persistent counterpart of MemoryCredentialCache. GuestAccount reads it for migration, and
 * MigrateGuestActivity writes and clears it.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

/** The guest's id and secret kept across runs in encrypted preferences. */
public final class SecureCredentialStore {
    private static final String GUEST_ID = "guest_id";
    private static final String GUEST_SECRET = "guest_secret";
    private final SharedPreferences prefs;

    private SecureCredentialStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static SecureCredentialStore getInstance(Context context) {
        // Each call opens a new wrapper over the encrypted file "guest_credentials".
        return new SecureCredentialStore(CryptoSharedPreferences.Companion.open(context, "guest_credentials"));
    }

    public String getGuestId() {
        // Null when no guest has been saved, or after clear.
        return prefs.getString(GUEST_ID, null);
    }

    public String getGuestSecret() {
        return prefs.getString(GUEST_SECRET, null);
    }

    /** Throws when the store could not write them. */
    public void saveCredentials(String id, String secret) {
        // Both keys go in one edit, and commit() writes synchronously and reports whether it
        // succeeded.
        if (!prefs.edit().putString(GUEST_ID, id).putString(GUEST_SECRET, secret).commit()) {
            throw new IllegalStateException("guest credentials not stored");
        }
    }

    public void clear() {
        // Removes every key in the file, synchronously, not only the two guest keys.
        prefs.edit().clear().commit();
    }
}
