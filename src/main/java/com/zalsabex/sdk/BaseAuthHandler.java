package com.zalsabex.sdk;

import android.content.Intent;

/** One way of logging in, tried by AuthTypes; it answers through host.onAuthComplete. */
public abstract class BaseAuthHandler {
    protected final AuthTypes host;

    protected BaseAuthHandler(AuthTypes host) {
        this.host = host;
    }

    /** Starts the login when this handler can serve request; false hands it to the next handler. */
    abstract boolean tryAuthorize(AuthTypes.AuthRequest request);

    /** True when the activity result was this handler's. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data, AuthTypes.AuthRequest request) {
        return false;
    }
}
