/*
 * Registers, under the key "tiktok.share", a share plugin aimed at two TikTok package names. Each
 * name is read from an app config that is built on the application context.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import android.content.Context;

import com.zalsabex.sdk.plugin.PluginManager;

import app.tiktok.MusicallyAppConfig;
import app.tiktok.TrillAppConfig;

/** Shares through whichever TikTok app (musical.ly or trill build) is installed. */
public class TikTokPlugin extends PluginManager.AppSharePlugin {
    private TikTokPlugin(String... packages) {
        super(packages);
    }

    public static void register(Context context) {
        // The configs get the application context rather than the passed one, which may be a
        // short-lived activity.
        Context application = context.getApplicationContext();
        PluginManager.getInstance().register("tiktok.share", new TikTokPlugin(
                new MusicallyAppConfig(application).getPackageName(), new TrillAppConfig(application).getPackageName()));
    }
}
