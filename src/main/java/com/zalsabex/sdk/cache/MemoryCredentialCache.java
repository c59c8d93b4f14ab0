/*
 * A process-wide singleton holding the guest pair in memory only; nothing here persists it.
 */
package com.zalsabex.sdk.cache;

/** The guest's id and secret for the life of the process. */
public final class MemoryCredentialCache {
    private static final MemoryCredentialCache INSTANCE = new MemoryCredentialCache();
    private volatile String guestId;
    private volatile String guestSecret;

    public static MemoryCredentialCache getInstance() {
        return INSTANCE;
    }

    public String getGuestId() {
        return guestId;
    }

    public String getGuestSecret() {
        return guestSecret;
    }

    /**
     * synchronized so that two saves cannot interleave their fields.
     */
    public synchronized void saveCredentials(String id, String secret) {
        guestId = id;
        guestSecret = secret;
    }

    public synchronized void clear() {
        // Sets both to null; the getters answer null until the next save.
        saveCredentials(null, null);
    }
}
