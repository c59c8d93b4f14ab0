/*
 * Keeps the SDK's login state in static slots for the current, active and pending sessions. The
 * static entry points all obtain the current session through sessionFor before acting. A login
 * either goes straight to the server to refresh or inspect a token, or runs a LoginAttempt whose
 * handlers end in finish. finish is the one place that stores or clears the cached token, sets
 * state and errorCode, clears pending and posts the SessionCallback to the UI thread. Activity
 * results reach the running attempt through onActivityResult.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixtefen.pay.android.PaymentResultType;
import com.zalsabex.sdk.cache.SessionCache;
import com.zalsabex.sdk.cache.SharedPrefsSessionCache;
import com.zalsabex.sdk.networking.model.RecallToken;
import com.zalsabex.sdk.networking.service.LoginService;

import java.util.concurrent.atomic.AtomicInteger;

import auth.AccessTokenHolder;
import bolts.Task;
import params.LoginParams;

/**
 * The SDK's login state machine. A session holds the platform it logs in with and, once TOKEN_AVAILABLE, the
 * SDK's access token, which it keeps in its cache store. authorize refreshes a held token or runs the platform's
 * login handlers (LoginAttempt); every outcome reaches the SessionCallback on the main thread.
 */
public class Session {

    public enum PlatformType {
        /**
         * These numbers are compared with the platform value that cached tokens carry, in
         * fromValue and Builder.build. Renumbering a constant would stop tokens already stored for
         * it from matching.
         */
        GARENA(1), FACEBOOK(3), GUEST(4), VK(5), LINE(6), GOOGLE(8), TWITTER(11), EMAIL(13), TIKTOK(15), YOUTUBE(16);

        private final int value;

        PlatformType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The platform with this value, or null. */
        public static PlatformType fromValue(int value) {
            // This is a linear scan over the constants. An unknown value such as 2 gives null, and
            // updateToken then leaves the platform null.
            for (PlatformType type : values()) {
                if (type.value == value) return type;
            }
            return null;
        }
    }

    public interface SessionCallback {
        void onSessionProcessed(Session session, Exception exception);
    }

    /** Told once the sessions are cleared. */
    public interface ClearCallback {
        void onComplete();
    }

    /**
     * Ids are unique within the process and begin at 20001, because incrementAndGet increments
     * before it returns. LoginAttempt uses each id as the activity request code.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(20000);
    /**
     * pending marks a session from start until finish. active changes only through setActive and
     * clear.
     */
    private static volatile Session current;
    private static volatile Session active;
    private static volatile Session pending;

    private final int id = NEXT_ID.incrementAndGet();
    private String appId;
    private String appKey;
    private LoginMode loginMode;
    private PlatformType platform;
    private String recordId;
    /** The id of the game's entry that asked for this login; 0 when none did. */
    private int platformId;
    private SessionCache store;
    /**
     * These fields are volatile because finish can run on a background thread after a refresh or
     * inspection, while callers read the session on the main thread.
     */
    private volatile SessionState state = SessionState.CREATED;
    private volatile int errorCode;
    private volatile AccessTokenHolder tokenHolder;
    private RecallToken recallToken;
    private LoginAttempt attempt;

    public static class Builder {
        private final Context context;
        /**
         * The builder fills one Session in place, so every setter writes straight into the object
         * that build returns.
         */
        private final Session session = new Session();

        public Builder() {
            this(null);
        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder appId(String appId) {
            session.appId = appId;
            return this;
        }

        public Builder appKey(String appKey) {
            session.appKey = appKey;
            return this;
        }

        public Builder loginMode(LoginMode loginMode) {
            session.loginMode = loginMode;
            return this;
        }

        public Builder platform(PlatformType platform) {
            session.platform = platform;
            return this;
        }

        public Builder setPlatformId(int platformId) {
            session.platformId = platformId;
            return this;
        }

        public Builder recordId(String recordId) {
            session.recordId = recordId;
            return this;
        }

        public Builder cacheStore(SessionCache store) {
            session.store = store;
            return this;
        }

        /** In LEGACY_ENABLED mode the session takes a valid token that its store holds for its platform (none without one). */
        public Session build() {
            if (session.store == null) {
                // Without an explicit store, a given context gets a store on that context, and no
                // context falls back to the shared instance.
                session.store = context != null ? new SharedPrefsSessionCache(context) : SharedPrefsSessionCache.getInstance();
            }
            AccessTokenHolder cached = session.store.getTokenHolder();
            // For example, a valid cached token with platform value 3 is taken only by a
            // LEGACY_ENABLED session built for FACEBOOK. A session built with no platform never
            // takes one.
            if (session.loginMode == LoginMode.LEGACY_ENABLED && cached != null && cached.isValid()
                    && session.platform != null && session.platform.getValue() == cached.getPlatform()) {
                session.tokenHolder = cached;
                session.state = SessionState.TOKEN_AVAILABLE;
            }
            return session;
        }
    }

    // ---- the sessions the SDK keeps ----

    public static Session getCurrent() {
        return current;
    }

    public static void setCurrent(Session session) {
        current = session;
    }

