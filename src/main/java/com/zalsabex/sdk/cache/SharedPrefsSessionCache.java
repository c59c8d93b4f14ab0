/*
 * Stores the token holder as Gson JSON under one key of the shared SDK file.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.text.TextUtils;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.networking.ApiClient;

import auth.AccessTokenHolder;

/** The session's token as JSON in the SDK's preferences. */
public class SharedPrefsSessionCache extends BaseSdkCacheManager implements SessionCache {

    public SharedPrefsSessionCache(Context context) {
        // Uses key "session_token" in the file that BaseSdkCacheManager opens.
        super(context, "session_token");
    }

    public static SharedPrefsSessionCache getInstance() {
        // Built on the SDK's app context, so the SDK must have one by then.
        return new SharedPrefsSessionCache(SdkFacade.getAppContext());
    }

    @Override
    public AccessTokenHolder getTokenHolder() {
        String json = getCachedValue();
        try {
            // An empty value, "" from clear or from never saving, means no session. JSON that Gson
            // cannot map also gives null, so corrupt data reads as logged out.
            return TextUtils.isEmpty(json) ? null : ApiClient.GSON.fromJson(json, AccessTokenHolder.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public void save(AccessTokenHolder holder) {
        // Saving null has the same effect as clear.
        putCachedValue(holder == null ? "" : ApiClient.GSON.toJson(holder));
    }

    @Override
    public void clear() {
        putCachedValue("");
    }
}
