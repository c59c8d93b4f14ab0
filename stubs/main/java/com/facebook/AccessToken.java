// Stand-in for the Facebook SDK's access token (Facebook Login is not run here; see login/LoginManager.java).
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