    /** The session restored from the cache. */
    public static Session getActiveSession() {
        return active;
    }

    public static void setActive(Session session) {
        active = session;
    }

    /** The session whose login is under way. */
    public static Session getPendingSession() {
        return pending;
    }

    public static void setPendingSession(Session session) {
        pending = session;
    }

    public static void clearPending(Session session) {
        pending = session;
    }

    /** Forgets every session and the current one's cached token. */
    public static void clear() {
        Session session = current;
        // Only the current session's store is cleared, while active and pending are simply
        // dropped.
        if (session != null) session.store.clear();
        current = null;
        active = null;
        pending = null;
    }

    /** Clears as clear() does, then tells callback. */
    public static void clear(ClearCallback callback) {
        clear();
        callback.onComplete();
    }

    /** The kept session whose id (its request code) is id, or fallback. */
    public static Session findById(int id, Session fallback) {
        // Only the three kept sessions are searched. A session held nowhere else is never found,
        // and the fallback is returned instead.
        for (Session session : new Session[]{pending, current, active}) {
            if (session != null && session.id == id) return session;
        }
        return fallback;
    }

    public static Session fromRequest(LoginAttempt.AuthRequest request) {
        // A request whose code matches no kept session resolves to the current session.
        return findById(request.getRequestCode(), current);
    }

    /** A new session of this app. */
    public static Session create() {
        // This session is built without a login mode or platform, so Builder.build never takes a
        // cached token for it.
        return new Builder(SdkFacade.getAppContext()).appId(SdkFacade.getAppId()).appKey(SdkFacade.getAppKey()).build();
    }

    /** Gives session a cache store on the host's context. */
    public static Session restore(ActivityHost host, Session session) {
        // This replaces any store the session had, and the held token is not written into the new
        // store.
        session.setCacheStore(new SharedPrefsSessionCache(host.getContext()));
        return session;
    }

    public static boolean isValid(Session session) {
        // All three checks must pass, so a session in TOKEN_AVAILABLE whose holder reports itself
        // invalid still counts as invalid.
        return session != null && session.state == SessionState.TOKEN_AVAILABLE
                && session.tokenHolder != null && session.tokenHolder.isValid();
    }

    // ---- logging in ----

    /** Refreshes the current session's token when it holds one; otherwise logs in on the platform. */
    public static void authorize(Activity activity, LoginParams params, SessionCallback callback) {
        Session session = sessionFor(activity, params);
        AccessTokenHolder held = session.tokenHolder;
        // A refresh token skips the platform login, with no LoginAttempt and no pending session.
        // continueWith is given no executor here, so finish runs off the main thread and posts the
        // callback to the UI thread itself.
        if (held != null && !TextUtils.isEmpty(held.getRefreshToken())) {
            session.state = SessionState.OPENING;
            Task.callInBackground(() -> LoginService.refreshToken(session.appId, held))
                    .continueWith(task -> session.finish(task.getResult(), SessionState.CLOSED_WITH_ERROR, callback));
        } else {
            session.start(activity, "normal", params, callback);
        }
    }

    /** Logs in on the platform for scenario, whatever token the session holds. */
    public static void open(Activity activity, String scenario, LoginParams params, SessionCallback callback) {
        sessionFor(activity, params).start(activity, scenario, params, callback);
    }

    public static void login(Activity activity, LoginParams params, SessionCallback callback) {
        open(activity, "normal", params, callback);
    }

    /** Drops the account's cached token, then logs in for scenario. */
    public static void switchAccount(Activity activity, String scenario, LoginParams params, SessionCallback callback) {
        Session session = sessionFor(activity, params);
        // Clearing both the store and the held token means the login cannot fall back on the old
        // account, and a later authorize finds no refresh token.
        session.store.clear();
        session.tokenHolder = null;
        session.start(activity, scenario, params, callback);
    }

    /** Resumes the current session from a recalled token, which the server inspects; without one, authorizes. */
    public static void resume(Activity activity, SessionCallback callback, LoginParams params, RecallToken recallToken) {
        Session session = sessionFor(activity, params);
        session.recallToken = recallToken;
        if (recallToken == null || TextUtils.isEmpty(recallToken.getAccessToken())) {
            authorize(activity, params, callback);
            return;
        }
        session.state = SessionState.OPENING;
        // loginPlatform wins when it is non-zero. For example, loginPlatform 0 with platform 8 is
        // inspected as 8.
        int platformId = recallToken.getLoginPlatform() != 0 ? recallToken.getLoginPlatform() : recallToken.getPlatform();
        // A failed inspection ends in INSPECTION_WITH_ERROR rather than CLOSED_WITH_ERROR, so
        // callers can tell it apart from a failed login.
        Task.callInBackground(() -> LoginService.inspectToken(session.appId, platformId, recallToken.getAccessToken()))
                .continueWith(task -> session.finish(task.getResult(), SessionState.INSPECTION_WITH_ERROR, callback));
    }

