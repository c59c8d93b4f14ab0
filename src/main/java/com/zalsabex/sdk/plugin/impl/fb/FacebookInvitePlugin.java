/*
 * Gives the app-share base plugin the package names of the Facebook apps an invite can go through,
 * and holds an invite's title and message.
 */
package com.zalsabex.sdk.plugin.impl.fb;

import com.zalsabex.sdk.plugin.PluginManager;

/** Invites friends through the Facebook app. */
public class FacebookInvitePlugin extends PluginManager.AppSharePlugin {
    public static final String[] PACKAGES = {"com.facebook.katana", "com.facebook.lite"};

    public FacebookInvitePlugin() {
        super(PACKAGES);
    }

    public static class FacebookInviteContent {
        public String inviteTitle;
        public String inviteMessage;
    }
}
