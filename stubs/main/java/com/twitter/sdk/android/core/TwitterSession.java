// Stand-in for the Twitter Kit sign-in SDK (not served by the registry): only the members the program calls.
package com.twitter.sdk.android.core;

/**
 * Carries no user id or name.
 */
public class TwitterSession {
    private final TwitterAuthToken authToken;

    public TwitterSession(TwitterAuthToken authToken) {
        this.authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
