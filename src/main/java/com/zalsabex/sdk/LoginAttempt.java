/*
 * Drives one login of a Session. The constructor picks the handler list from the session's
 * platform and builds the AuthRequest. That request's code is the session id, and its extras carry
 * the login scenario and, when set, the platform id. Session.start then calls tryNextHandler,
 * which walks the list until a handler takes the request. Activity results are routed to the
 * handler at index, and any outcome a handler reports goes through onAuthComplete into
 * Session.finish. The inner Caller wraps the activity, so handlers start screens without holding
 * it themselves.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import androidx.activity.result.IntentSenderRequest;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.ixtefen.pay.android.PaymentResultType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.callback.ActivityCallback;
import auth.AccessTokenHolder;
import emailauth.EmailAuthData;
import params.LoginParams;
import requests.GoogleLoginRequest;

/**
 * One login of a Session: the request, and the handlers of its platform tried in turn until one takes it. A
 * platform no handler serves ends with UNSUPPORTED_API.
 */
public class LoginAttempt {
    private final Session session;
    private final Session.SessionCallback callback;
    private final Caller caller;
    private final AuthRequest request;
    private final List<BaseAuthHandler> handlers = new ArrayList<>();
    /**
     * index starts before the first handler and tryNextHandler advances it. Afterwards it points
     * at the handler that took the request, or equals handlers.size() once every handler declined.
     */
    private int index = -1;

    LoginAttempt(Session session, final Activity activity, String scenario, LoginParams params, Session.SessionCallback callback) {
        this.session = session;
        this.callback = callback;
        caller = new Caller(activity);
        Session.PlatformType platform = session.getPlatform();
        Object authData = params;
        // At most one handler is added for each platform. LINE, TIKTOK, YOUTUBE or a null platform
        // leave the list empty, so tryNextHandler ends at once with UNSUPPORTED_API.
        if (platform == Session.PlatformType.GUEST) {
            handlers.add(new GuestLoginHandler(this));
        } else if (platform == Session.PlatformType.EMAIL) {
            handlers.add(new EmailAuthHandler(this));
            // EmailAuthActivity casts the auth data to EmailAuthData. Any other params are
            // therefore replaced by an EmailAuthData built from null, and the caller's params are
            // not passed on.
            if (!(params instanceof EmailAuthData)) authData = new EmailAuthData(null);
        } else if (platform == Session.PlatformType.TWITTER) {
            handlers.add(new TwitterLoginHandler(this));
        } else if (platform == Session.PlatformType.VK) {
            handlers.add(new VkAuthHandler(this));
        } else if (platform == Session.PlatformType.FACEBOOK) {
            handlers.add(new FacebookLoginHandler(this));
        } else if (platform == Session.PlatformType.GOOGLE) {
            handlers.add(new GoogleLoginHandler(this));
        } else if (platform == Session.PlatformType.GARENA) {
            handlers.add(new UniversalOAuthHandler(this));
        }
        Map<String, String> extras = new HashMap<>();
        extras.put("login_scenario", scenario);
        // A platformId of 0 means none was set, so the extra is left out rather than sent as "0".
        if (session.getPlatformId() != 0) extras.put("platform_id", String.valueOf(session.getPlatformId()));
        // The session id doubles as the request code. That lets Session.findById map a request
        // back to its session, and lets GoogleLoginHandler recognise its own activity result.
        request = new AuthRequest(session.getId(), session.getAppId(), authData, extras, caller);
    }

    /**
     * getCaller and getActivityCallback return the same Caller, so handlers reach one activity
     * through either interface.
     */
    public ActivityHost getCaller() {
        return caller;
    }

    public ActivityCallback getActivityCallback() {
        return caller;
    }

    public AuthRequest getPendingRequest() {
        return request;
    }

    /** Gives the request to the next handler that takes it. */
    public void tryNextHandler() {
        // A handler that returns true owns the request and stops the walk. Calling this method
        // again resumes with the handler after it.
        while (++index < handlers.size()) {
            if (handlers.get(index).tryAuthorize(request)) return;
        }
        onAuthComplete(AuthResult.createError(PaymentResultType.UNSUPPORTED_API.getCode()));
    }

