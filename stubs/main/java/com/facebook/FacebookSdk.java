// Stand-in for the Facebook SDK's settings (a sign-in and ads service SDK, not run here): only the members the program calls.
package com.facebook;

import java.util.concurrent.Executor;

public final class FacebookSdk {
    private static volatile Executor executor;
    private static volatile boolean advertiserIDCollectionEnabled = true;
    private static volatile boolean autoLogAppEventsEnabled = true;
    private static volatile String graphApiVersion;

    private FacebookSdk() {
    }

    /** The executor the SDK runs its background work on. */
    public static void setExecutor(Executor executor) {
        FacebookSdk.executor = executor;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIDCollectionEnabled;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEventsEnabled;
    }

    /** The Graph API version the SDK's requests name. */
    public static void setGraphApiVersion(String version) {
        graphApiVersion = version;
    }
}
