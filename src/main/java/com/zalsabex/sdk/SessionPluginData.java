/*
 * Plugin data carrying a session token plus the current session's app id and account id;
 * construction needs a current session.
 */
package com.zalsabex.sdk;

import com.zalsabex.sdk.plugin.impl.misc.MiscPlugin;

class SessionPluginData extends MiscPlugin.MiscPluginBase {
    final String sessionToken;

    SessionPluginData(String sessionToken) {
        this.sessionToken = sessionToken;
        this.appId = Session.getCurrent().getAppId();
        this.accountId = Session.getCurrent().getAccountId();
        this.token = sessionToken;
    }
}
