/*
 * Base of the handlers that LoginAttempt keeps in a list. Each handler holds the attempt as its
 * host, reports every outcome through it, and may claim the activity results that come back while
 * it owns the request.
 */
package com.zalsabex.sdk;

import android.content.Intent;

/** One way of logging in, tried by LoginAttempt; it answers through host.onAuthComplete. */
public abstract class BaseAuthHandler {
    protected final LoginAttempt host;

    protected BaseAuthHandler(LoginAttempt host) {
        this.host = host;
    }

    /** Starts the login when this handler can serve request; false hands it to the next handler. */
    abstract boolean tryAuthorize(LoginAttempt.AuthRequest request);

    /** True when the activity result was this handler's. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data, LoginAttempt.AuthRequest request) {
        // Handlers that start no screen for a result keep this default, so LoginAttempt reports
        // the result as not handled.
        return false;
    }
}
