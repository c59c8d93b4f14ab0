/*
 * A singleton the game queries. The token getters read the cached session's holder from
 * preferences on every call. clear drops the guest credentials from both the process cache and the
 * encrypted store.
 */
package com.zalsabex.sdk.cache;

import com.zalsabex.sdk.SdkFacade;

import auth.AccessTokenHolder;

/** The cached login as the game asks about it: its tokens, and clearing the guest credentials. */
public final class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public String getAccessToken() {
        // Null when nothing is cached or the cached JSON fails to parse, so both getters answer
        // null then.
        AccessTokenHolder holder = SharedPrefsSessionCache.getInstance().getTokenHolder();
        return holder == null ? null : holder.getToken();
    }

    public String getRefreshToken() {
        AccessTokenHolder holder = SharedPrefsSessionCache.getInstance().getTokenHolder();
        return holder == null ? null : holder.getRefreshToken();
    }

    /** Forgets the guest credentials, so the next guest login registers a new guest. */
    public void clear() {
        // The cached session token is left as is; only the guest credentials go.
        MemoryCredentialCache.getInstance().clear();
        SecureCredentialStore.getInstance(SdkFacade.getAppContext()).clear();
    }
}
