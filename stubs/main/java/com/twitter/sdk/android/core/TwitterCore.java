// Stand-in for the Twitter Kit sign-in SDK (not served by the registry): only the members the program calls.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore INSTANCE = new TwitterCore();
    private final SessionManager sessionManager = new SessionManager();

    /**
     * Needs no Twitter.initialize, unlike Twitter Kit's.
     */
    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
