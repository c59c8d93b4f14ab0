package com.zalsabex.sdk;

import android.app.Activity;

import com.zalsabex.sdk.cache.MemoryCredentialCache;

import org.robolectric.Robolectric;

import java.io.IOException;

import start.SdkServer;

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
        Session.clear();
        MemoryCredentialCache.getInstance().clear();
        return activity;
    }
}
