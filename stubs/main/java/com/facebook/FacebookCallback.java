// Stand-in for the Facebook SDK's result callback, which facebook-common (Facebook Login's and sharing's screens)
// holds, not facebook-core (Facebook Login is not run here; see login/LoginManager.java).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
