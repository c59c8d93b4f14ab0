// Stand-in for the Facebook SDK's settings (a sign-in and ads service SDK, not run here): only the members the program calls.
package com.facebook;

import java.util.concurrent.Executor;

public final class FacebookSdk {
    private static volatile Executor executor;

    private FacebookSdk() {
    }

    /** The executor the SDK runs its background work on. */
    public static void setExecutor(Executor executor) {
        FacebookSdk.executor = executor;
    }
}
