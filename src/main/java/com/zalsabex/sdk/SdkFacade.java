/*
 * Static facade that routes game calls to sessions, share plugins, registration, account and
 * network services, keeping app id, app key, app secret and the application context in static
 * fields. initialize must run first: it stores the context that getAppContext, getAppId,
 * getAppVersionCode, getCachedGuestId and the null-session placeholder read. Session entry points
 * build LoginParams from a session's platform and pass a wrapped callback; the refresh path's
 * wrapper rebuilds and resumes a session once when it closes with a retryable error code. Share
 * calls hand a key and content to PluginManager, while account network calls run in the background
 * and report on the UI-thread executor.
 */
package com.zalsabex.sdk;

import flags.FeatureFlags;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import auth.AccessTokenHolder;
import auth.AuthResult;
import com.zalsabex.sdk.account.AccountManager;
import com.zalsabex.sdk.cache.BaseSdkCacheManager;
import com.zalsabex.sdk.cache.CacheManager;
import com.zalsabex.sdk.cache.MemoryCredentialCache;
import com.zalsabex.sdk.cache.SecureCredentialStore;
import com.zalsabex.sdk.cache.SessionCache;
import com.zalsabex.sdk.cache.SharedPrefsSessionCache;
import com.zalsabex.sdk.deviceId.DeviceIdManager;
import com.zalsabex.sdk.helper.AppHelper;
import com.zalsabex.sdk.helper.AsyncHelper;
import com.zalsabex.sdk.helper.SdkLogger;
import com.zalsabex.sdk.networking.model.BaseResp;
import com.zalsabex.sdk.networking.model.RecallToken;
import com.zalsabex.sdk.networking.service.MobileNumberService;
import com.zalsabex.sdk.networking.service.PlatformBindingService;
import com.zalsabex.sdk.plugin.PluginData;
import com.zalsabex.sdk.plugin.PluginManager;
import com.zalsabex.sdk.plugin.SdkPlugin;
import com.zalsabex.sdk.plugin.impl.fb.FacebookInvitePlugin;
import com.zalsabex.sdk.plugin.impl.tiktok.TikTokPlugin;
import com.zalsabex.sdk.registration.RegistrationManager;
import com.zalsabex.sdk.registration.ResultCallback;
import com.zalsabex.sdk.registration.model.AgeGroup;
import com.zalsabex.sdk.registration.model.RegionInfo;
import com.zalsabex.sdk.registration.model.RegionRequest;
import com.zalsabex.sdk.vk.VkSdkManager;
import com.zalsabex.sdk.vk.VkShareContent;
import com.facebook.FacebookSdk;
import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.pay.android.PaymentResultType;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import data.ShareUrlResult;
import errors.RegistrationException;
import fbmessage.FacebookGameMessage;
import fbshare.FacebookShareContent;
import bolts.Task;
import launcher.PluginLauncher;
import params.LoginParams;
import results.JsonResult;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class SdkFacade {

    /**
     * Cached app id, filled by setAppId or lazily by getAppId once any source yields a non-empty
     * value; a non-empty value here wins over every fallback.
     */
    private static String appId;
    /**
     * Only setAppSecret writes this and getAppSecret returns it unchanged, so it stays null until
     * set.
     */
    private static String appSecret;
    /**
     * Cached app key, filled by setAppKey or lazily by getAppKey; as with appId, a non-empty value
     * short-circuits all fallbacks.
     */
    private static String appKey;
    /**
     * Application context set by initialize; volatile so a value written on one thread is seen by
     * readers on others. It is null before initialize, so every method that reads it needs that
     * call first.
     */
    private static volatile Context appContext;

    /**
     * Invokes the photo share plugin only when the current session's platform is GARENA; on any
     * other platform nothing runs and the callback is never called. A current session must exist,
     * since getCurrent's result is dereferenced directly.
     */
    public static void shareGasPhoto(final Activity activity, final MediaShareParams p, final SdkPlugin callback) {
        if(Session.getCurrent().getPlatform() == Session.PlatformType.GARENA) {
            PluginManager.getInstance().invoke(activity, "gas.share.photo", p, callback);
        }
    }

    /**
     * Packs the four strings into a FacebookGameMessage and invokes the matching plugin with no
     * platform check, unlike the GARENA-only shares.
     */
    public static void shareFacebookGameMessage(final Activity activity, final String caption, final String subtitle, final String imageUrl, final String deepLink, final SdkPlugin callback) {
        FacebookGameMessage pluginData = new FacebookGameMessage.Builder().caption(caption).subtitle(subtitle).imageUrl(imageUrl).deepLink(deepLink).build();
        PluginManager.getInstance().invoke(activity, "facebook.game.message", pluginData, callback);
    }

    /**
     * Gated on the current session's share flag being 1 rather than on its platform. The plugin's
     * result is copied into a ShareUrlResult with type fixed at 1 plus the plugin's status and
     * message, then handed to the caller's callback.
     */
    public static void shareGasUrl(
            final Activity activity,
            final int mediaType,
            final String title,
            final String imageUrl,
            final String link,
            final String description,
            final String caption,
            final String thumbUrl,
            final ShareUrlCallback callback) {
        // The current session's app id must parse as an int; a non-numeric or null id throws
        // NumberFormatException before any plugin runs. The local shadows the static appId field.
        final int appId = Integer.parseInt(Session.getCurrent().getAppId());
        if (Session.getCurrent().getShareFlag() == 1) {
            ShareParams params = new ShareParams.Builder(appId)
                    .mediaType(mediaType)
                    .caption(caption)
                    .title(title)
                    .link(link)
                    .imageUrl(imageUrl)
                    .build();
            PluginManager.getInstance().invoke(activity, "gas.share.url", params, new SdkPlugin<Object>() {
                @Override
                public void onPluginResult(Object o) {
                    // The cast assumes the plugin reports a PluginData; any other result type
                    // throws ClassCastException inside this callback.
                    PluginData data = (PluginData) o;
                    ShareUrlResult result = new ShareUrlResult();
                    result.type = 1;
                    result.status = data.status;
                    result.message = data.message;
                    callback.onPluginResult(result);
                }
            });
        } else {
            // With a share flag other than 1 only a warning is logged and the callback is never
            // called, so callers must not wait on it.
            SdkLogger.warn("Unsupported Platform Chosen");
        }
    }

    public static void shareGasText(
            final Activity activity,
            final ShareParams p,
            final SdkPlugin callback) {
        // Same GARENA gate as shareGasPhoto: other platforms get no plugin call and no callback.
        if(Session.getCurrent().getPlatform() == Session.PlatformType.GARENA) {
            PluginManager.getInstance().invoke(activity, "gas.share.text", p, callback);
        }
    }

    public static void inviteFacebookFriends(final Activity activity, final String title, final String message, final SdkPlugin callback) {
        // Double-brace initialization: an anonymous FacebookInviteContent subclass whose instance
        // initializer copies title and message into inviteTitle and inviteMessage.
        PluginManager.getInstance().invoke(activity, "facebook.invite", new FacebookInvitePlugin.FacebookInviteContent(){{
            inviteTitle = title;
            inviteMessage = message;
        }}, callback);
    }

    /**
     * Re-authorizes the current session; without network the callback gets a closed session.
     */
    public static void refreshSession(Activity activity, final Session.SessionCallback callback) {
        Session session = Session.getCurrent();
        // A missing current session is reported through notifyNullSession instead of throwing.
        if (session == null) {
            notifyNullSession(callback);
            return;
        }
        LoginParams loginData = new LoginParams(session.getPlatform());
        // The retry wrapper lets a closure with a retryable error code go through recoverSession
        // once before the caller hears of it.
        Session.SessionCallback wrappedCallback = wrapSessionCallbackRetry(activity, loginData, callback);

        // Offline, no authorization is attempted; the current session is marked closed with the
        // network error code and passed to the wrapper. Whether the caller then sees it or a
        // recovery starts depends on PaymentResultType.shouldRetry for that code.
        if (!AppHelper.isNetworkAvailable()) {
            Session innerSession = Session.getCurrent();
            if (innerSession != null) {

                innerSession.updateState(SessionState.CLOSED_WITH_ERROR, PaymentResultType.NETWORK_EXCEPTION.getCode());
                wrappedCallback.onSessionProcessed(innerSession, null);
            }
        } else {
            // Online path: openSession refreshes the device id first, then authorizes with the
            // wrapped callback.
            openSession(activity, loginData, wrappedCallback);
        }
    }

    /**
     * Entry point for a retryable failure; the session is rebuilt and resumed by handleAuthError.
     */
    static void recoverSession(Activity activity, Session session, LoginParams loginData, final Session.SessionCallback callback) {
        handleAuthError(activity, session, loginData, callback);
    }

    /**
     * Opens the active session again in account swap mode.
     *
     * @param activity
     * @param callback
     */
    public static void reopenSession(Activity activity, final Session.SessionCallback callback) {
        // Uses the active session rather than the current one, and wraps the callback without
        // retry, so errors reach the caller directly.
        Session session = Session.getActiveSession();
        if (session == null) {
            notifyNullSession(callback);
            return;
        }
        LoginParams loginData = new LoginParams(session.getPlatform());
        openAccountSwapSession(activity, loginData, callback);
    }

    /**
     * This is only meant for pending session since it uses Session.getPendingSession()
     *
     * @param activity
     * @param callback
     */
    public static void resumeLegacySession(Activity activity, final Session.SessionCallback callback) {
        Session session = Session.getPendingSession();
        if (session == null) {
            notifyNullSession(callback);
            return;
        }
        // Opens in "normal" mode; like the other non-retry opens, the wrapper forwards every
        // outcome unchanged.
        final LoginParams loginData = new LoginParams(session.getPlatform());
        openNormalSession(activity, loginData, callback);
    }

    /**
     * Logs in again with the platform of Session.getCurrent()
     *
     * @param activity
     * @param callback
     */
    public static void resumeSession(Activity activity, final Session.SessionCallback callback) {
        Session session = Session.getCurrent();
        if (session == null) {
            notifyNullSession(callback);
            return;
        }
        // Unlike refreshSession, this goes through Session.login with no network pre-check, no
        // device id refresh and no retry.
        LoginParams loginData = new LoginParams(session.getPlatform());
        openSessionWithCallback(activity, loginData, callback);
    }

    /**
     * Builds a fresh session copying only the app key, login mode, app id, platform and record id
     * of the failed one, so its error state and code are not carried over. The new session becomes
     * current before Session.resume runs with the old recall token. The caller's own callback, not
     * a wrapper, is passed on, so a second failure goes straight to the caller and recovery cannot
     * loop.
     */
    private static void handleAuthError(Activity activity, final Session session, LoginParams loginData, final Session.SessionCallback callback) {
        SdkLogger.warn("ndk_login_auth_callback error %s", session.getState().toString());

        Session.Builder builder = new Session.Builder(activity);
        builder.appKey(session.getAppKey()).loginMode(session.getLoginMode()).appId(session.getAppId()).platform(session.getPlatform()).recordId(session.getRecordId());

        Session.setCurrent(builder.build());
        Session.resume(activity, callback, loginData, session.getRecallToken());
    }

    public static void openSession(Activity activity, LoginParams data, Session.SessionCallback callback) {
        // Refreshing the device id before authorization is the step the other open methods skip.
        DeviceIdManager.refreshDeviceId();
        Session.authorize(activity, data, callback);
    }

    public static void openNormalSession(Activity activity, LoginParams data, final Session.SessionCallback callback) {
        // The mode strings passed here and in openAccountSwapSession are forwarded to Session as
        // they are.
        Session.open(activity, "normal", data, wrapCallback(activity, data, callback));
    }

    public static void openAccountSwapSession(Activity activity, LoginParams data, final Session.SessionCallback callback) {
        Session.switchAccount(activity, "account_swap", data, wrapCallback(activity, data, callback));
    }

    public static void openSessionWithCallback(Activity activity, LoginParams data, final Session.SessionCallback callback) {
        Session.login(activity, data, wrapCallback(activity, data, callback));
    }

    /**
     * A null callback means nothing happens. Otherwise a placeholder session is built from the
     * application context, which is null before initialize, marked closed with the parameter error
     * code, and sent with a "session is null" exception.
     */
    private static void notifyNullSession(final Session.SessionCallback callback) {
        if (callback != null) {
            Session session = new Session.Builder(getAppContext()).build();
            session.updateState(SessionState.CLOSED_WITH_ERROR, PaymentResultType.ERROR_IN_PARAMS.getCode());
            callback.onSessionProcessed(session, new Exception("session is null"));
        }
    }

    private static Session.SessionCallback wrapCallback(Activity activity, final LoginParams loginData, final Session.SessionCallback callback) {
        // With shouldRefresh false the wrapper forwards every session and exception unchanged.
        return wrapSessionCallback(activity, loginData, callback, false);
    }

    private static Session.SessionCallback wrapSessionCallbackRetry(Activity activity, final LoginParams loginData, final Session.SessionCallback callback) {
        return wrapSessionCallback(activity, loginData, callback, true);
    }

    // With shouldRefresh set, a session that closed with a retryable error is authorized again.
    private static Session.SessionCallback wrapSessionCallback(final Activity activity, final LoginParams loginData, final Session.SessionCallback callback, final boolean shouldRefresh) {
        return new Session.SessionCallback() {
            @Override
            public void onSessionProcessed(Session session, Exception exception) {
                if (session != null) {
                    // Both error states take the recovery branch only when the error code is
                    // retryable and shouldRefresh is true. For example, a session closed with a
                    // retryable code under refreshSession is recovered, while the same session
                    // under resumeSession reaches the caller as is. Every other state, and a null
                    // session, is forwarded with its exception.
                    switch (session.getState()) {
                        case CLOSED_WITH_ERROR:
                        case INSPECTION_WITH_ERROR:
                            if (PaymentResultType.shouldRetry(session.getErrorCode()) && shouldRefresh) {
                                recoverSession(activity, session, loginData, callback);
                            } else {
                                callback.onSessionProcessed(session, exception);
                            }
                            break;
                        default:
                            callback.onSessionProcessed(session, exception);
                    }
                } else {
                    callback.onSessionProcessed(null, exception);
                }
            }
        };
    }

    public static void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        // The request code is first used to find the session that started the activity; failing
        // that, the current session handles the result, and with neither only an error is logged.
        final Session session = Session.findById(requestCode, null);
        if (session != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        } else if (Session.getCurrent() != null) {
            Session.getCurrent().onActivityResult(activity, requestCode, resultCode, data);
        } else {
            SdkLogger.error("onActivityResult: no available session");
        }

    }

    public static void initialize(Context context) {

        // Only the application context is stored, so the static field holds no Activity; the
        // context passed in still goes to TikTokPlugin.register below.
        appContext = context.getApplicationContext();
        Context applicationContext = appContext;

        SdkLogger.init(applicationContext);
        // Facebook and Twitter are given Task's background executor, the same pool that
        // Task.callInBackground in requestForAccount uses.
        ExecutorService threadPool = Task.BACKGROUND_EXECUTOR;

        FacebookSdk.setExecutor(threadPool);
        VkSdkManager.init(applicationContext, false);
        // The Twitter key and secret come from AppHelper for this context, and debug follows
        // SdkConfig.testMode as read now, so enableTestMode only affects it when called before
        // initialize.
        Twitter.initialize(new TwitterConfig.Builder(applicationContext)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig(
                        AppHelper.getTwitterKey(applicationContext),
                        AppHelper.getTwitterSecret(applicationContext)))
                .executorService(threadPool)
                .debug(SdkConfig.testMode)
                .build());
        TikTokPlugin.register(context);

    }

    /**
     * This and the other PGS calls, and recallAccount, forward straight to PluginLauncher without
     * checks of their own.
     */
    public static void getPgsAuthStatus(final Activity activity, PluginCallback callback) {
        PluginLauncher.getPgsAuthStatus(activity, callback);
    }

    public static void readSessionsFromPgs(final Activity activity, PluginCallback callback) {
        PluginLauncher.readSessionsFromPgs(activity, callback);
    }

    public static void requestPgsAuthCode(final Activity activity, final String scopes, final boolean refresh, PluginCallback callback) {
        PluginLauncher.requestPgsAuthCode(activity, scopes, refresh, callback);
    }

    public static void writeSessionToPgs(final Activity activity, PluginCallback callback) {
        PluginLauncher.writeSessionToPgs(activity, callback);
    }

    public static void recallAccount(final Activity activity, RecallToken recallToken, Session.SessionCallback callback) {
        PluginLauncher.recallAccount(activity, recallToken, callback);
    }

    public static void getCurrentPgsPlayerId(final Activity activity, PluginCallback callback) {
        PluginLauncher.getCurrentPgsPlayerId(activity, callback);
    }

    public static void signInPgs(final Activity activity, PluginCallback callback) {
        PluginLauncher.signInPgs(activity, callback);
    }

    // Reports an empty id when the device id task fails.
    public static void getDeviceId(final PluginCallback<String> callback) {
        // The continuation runs on the UI thread. A failure yields an empty string, so the value
        // alone does not tell a failure from an empty id.
        DeviceIdManager.getDeviceIdTask().continueWith(task -> {
            if (task.isFaulted()) {
                SdkLogger.logException(task.getError());
                callback.onPluginResult("");
            } else {
                callback.onPluginResult(task.getResult());
            }
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    /** Sends an SMS OTP to the mobile number for the current account. */
    public static void getMobileOtp(final Activity activity, final String mobileNo, final String region, final PluginCallback<JsonResult<?>> callback) {
        // The OTP request is sent with the current session's token holder through
        // requestForAccount; an invalid session fails before any network call.
        requestForAccount(token -> MobileNumberService.getOtp(token, mobileNo, region), callback);
    }

    public static void verifyMobileOtp(final Activity activity, final String mobileNo, final String otp, final PluginCallback<JsonResult<?>> callback) {
        // Verifies the OTP for the number with the same token and error handling as getMobileOtp.
        requestForAccount(token -> MobileNumberService.verifyOtp(token, mobileNo, otp), callback);
    }

    /** Binds the mobile number to the current account, or replaces the bound one, with the OTP it was sent. */
    public static void updateMobileNumber(final Activity activity, final String mobileNo, final String smsOtp, final PluginCallback<JsonResult<?>> callback) {
        requestForAccount(token -> MobileNumberService.updateMobileNumber(token, mobileNo, smsOtp), callback);
    }

    public static void unbindMobileNumber(final Activity activity, final String mobileNo, final String smsOtp, final PluginCallback<JsonResult<?>> callback) {
        // Sends the number and OTP to unbind under the current account's token.
        requestForAccount(token -> MobileNumberService.unbindMobileNumber(token, mobileNo, smsOtp), callback);
    }

    /** Answers the BoundMobileNumberResponse of the current account. */
    public static void getBoundMobileNumber(final Activity activity, final PluginCallback<JsonResult<?>> callback) {
        requestForAccount(MobileNumberService::getBoundMobileNumber, callback);
    }

    /** Answers the PlatformBindingInfo of the current account. */
    public static void getPlatformBindingInfo(final Activity activity, final PluginCallback<JsonResult<?>> callback) {
        requestForAccount(PlatformBindingService::getBindingInfo, callback);
    }

    /** Binds the platform account that platformSession logged in to the current account. */
    public static void bindPlatform(final Activity activity, final Session platformSession, final PluginCallback<JsonResult<?>> callback) {
        // platformSession's token holder is read inside the background task, so a null
        // platformSession fails there and is handed to AsyncHelper.toJsonResult like any other
        // failure.
        requestForAccount(token -> PlatformBindingService.bind(token, platformSession.getTokenHolder()), callback);
    }

    /**
     * One network call per request; a thrown RegistrationException, like any other exception in
     * the background task, ends up as the task's error.
     */
    private interface AccountRequest {
        BaseResp send(AccessTokenHolder token) throws RegistrationException;
    }

    /**
     * Sends request for the current session's account in the background. A reply without an error is the success;
     * its error, or what failed, is the failure. The callback runs on the main thread.
     */
    private static void requestForAccount(final AccountRequest request, final PluginCallback<JsonResult<?>> callback) {
        Task.callInBackground(() -> {
            // The session is read on the background thread at send time, not when the request was
            // made.
            Session session = Session.getCurrent();
            // An invalid or missing session fails with the token error code and no request is
            // sent.
            if (!Session.isValid(session)) throw new RegistrationException(PaymentResultType.GOP_ERROR_TOKEN);
            BaseResp reply = request.send(session.getTokenHolder());
            // A reply that is not a success becomes a RegistrationException carrying its message
            // and an empty second argument, so it reaches the callback through the same error path
            // as thrown errors.
            if (!reply.isSuccess()) throw new RegistrationException(reply.getMessage(), "");
            return reply;
        }).continueWith(task -> {
            // A null from toJsonResult is taken to mean no error, and the reply is then wrapped
            // with JsonResult.success.
            JsonResult<?> failure = AsyncHelper.toJsonResult(task.getError());
            callback.onPluginResult(failure != null ? failure : JsonResult.success(task.getResult()));
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    public static Integer getAppVersionCode() {
        // Needs initialize first, since it reads appContext.
        return AppHelper.getVersionCode(appContext);
    }

    public static void saveSession(Session session) {
        Session.setCurrent(session);
    }

    public static void setPendingSession(Session session) {
        Session.setPendingSession(session);
    }

    public static void clearPendingSession(Session session) {
        // The given session is passed to Session.clearPending; clearSessionAndCache passes null
        // instead.
        Session.clearPending(session);
    }

    public static void setActiveSession(Session session) {
        Session.setActive(session);
    }

    public static void setAppId(String appId) {
        SdkFacade.appId = appId;
    }

    // Falls back to the current session, then to the app's own configuration.
    public static String getAppId() {

        // Any non-empty result is cached, so later changes to the current session no longer affect
        // it. Example: field empty, current session id "", AppHelper gives "1001": "1001" is
        // returned and stored. If every source is empty, that empty or null value is returned and
        // nothing is stored.
        String id = appId;
        if (!TextUtils.isEmpty(id)) {
            return id;
        }

        Session session = Session.getCurrent();
        if (session != null) {
            id = session.getAppId();
        }

        if (TextUtils.isEmpty(id)) {
            id = AppHelper.getAppId(appContext);
        }
        if (!TextUtils.isEmpty(id)) {
            setAppId(id);
        }

        return id;
    }

    public static int getAppIdAsInt() {
        // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, so
        // "1001" gives 1001 while null, "" or "abc" give -1.
        String id = getAppId();
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static void setAppKey(String appKey) {
        SdkFacade.appKey = appKey;
    }

    public static String getAppKey() {
        // The order differs from getAppId: AppHelper's key is tried before the current session's.
        // A non-empty result is cached; an all-empty lookup returns it without caching.
        String key = appKey;
        if (TextUtils.isEmpty(key)) {
            key = AppHelper.getAppKey();
        }
        if (TextUtils.isEmpty(key)) {
            Session session = Session.getCurrent();
            if (session != null) {
                key = session.getAppKey();
            }
        }

        if (!TextUtils.isEmpty(key)) {
            setAppKey(key);
        }
        return key;
    }

    public static void setAppSecret(String appSecret) {
        SdkFacade.appSecret = appSecret;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** The guest id kept by the last guest login, or null. */
    public static String getCachedGuestId() {
        // Memory cache first; only when it holds null is the secure store read, with appContext,
        // which needs initialize.
        String id = MemoryCredentialCache.getInstance().getGuestId();
        return id != null ? id : SecureCredentialStore.getInstance(appContext).getGuestId();
    }

    public static boolean isPlatformInstalled(Context context, final int platformId) {
        // Ids 1 and 15 each pass if either of two packages is installed; any id not listed returns
        // false.
        switch (platformId) {
            case 1:
                return AppHelper.isPackageInstalled("com.ixtefen.gas", context)
                        || AppHelper.isPackageInstalled("com.ixtefen.gaslite", context);
            case 3:
                return AppHelper.isPackageInstalled("com.facebook.katana", context);
            case 11:
                return AppHelper.isPackageInstalled("com.twitter.android", context);
            case 5:
                return AppHelper.isPackageInstalled("com.vkontakte.android", context);
            case 6:
                return AppHelper.isPackageInstalled("jp.naver.line.android", context);
            case 15:
                return AppHelper.isPackageInstalled("com.zhiliaoapp.musically", context) || AppHelper.isPackageInstalled("com.ss.android.ugc.trill", context);
            case 16:
                return AppHelper.isPackageInstalled("com.google.android.youtube", context);
            default:
                return false;
        }
    }

    public static int getPlatformVersionCode(Activity activity, final int platformId) {
        // For id 1 the first package's version is used when it is installed, otherwise the
        // second's is read regardless. Ids 15 and 16, known to isPlatformInstalled, fall to the
        // default here and give 0, as does any unknown id.
        switch (platformId) {
            case 1:
                if (AppHelper.isPackageInstalled("com.ixtefen.gas", activity)) {
                    return AppHelper.getPackageVersionCode(activity, "com.ixtefen.gas");
                } else {
                    return AppHelper.getPackageVersionCode(activity, "com.ixtefen.gaslite");
                }
            case 3:
                return AppHelper.getPackageVersionCode(activity, "com.facebook.katana");
            case 11:
                return AppHelper.getPackageVersionCode(activity, "com.twitter.android");
            case 5:
                return AppHelper.getPackageVersionCode(activity, "com.vkontakte.android");
            case 6:
                return AppHelper.getPackageVersionCode(activity, "jp.naver.line.android");
            default:
                return 0;
        }
    }

    public static void setLoggingEnabled(boolean enabled) {
        // Writes the flag on the shared FeatureFlags instance.
        FeatureFlags.instance.setEnabled(enabled);
    }

    public static void openRegistrationForm(final Activity activity, final RegionRequest regionRequest, final ResultCallback callback) {
        // Runs through Task.call on the UI-thread executor. The other registration calls below are
        // only posted with execute and return at once.
        Task.call(new Callable<Task<Void>>() {
            @Override
            public Task<Void> call() throws Exception {
                RegistrationManager.checkRegistrationRequirements(activity, regionRequest, callback);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

    public static void bindGuardianEmail(final Activity activity, final RegionInfo regionInfo, final PluginCallback callback) {

        // Returns immediately; the registration runs on the UI-thread executor.
        Task.UI_THREAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                RegistrationManager.startGuardianBinding(activity, regionInfo, callback);
            }
        });

    }

    public static void startAgeSignalsCheck(final Activity activity, final String region, final PluginCallback callback) {
        // Posted to the UI-thread executor and returns at once; the outcome comes only through the
        // callback. checkGameRequirements and checkUserRequirements work the same way.
        Task.UI_THREAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                RegistrationManager.startAgeSignalsCheck(activity, region, callback);
            }

        });

    }

    public static void checkGameRequirements(final Activity activity, final String ipCountry, final PluginCallback callback) {
        Task.UI_THREAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                RegistrationManager.checkGameRequirements(activity, ipCountry, callback);
            }
        });

    }

    public static SdkConfig.Environment getEnvironment() {
        return SdkConfig.getEnvironment();
    }

    public static void setEnvironment(SdkConfig.Environment environment) {
        SdkConfig.setEnvironment(environment);

    }

    public static void setDeviceIdEnabled(boolean deviceIdEnabled) {
        DeviceIdManager.setEnabled(deviceIdEnabled);
    }

    public static void linkAccount(final Activity activity, String uid, String username, final PluginCallback callback) {
        // The account calls here forward to AccountManager with the caller's activity and
        // callback.
        AccountManager.link(activity, uid, username, callback);
    }

    public static void unlinkAccount(final Activity activity, final PluginCallback callback) {
        AccountManager.unlink(activity, callback);
    }

    public static void signInWithPassword(final Activity activity, final String username, final String password, final PluginCallback callback) {
        AccountManager.login(activity, username, password, callback);
    }

    public static void checkUserRequirements(final Activity activity, final String ipCountry, final PluginCallback callback) {
        Task.UI_THREAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                RegistrationManager.checkUserRequirements(activity, ipCountry, callback);
            }
        });

    }

    public static void setAgeSignalsResult(AgeGroup result) {
        // Posted to the UI-thread executor with no callback, so completion is not reported.
        Task.UI_THREAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                RegistrationManager.setAgeSignalsResult(result);
            }
        });
    }

    public static void changePassword(final Activity activity, final String uid, final String password, final PluginCallback callback) {
        AccountManager.changePassword(activity, uid, password, callback);
    }

    public static void loginWithAccountFlow(final Activity activity, final String flow, final String code, final PluginCallback callback) {
        AccountManager.loginWithFlow(activity, flow, code, callback);
    }

    public static void shareToTikTok(final Activity activity, final ShareContent content, SdkPlugin callback) {
        // The TikTok, VK and Facebook shares invoke their plugin keys with no platform check;
        // facebook.share.fallback is a separate key from facebook.share.
        PluginManager.getInstance().invoke(activity, "tiktok.share", content, callback);
    }

    public static void shareToVk(final Activity activity, final VkShareContent content, SdkPlugin callback) {
        PluginManager.getInstance().invoke(activity, "vk.share", content, callback);
    }

    public static void shareToFacebook(final Activity activity, final FacebookShareContent content, SdkPlugin callback) {
        PluginManager.getInstance().invoke(activity, "facebook.share", content, callback);
    }

    public static void shareFacebookFallback(final Activity activity, final FacebookShareContent content, SdkPlugin callback) {
        PluginManager.getInstance().invoke(activity, "facebook.share.fallback", content, callback);
    }

    public static void cancelRegistration() {
        // Cancels registration through Task.call on the UI-thread executor.
        Task.call(new Callable<Task<Void>>() {
            @Override
            public Task<Void> call() throws Exception {
                RegistrationManager.cancelRegistration();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

    public static void enableTestMode() {
        // In this class only Twitter's debug flag in initialize reads testMode, so call this
        // before initialize for it to take effect there.
        SdkConfig.setTestMode(true);
    }

    public static String getCachedAccessToken() {
        // Both token getters read the shared CacheManager instance directly, not the current
        // session.
        return CacheManager.getInstance().getAccessToken();
    }

    public static String getCachedRefreshToken() {
        return CacheManager.getInstance().getRefreshToken();
    }

    // Restores a cached token session; a platform of 0 is only migrated when the source is 4.
    public static boolean tryRestoreSession(final Activity activity) {
        // Returns false with a log when the app id or key is empty, before touching the cache.
        String appId = getAppId();
        if (TextUtils.isEmpty(appId)) {
            SdkLogger.error("Invalid appId, do you forget to invoke GGPlatform.setAppId() ? ");
            return false;
        }

        String appKey = getAppKey();
        if (TextUtils.isEmpty(appKey)) {
            SdkLogger.error("Invalid appKey, do you forget to invoke GGPlatform.setAppKey() ? ");
            return false;
        }

        // A new SharedPrefsSessionCache is made for this activity, unlike loadSessionFromCache,
        // which uses the shared instance.
        SessionCache cache = new SharedPrefsSessionCache(activity);
        AccessTokenHolder holder = cache.getTokenHolder();

        // Only a holder with a non-empty token is considered; otherwise nothing changes and false
        // is returned.
        if (holder != null && !TextUtils.isEmpty(holder.getToken())) {
            int platformId = holder.getPlatform();

            if (platformId == 0) {
                // Example: platform 0 with source 4 is rewritten to platform 4 and source 4,
                // saved, then restored as platform 4. Platform 0 with any other source clears the
                // cache and returns false.
                if (holder.getSource() == 4) {
                    holder.setPlatform(4);
                    holder.setSource(4);
                    cache.save(holder);

                    platformId = 4;
                } else {
                    cache.clear();
                    return false;
                }
            }

            Session.PlatformType platform = Session.PlatformType.fromValue(platformId);
            // A platform id with no PlatformType also clears the cache.
            if (platform == null) {
                cache.clear();
                return false;
            }

            // Built without a cache store, unlike loadSessionFromCache; only a session in
            // TOKEN_AVAILABLE becomes current, otherwise false is returned and the cache is kept.
            Session session = new Session.Builder(activity)
                    .appId(appId)
                    .appKey(appKey)
                    .loginMode(LoginMode.LEGACY_ENABLED)
                    .platform(platform)
                    .build();

            if (session.getState() == SessionState.TOKEN_AVAILABLE) {
                saveSession(session);
                return true;
            }
        }

        return false;
    }

    public static String getSdkVersion() {
        // Fixed version string returned as is.
        return "4.0.44";
    }

    public static void setRegistrationWebViewProtection(boolean enabled) {
        RegistrationManager.setWebViewProtection(enabled);
    }

    public static Session loadSessionFromCache() {
        Session activeSession = Session.getActiveSession();
        // An active session already holding a token is reused without touching the cache.
        if (activeSession != null && activeSession.getState() == SessionState.TOKEN_AVAILABLE) {
            return activeSession;
        }

        // The active session is cleared before any check, so a later failure leaves no active
        // session.
        Session.setActive(null);

        String appId = getAppId();
        if (TextUtils.isEmpty(appId)) {
            SdkLogger.error("Invalid appId, do you forget to invoke GGPlatform.setAppId() ? ");
            return null;
        }

        String appKey = getAppKey();
        if (TextUtils.isEmpty(appKey)) {
            SdkLogger.error("Invalid appKey, do you forget to invoke GGPlatform.setAppKey() ? ");
            return null;
        }

        SessionCache cache = SharedPrefsSessionCache.getInstance();
        AccessTokenHolder holder = cache.getTokenHolder();

        // Accepts the holder by isValid rather than by a non-empty token, and does no platform-0
        // migration, unlike tryRestoreSession.
        if (holder != null && holder.isValid()) {
            Session.PlatformType platform = Session.PlatformType.fromValue(holder.getPlatform());
            if (platform == null) {
                cache.clear();
                return null;
            }

            Session session = new Session.Builder()
                    .appId(appId)
                    .appKey(appKey)
                    .cacheStore(cache)
                    .loginMode(LoginMode.LEGACY_ENABLED)
                    .platform(platform)
                    .build();

            if (session.getState() == SessionState.TOKEN_AVAILABLE) {
                // Success sets the active session, not the current one as tryRestoreSession does.
                Session.setActive(session);
                return session;
            }
        }

        return null;
    }

    public static String clearSessionAndCache(Context context) {
        // With a pending session, its own store is cleared before it is given a new
        // SharedPrefsSessionCache, so the old store is the one emptied; the session then becomes
        // current and its record is saved to the new cache. Without one, Session.clear runs.
        // Either way CacheManager is cleared and BaseSdkCacheManager's cached value is returned.
        Session session = Session.getPendingSession();

        if (session != null) {
            session.getStore().clear();
            Session.clearPending(null);

            SessionCache sessionCache = new SharedPrefsSessionCache(context);
            session.setCacheStore(sessionCache);
            Session.setCurrent(session);
            sessionCache.save(session.getRecord());
        } else {
            Session.clear();
        }

        CacheManager.getInstance().clear();
        return BaseSdkCacheManager.getInstance(context).getCachedValue();
    }

    /**
     * PluginCallback adds nothing to SdkPlugin but the name, the other callbacks fix SdkPlugin's
     * result type to one result class, and LoginCallback declares no methods.
     */
    public interface PluginCallback<T> extends SdkPlugin<T> {

    }

    public interface InfoCallback extends SdkPlugin<AuthResult.ProfileResult> {

    }

    public interface DataCallback extends SdkPlugin<AuthResult.DataResult> {

    }

    public interface OrderCallback extends SdkPlugin<AuthResult.OrderResult> {

    }

    public interface ChannelCallback extends SdkPlugin<AuthResult.ChannelResult> {

    }

    public interface LoginCallback {

    }

    public interface ShareUrlCallback extends SdkPlugin<ShareUrlResult> {

    }

    public interface ProfileDataCallback extends SdkPlugin<AuthResult.ProfileDataResult> {

    }

}
