/*
 * Holds the client id in a volatile static. setClientId must run before a Google login, because
 * until then getClientId returns null and that null goes into the sign-in request.
 */
package com.zalsabex.sdk;

/** The game's Google server client id, for the Google and Play Games sign-in. */
public final class GoogleConfig {
    private static volatile String clientId;

    private GoogleConfig() {
    }

    public static void setClientId(String id) {
        clientId = id;
    }

    public static String getClientId() {
        return clientId;
    }
}
