package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zalsabex.sdk.helper.SdkLogger;
import com.zalsabex.sdk.networking.service.LoginService;
import com.ixtefen.pay.android.PaymentResultType;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.i_2;
import com.twitter.sdk.android.core.v_2;
import com.twitter.sdk.android.core.x_2;

class TwitterLoginHandler extends BaseAuthHandler {

    public static final String TAG = "F0";
    /**
     * volatile so a thread that sees a non-null value at the unlocked check also sees a fully
     * constructed object.
     */
    private volatile A6.e_2 authClient;

    private final Activity activity;

    TwitterLoginHandler(AuthTypes invoker) {
        super(invoker);
        activity = invoker.getCaller().getContext();
    }

    /**
     * Consumes only the request code matching getAuthClient().d(). Other codes return false.
     */
    @Override
    boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data, AuthTypes.AuthRequest req) {
        if (requestCode == getAuthClient().d()) {
            getAuthClient().f(requestCode, resultCode, data);
            return true;
        } else {
            return false;
        }
    }

    @Override
    boolean start(AuthTypes.AuthRequest req) {
        SdkLogger.log("Start twitter auth");

        // A null request fails without starting the auth flow.
        if (req == null) {
            return false;
        }
        getAuthClient().a(activity, authCallback);
        return true;
    }

    /**
     * request must be non-null. Its app id, session and extras are sent along with the token and
     * secret.
     */
    private void requestToken(String token, String tokenSecret, final AuthTypes.AuthRequest request) {
        c1.i_2.f(() -> LoginService.requestLogin(token, tokenSecret, request.getAppId(), Session.fromRequest(request), request.getExtras()))
                .l((task) -> {
                    final AuthTypes.AuthResult result;
                    if (task.z()) {
                        result = AuthTypes.AuthResult.fromErrorCode(PaymentResultType.GOP_ERROR_SERVER.getCode());
                        deliverResponse(result);
                    } else if (task.x()) {
                        result = AuthTypes.AuthResult.fromErrorCode(PaymentResultType.UNKNOWN_ERROR.getCode());
                    } else {
                        result = (AuthTypes.AuthResult) task.v();
                        deliverResponse(result);
                    }
                    return null;
                }, c1.i_2.k);
    }

    private A6.e_2 getAuthClient() {
        if (authClient == null) {
            synchronized (TwitterLoginHandler.class) {
                if (authClient == null) {
                    authClient = new A6.e_2();
                }
            }
        }
        return authClient;
    }

    private final com.twitter.sdk.android.core.b_2 authCallback = new com.twitter.sdk.android.core.b_2() {

        @Override
        public void c(v_2 e) {
            Log.d(TAG, e.toString());
            // Cancellation is recognised only by this text in the exception's string. Any other
            // wording is reported as ERROR.
            if (e.toString().contains("Authorize canceled.")) {
                sendResult(TwitterLoginHandler.this, PaymentResultType.USER_CANCELLED);
            } else {
                sendResult(TwitterLoginHandler.this, PaymentResultType.ERROR);
            }
        }

        @Override
        public void d(i_2 twitterSessionResult) {
            // The token comes from the u_2.f() chain, not from twitterSessionResult.
            TwitterAuthToken authToken = (TwitterAuthToken) ((x_2) com.twitter.sdk.android.core.u_2.f().g().c()).a();
            String token = authToken.token;
            String secret = authToken.secret;
            Log.d(TAG, "Twitter auth token received");

            sendAuthToken(TwitterLoginHandler.this, token, secret);
        }
    };

    private void deliverResult(PaymentResultType result) {
        final AuthTypes.AuthResult r = AuthTypes.AuthResult.fromErrorCode(result.getCode());
        host.deliver(r);
    }

    /**
     * The result is delivered even when null. Data is saved only when the result, its data and the
     * restored session are all non-null.
     */
    private void deliverResponse(AuthTypes.AuthResult result) {
        if (result != null && result.data != null) {
            Session session = Session.create();
            session = Session.restore(host.getRequest().getActivityHost(), session);
            if (session != null) {
                session.getStore().save(result.data);
            }
        }
        host.deliver(result);
    }

    private void loginWithToken(String token, String secret) {
        // If either part is null or empty, SESSION_NOT_INITIALIZED is delivered without a network
        // call.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
            requestToken(token, secret, host.getRequest());
        } else {
            final AuthTypes.AuthResult result = AuthTypes.AuthResult.fromErrorCode(PaymentResultType.SESSION_NOT_INITIALIZED.getCode());
            host.deliver(result);
        }
    }

    static void sendResult(TwitterLoginHandler presenter, PaymentResultType result) {
        presenter.deliverResult(result);
    }

    static void sendAuthToken(TwitterLoginHandler presenter, String token, String secret) {
        presenter.loginWithToken(token, secret);
    }

}
