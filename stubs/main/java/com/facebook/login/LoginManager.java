// Stand-in for Facebook Login (a sign-in service: facebook-login needs Facebook's app, whose certificate it checks, or
// Facebook's web login). Logging in starts Facebook's login screen for result, asking for the permissions; its answer
// carries the user's access "token" and "user_id". A cancelled screen is a cancel; an answer without a token an error.
// The token becomes facebook-core's AccessToken for the SDK's app id (without a user id, its user is Graph's "me").
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    private static final int REQUEST_CODE = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            String token = data == null ? null : data.getStringExtra("token");
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (token == null || token.isEmpty()) {
                callback.onError(new FacebookException("Facebook answered no access token"));
            } else {
                // Unlike Facebook's LoginManager, which also makes the new token AccessToken's
                // current one on success, this stub only hands it to the callback, so
                // AccessToken's current token is not set by logging in here.
                callback.onSuccess(new LoginResult(new AccessToken(token, FacebookSdk.getApplicationId(),
                        data.hasExtra("user_id") ? String.valueOf(data.getExtras().get("user_id")) : "me", null, null, null,
                        AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)));
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions)),
                REQUEST_CODE);
    }
}
