/*
 * Runs a Twitter sign-in and turns the resulting token into an SDK login result for the owning
 * LoginAttempt. tryAuthorize starts the Twitter flow on the host's activity with authCallback. The
 * hosting component must then pass activity results to onActivityResult so that the Twitter client
 * can finish and call back. On success, the active session's token and secret go to
 * loginWithToken, which exchanges them through LoginService on a background task. The outcome is
 * delivered on the UI thread, with any returned data first saved into the restored Session.
 * Failures and empty tokens complete the attempt with an error code instead.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zalsabex.sdk.helper.SdkLogger;
import com.zalsabex.sdk.networking.service.LoginService;
import com.ixtefen.pay.android.PaymentResultType;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import bolts.Task;

class TwitterLoginHandler extends BaseAuthHandler {

    public static final String TAG = "F0";
    /**
     * Marked volatile for the double-checked lazy creation in getAuthClient.
     */
    private volatile TwitterAuthClient authClient;

    private final Activity activity;

    TwitterLoginHandler(LoginAttempt host) {
        super(host);
        // The activity is captured once at construction and is used for every later authorize
        // call.
        activity = host.getCaller().getContext();
    }

    /**
     * Consumes only the request code matching getAuthClient().getRequestCode(). Other codes return false.
     */
    @Override
    boolean onActivityResult(final int requestCode, final int resultCode, final Intent data, LoginAttempt.AuthRequest req) {
        // Calls getAuthClient, so a client is created here even if authorization never started.
        if (requestCode == getAuthClient().getRequestCode()) {
            getAuthClient().onActivityResult(requestCode, resultCode, data);
            return true;
        } else {
            return false;
        }
    }

    @Override
    boolean tryAuthorize(LoginAttempt.AuthRequest req) {
        SdkLogger.debug("Start twitter auth");

        // A null request returns false with no auth started. Otherwise req is not used further:
        // the later exchange reads host.getPendingRequest() instead.
        if (req == null) {
            return false;
        }
        getAuthClient().authorize(activity, authCallback);
        return true;
    }

    private void requestToken(String token, String tokenSecret, final LoginAttempt.AuthRequest request) {
        // The token exchange runs off the main thread, and its outcome is handled by continueWith
        // on the UI thread.
        Task.callInBackground(() -> LoginService.exchangeTwitterToken(token, tokenSecret, request.getAppId(), Session.fromRequest(request), request.getExtras()))
                .continueWith((task) -> {
                    final LoginAttempt.AuthResult result;
                    // A thrown exchange maps to the GOP_ERROR_SERVER code and a cancelled task to
                    // UNKNOWN_ERROR; any other outcome passes the task's result through unchanged.
                    if (task.isFaulted()) {
                        result = LoginAttempt.AuthResult.createError(PaymentResultType.GOP_ERROR_SERVER.getCode());
                    } else if (task.isCancelled()) {
                        result = LoginAttempt.AuthResult.createError(PaymentResultType.UNKNOWN_ERROR.getCode());
                    } else {
                        result = task.getResult();
                    }
                    deliverResponse(result);
                    return null;
                }, Task.UI_THREAD_EXECUTOR);
    }

    private TwitterAuthClient getAuthClient() {
        if (authClient == null) {
            // The lock is on the class, so it is shared by all handlers even though each one holds
            // its own client.
            synchronized (TwitterLoginHandler.class) {
                if (authClient == null) {
                    authClient = new TwitterAuthClient();
                }
            }
        }
        return authClient;
    }

    private final Callback<TwitterSession> authCallback = new Callback<TwitterSession>() {

        @Override
        public void failure(TwitterException e) {
            Log.d(TAG, e.toString());
            // Cancellation is recognised only by this substring in the exception text; any other
            // failure text is reported as ERROR.
            if (e.toString().contains("Authorize canceled.")) {
                sendResult(TwitterLoginHandler.this, PaymentResultType.USER_CANCELLED);
            } else {
                sendResult(TwitterLoginHandler.this, PaymentResultType.ERROR);
            }
        }

        @Override
        public void success(Result<TwitterSession> twitterSessionResult) {
            // The token comes from the active session, not from twitterSessionResult.
            TwitterAuthToken authToken = TwitterCore.getInstance().getSessionManager().getActiveSession().getAuthToken();
            String token = authToken.token;
            String secret = authToken.secret;
            Log.d(TAG, "Twitter auth token received");

            sendAuthToken(TwitterLoginHandler.this, token, secret);
        }
    };

    private void deliverResult(PaymentResultType result) {
        final LoginAttempt.AuthResult r = LoginAttempt.AuthResult.createError(result.getCode());
        host.onAuthComplete(r);
    }

    private void deliverResponse(LoginAttempt.AuthResult result) {
        // Session data is saved only when the result carries data, but onAuthComplete is called in
        // every case, even with a null result.
        if (result != null && result.data != null) {
            Session session = Session.create();
            // The restored session replaces the fresh one, and saving is skipped if restore
            // returns null.
            session = Session.restore(host.getPendingRequest().getActivityHost(), session);
            if (session != null) {
                session.getStore().save(result.data);
            }
        }
        host.onAuthComplete(result);
    }

    private void loginWithToken(String token, String secret) {
        // Both token and secret must be non-empty; otherwise the attempt ends with
        // SESSION_NOT_INITIALIZED and no network call is made.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
            requestToken(token, secret, host.getPendingRequest());
        } else {
            final LoginAttempt.AuthResult result = LoginAttempt.AuthResult.createError(PaymentResultType.SESSION_NOT_INITIALIZED.getCode());
            host.onAuthComplete(result);
        }
    }

    static void sendResult(TwitterLoginHandler handler, PaymentResultType result) {
        // These static helpers let the anonymous callback reach the private instance methods of
        // the handler passed in.
        handler.deliverResult(result);
    }

    static void sendAuthToken(TwitterLoginHandler handler, String token, String secret) {
        handler.loginWithToken(token, secret);
    }

}