    /** Logs the current session out at the server and forgets it and its cached token. */
    public static void logout() {
        Session session = current;
        if (session == null) return;
        AccessTokenHolder held = session.tokenHolder;
        // The server logout is not awaited, and the local token and state are dropped at once
        // whatever the server answers.
        if (held != null) Task.callInBackground(() -> LoginService.logout(session.appId, held.getToken()));
        session.store.clear();
        // close drops any running attempt, so activity results that arrive later reach no handler.
        session.close();
        current = null;
    }

    /** The current session, made for params' platform; a new one when there is none. */
    private static Session sessionFor(Activity activity, LoginParams params) {
        // A null params or null platform keeps the current session's platform.
        PlatformType asked = params == null ? null : params.getPlatform();
        Session session = current;
        if (session == null) {
            // A new session is always LEGACY_ENABLED, so Builder.build may hand it a cached token
            // for the asked platform.
            session = new Builder(activity).appId(SdkFacade.getAppId()).appKey(SdkFacade.getAppKey())
                    .loginMode(LoginMode.LEGACY_ENABLED).platform(asked).build();
            current = session;
        } else if (asked != null && asked != session.platform) {
            session.platform = asked;
            session.tokenHolder = null;
        }
        return session;
    }

    private void start(Activity activity, String scenario, LoginParams params, SessionCallback callback) {
        state = SessionState.OPENING;
        // pending is set before any handler runs, so findById can resolve the request code while
        // the login is open.
        pending = this;
        // A new attempt replaces any earlier one, and activity results stop being routed to the
        // earlier attempt's handlers.
        attempt = new LoginAttempt(this, activity, scenario, params, callback);
        attempt.tryNextHandler();
    }

    /**
     * Ends a login: a token makes the session TOKEN_AVAILABLE and is cached; an error closes it in failedState
     * with the error's code and drops the cached token. The callback runs on the main thread.
     */
    Task<Void> finish(LoginAttempt.AuthResult result, SessionState failedState, SessionCallback callback) {
        Exception exception = null;
        // Success is decided by the token alone and not by errorCode.
        if (result != null && result.token != null) {
            updateToken(result.token);
            store.save(result.token);
            errorCode = PaymentResultType.SUCCESS.getCode();
            state = SessionState.TOKEN_AVAILABLE;
        } else {
            if (platform != null) store.clear(); // a login for no platform the SDK knows leaves the stored one
            tokenHolder = null;
            // A null result becomes UNKNOWN_ERROR and carries no exception.
            errorCode = result == null ? PaymentResultType.UNKNOWN_ERROR.getCode() : result.errorCode;
            if (result != null && result.message != null) exception = new Exception(result.message);
            state = failedState;
        }
        // Only this session's own pending mark is cleared, so a different session that is pending
        // stays pending.
        if (pending == this) pending = null;
        attempt = null;
        // exception is copied into an effectively final local so that the callback lambda can
        // capture it.
        Exception error = exception;
        return Task.call(() -> {
            callback.onSessionProcessed(this, error);
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The field is read once into a local because finish may set it to null from another
        // thread between the check and the call.
        LoginAttempt attempt = this.attempt;
        if (attempt != null) attempt.onActivityResult(requestCode, resultCode, data);
    }

    public void close() {
        state = SessionState.CLOSED;
        attempt = null;
    }

    /**
     * errorCode must be non-null, because it is unboxed into the int field.
     */
    public void updateState(SessionState state, Integer errorCode) {
        this.state = state;
        this.errorCode = errorCode;
    }

    public void updateToken(AccessTokenHolder holder) {
        tokenHolder = holder;
        // A session without a platform takes it from the token's value. An unknown value leaves it
        // null, and a later failed finish then keeps the store as it is.
        if (platform == null) platform = PlatformType.fromValue(holder.getPlatform());
    }

    // ---- what a session holds ----

    int getId() {
        return id;
    }

    public SessionState getState() {
        return state;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public PlatformType getPlatform() {
        return platform;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public LoginMode getLoginMode() {
        return loginMode;
    }

    public String getRecordId() {
        return recordId;
    }

    public int getPlatformId() {
        return platformId;
    }

    public RecallToken getRecallToken() {
        return recallToken;
    }

    public AccessTokenHolder getTokenHolder() {
        return tokenHolder;
    }

    /** The token record this session caches. */
    public AccessTokenHolder getRecord() {
        // This returns the same holder as getTokenHolder.
        return tokenHolder;
    }

    public SessionCache getStore() {
        return store;
    }

    public void setCacheStore(SessionCache store) {
        this.store = store;
    }

    /**
     * The account getters read the held token. With no token held they give null, or 0 for
     * getShareFlag.
     */
    public String getOpenId() {
        return tokenHolder == null ? null : tokenHolder.getOpenId();
    }

    public String getAccountId() {
        return tokenHolder == null ? null : tokenHolder.getUid();
    }

    public int getShareFlag() {
        return tokenHolder == null ? 0 : tokenHolder.getShareFlag();
    }

    /** The backend host of this session's app. */
    public String getServerUrl() {
        // Every session returns the same host from SdkConfig, and the session's own app id plays
        // no part in it.
        return SdkConfig.getMsdkHost();
    }
}
