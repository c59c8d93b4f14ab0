/*
 * The contract for token storage; getInstance returns a fresh SharedPrefsSessionCache on each
 * call.
 */
package com.zalsabex.sdk.cache;

import auth.AccessTokenHolder;

/** Where a Session keeps its token between runs. */
public interface SessionCache {
    AccessTokenHolder getTokenHolder();

    void save(AccessTokenHolder holder);

    void clear();

    static SessionCache getInstance() {
        return SharedPrefsSessionCache.getInstance();
    }
}
