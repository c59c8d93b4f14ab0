/*
 * Logs in through Facebook. tryAuthorize registers a callback on the shared LoginManager and
 * starts a read-permission login on the attempt's activity. The Facebook SDK reaches that callback
 * only after the host feeds the activity result into onActivityResult, which passes it to the
 * CallbackManager. On success the Facebook access token is exchanged on a background thread, and
 * success, cancel and error all end in host.onAuthComplete.
 */
package com.zalsabex.sdk;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ixtefen.pay.android.PaymentResultType;
import com.zalsabex.sdk.helper.SdkLogger;
import com.zalsabex.sdk.networking.service.LoginService;

import bolts.Task;

/**
 * Handler for the Facebook platform: Facebook Login with the permissions SdkConfig lists, then the Facebook token
 * exchanged for the SDK's token.
 */
class FacebookLoginHandler extends BaseAuthHandler {
    /**
     * Each handler has its own CallbackManager, and only results passed through it reach the
     * callback registered in tryAuthorize.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    FacebookLoginHandler(LoginAttempt host) {
        super(host);
    }

    @Override
    boolean tryAuthorize(LoginAttempt.AuthRequest request) {
        SdkLogger.debug("Start facebook auth");
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                String token = result.getAccessToken().getToken();
                // The network exchange runs in the background, and its result comes back on the UI
                // thread before the attempt is completed.
                Task.callInBackground(() -> LoginService.exchangeToken(Session.PlatformType.FACEBOOK, SdkConfig.getFacebookExchangeUrl(),
                                token, request.getAppId(), request.getExtras()))
                        .continueWith(task -> {
                            host.onAuthComplete(task.getResult());
                            return null;
                        }, Task.UI_THREAD_EXECUTOR);
            }

            @Override
            public void onCancel() {
                // A cancel becomes USER_CANCELLED with no message, so Session.finish builds no
                // exception for it.
                host.onAuthComplete(LoginAttempt.AuthResult.createError(PaymentResultType.USER_CANCELLED.getCode()));
            }

            @Override
            public void onError(FacebookException error) {
                host.onAuthComplete(LoginAttempt.AuthResult.createErrorWithMessage(PaymentResultType.ERROR.getCode(), error.getMessage()));
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(host.getCaller().getContext(), SdkConfig.getDefaultPermissions());
        // This handler always returns true, so LoginAttempt never tries a further handler after
        // it.
        return true;
    }

    @Override
    boolean onActivityResult(int requestCode, int resultCode, Intent data, LoginAttempt.AuthRequest request) {
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
