// Stand-in for Facebook Login's result (Facebook Login is not run here; see LoginManager.java).
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Holds only the token; Facebook's also lists permissions.
 */
public final class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
