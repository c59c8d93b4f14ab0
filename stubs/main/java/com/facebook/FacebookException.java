// Stand-in for the Facebook SDK's exception (Facebook Login is not run here; see login/LoginManager.java).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
