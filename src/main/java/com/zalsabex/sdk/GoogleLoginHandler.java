/*
 * Runs the Google login in two halves. tryAuthorize asks the attempt's ActivityCallback to open
 * Google's sign-in screen under the request's code, and onActivityResult picks up that screen's
 * result. A signed-in account's id token is exchanged in the background for the SDK's token. A
 * sign-in error is reported at once, and either way the attempt ends through host.onAuthComplete.
 */
package com.zalsabex.sdk;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.ixtefen.pay.android.PaymentResultType;
import com.zalsabex.sdk.helper.SdkLogger;
import com.zalsabex.sdk.networking.service.LoginService;

import bolts.Task;
import requests.GoogleLoginRequest;

/**
 * Handler for the Google platform: Google sign-in for GoogleConfig's client id, through the login's
 * ActivityCallback, then the account's id token exchanged for the SDK's token.
 */
class GoogleLoginHandler extends BaseAuthHandler {
    GoogleLoginHandler(LoginAttempt host) {
        super(host);
    }

    @Override
    boolean tryAuthorize(LoginAttempt.AuthRequest request) {
        SdkLogger.debug("Start google auth");
        host.getActivityCallback().googleLogin(new GoogleLoginRequest(GoogleConfig.getClientId(), request.getRequestCode()));
        return true;
    }

    @Override
    boolean onActivityResult(int requestCode, int resultCode, Intent data, LoginAttempt.AuthRequest request) {
        // Results under other request codes are left for other handling. The request code is the
        // session id that LoginAttempt put into the request.
        if (requestCode != request.getRequestCode()) return false;
        GoogleSignInAccount account;
        try {
            account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
        } catch (ApiException e) {
            // A CANCELED status maps to USER_CANCELLED and every other status maps to ERROR, and
            // both carry the status message.
            host.onAuthComplete(LoginAttempt.AuthResult.createErrorWithMessage(e.getStatusCode() == CommonStatusCodes.CANCELED
                    ? PaymentResultType.USER_CANCELLED.getCode() : PaymentResultType.ERROR.getCode(), e.getStatusMessage()));
            return true;
        }
        // account is effectively final because the catch branch returns, which lets the background
        // lambda capture it.
        Task.callInBackground(() -> LoginService.exchangeToken(Session.PlatformType.GOOGLE, SdkConfig.getGoogleExchangeUrl(),
                        account.getIdToken(), request.getAppId(), request.getExtras()))
                .continueWith(task -> {
                    host.onAuthComplete(task.getResult());
                    return null;
                }, Task.UI_THREAD_EXECUTOR);
        return true;
    }
}