    public void onAuthComplete(AuthResult result) {
        // Failures always end in CLOSED_WITH_ERROR here, and a result that carries a token makes
        // Session.finish ignore that state.
        session.finish(result, SessionState.CLOSED_WITH_ERROR, callback);
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Session.start calls tryNextHandler right after construction, so index is at 0 or beyond
        // by the time a result arrives. Past the last handler, the size check returns false
        // without asking any handler.
        return index < handlers.size() && handlers.get(index).onActivityResult(requestCode, resultCode, data, request);
    }

    /** The login's activity: it starts the platforms' screens for a result. */
    private final class Caller implements ActivityHost, ActivityCallback {
        private final Activity activity;

        Caller(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }

        @Override
        public Activity getContext() {
            return activity;
        }

        @Override
        public void startIntentSenderForResult(IntentSenderRequest sender) {
            try {
                // The session id is used as the request code, so the result returns to the same
                // session. The final 0 passes no extra flags. A failure to send fails the login
                // with CANNOT_START_ACTIVITY instead of throwing.
                activity.startIntentSenderForResult(sender.getIntentSender(), request.getRequestCode(), sender.getFillInIntent(),
                        sender.getFlagsMask(), sender.getFlagsValues(), 0);
            } catch (IntentSender.SendIntentException e) {
                onAuthComplete(AuthResult.createErrorWithMessage(PaymentResultType.CANNOT_START_ACTIVITY.getCode(), e.getMessage()));
            }
        }

        /** Starts Google's sign-in screen, asking for an id token for the game's server client id. */
        @Override
        public void googleLogin(GoogleLoginRequest google) {
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(google.getClientId()).build();
            // The sign-in result returns through the activity's onActivityResult under google's
            // request code, which GoogleLoginHandler compares with the request's code.
            activity.startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), google.getRequestCode());
        }

        @Override
        public void handleIntent(Intent intent) {
            // This starts without a request code, so nothing from this screen comes back through
            // onActivityResult.
            activity.startActivity(intent);
        }
    }

    /**
     * Built once for each attempt and shared by all of its handlers. The request id is a fresh
     * random UUID for each request, while the request code is the session id.
     */
    public static class AuthRequest {
        private final int requestCode;
        private final String requestId = UUID.randomUUID().toString();
        private final String appId;
        private final Object authData;
        private final Map<String, String> extras;
        private final ActivityHost activityHost;

        AuthRequest(int requestCode, String appId, Object authData, Map<String, String> extras, ActivityHost activityHost) {
            this.requestCode = requestCode;
            this.appId = appId;
            this.authData = authData;
            this.extras = extras;
            this.activityHost = activityHost;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public String getRequestId() {
            return requestId;
        }

        public String getAppId() {
            return appId;
        }

        /** The login parameters; EmailAuthData for an e-mail login. */
        public Object getAuthData() {
            return authData;
        }

        public Map<String, String> getExtras() {
            return extras;
        }

        public ActivityHost getActivityHost() {
            return activityHost;
        }
    }

    /** A login's outcome: the token, or the error code (with a message where there is one). */
    public static class AuthResult implements Serializable {
        /**
         * On success, token and data refer to the same holder. Session.finish decides success by
         * token alone, whatever errorCode says.
         */
        public AccessTokenHolder token;
        public AccessTokenHolder data;
        public int errorCode;
        public String message;

        public static AuthResult createSuccess(AccessTokenHolder holder) {
            AuthResult result = new AuthResult();
            result.token = holder;
            result.data = holder;
            result.errorCode = PaymentResultType.SUCCESS.getCode();
            return result;
        }

        public static AuthResult createError(int errorCode) {
            return createErrorWithMessage(errorCode, null);
        }

        /**
         * Error results leave token null, which is what Session.finish tests. A non-null message
         * becomes the Exception handed to the SessionCallback.
         */
        public static AuthResult createErrorWithMessage(int errorCode, String message) {
            AuthResult result = new AuthResult();
            result.errorCode = errorCode;
            result.message = message;
            return result;
        }

        @Override
        public String toString() {
            // Only whether a token is present is printed, so this string never contains the token
            // itself.
            return "AuthResult{errorCode=" + errorCode + ", token=" + (token != null) + "}";
        }
    }
}
