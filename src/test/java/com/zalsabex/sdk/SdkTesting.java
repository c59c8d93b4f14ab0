/*
 * Common setup for the SDK's Robolectric tests. start() brings up SdkServer, builds a live
 * Activity and initializes SdkFacade with a fixed app id and key. It then empties Session and the
 * memory credential cache, so every test begins signed out. await() lets asynchronous answers
 * arrive by idling the main looper between checks.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.os.Looper;

import com.zalsabex.sdk.cache.MemoryCredentialCache;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import start.SdkServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The setup the account SDK's tests share: the server stand-in, an activity, the SDK set up with no session. */
public final class SdkTesting {
    private SdkTesting() {
    }

    public static Activity start() throws IOException {
        SdkServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkFacade.initialize(activity);
        SdkFacade.setAppId("100067");
        SdkFacade.setAppKey("app-key");
        // These are cleared after initialization because both are reached statically and can still
        // hold what an earlier test left.
        Session.clear();
        MemoryCredentialCache.getInstance().clear();
        return activity;
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
