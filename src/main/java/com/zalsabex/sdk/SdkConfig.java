/*
 * Holds process-wide static SDK settings and builds each backend URL from them on every call. URL
 * getters join a host with a fixed path. The host is the override if one is set, otherwise it is
 * picked from the environment and dev flag, and in production from the app id that SdkFacade
 * reports. Changing a setting therefore changes every URL asked for later. setEnvironment and
 * setDevMode also refill apiUrlList with a snapshot of selected account-host URLs, and
 * setEnvironment switches the DebugSettings flags to match. AppVersion reports a version code
 * chosen by a feature flag.
 */
package com.zalsabex.sdk;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import debug.DebugSettings;
import flags.FeatureFlags;

public class SdkConfig {

    private static String clientId;
    public static boolean debugLogging = true;
    private static boolean autoLogin;

    /* Environment*/
    private static boolean devMode = false;
    /**
     * Only setTestMode changes testMode and productionMode; setEnvironment leaves them alone, so
     * they can disagree with getEnvironment() and isTestEnvironment().
     */
    public static boolean testMode = isTestEnvironment();
    public static boolean productionMode = !isTestEnvironment();
    // Assigned after the mode flags above, so they are computed while it is still unset
    private static Environment environment = Environment.TEST;


    /* URLS */
    private static String msdkHostOverride;
    /**
     * A non-empty override replaces the whole scheme-and-host part of the matching URLs, while
     * null or "" falls through to the computed host. Setting an override does not refill
     * apiUrlList; that happens only in setEnvironment or setDevMode.
     */
    private static String connectHostOverride;
    private static String feedbackHostOverride;


    public enum Environment {
        PRODUCTION, TEST;

        public boolean isProduction() {
            return this == PRODUCTION;
        }

        public boolean isSandbox() {
            return this == TEST;
        }
    }


    /**
     * Arrays.asList gives a fixed-size list, and getDefaultPermissions hands out this same
     * instance. A caller's add or remove throws UnsupportedOperationException, and a set changes
     * the list for every caller.
     */
    private static List defaultPermissions = Arrays.asList("public_profile", "user_friends", "email");
    private static String pendingToken = null;

    /**
     * The reference is final but the contents are replaced by rebuildUrlList. The list stays empty
     * until setEnvironment or setDevMode first runs, and its strings keep the hosts in effect at
     * that moment.
     */
    public final static List apiUrlList = new ArrayList();

    public static Environment getEnvironment() {
        return environment;
    }

    public static void setEnvironment(Environment env) {
        // The new environment is stored before the rebuild so that the URL getters called inside
        // rebuildUrlList see the new hosts.
        environment = env;

        rebuildUrlList();
        applyEnvironment(env);
    }

    /**
     * In TEST this is 1000*60*10 = 600000 ms, which is ten minutes; otherwise 1000*60*60*24*7 =
     * 604800000 ms, which is seven days. That product still fits in an int, so the int
     * multiplication does not overflow before widening to long.
     */
    public static long getCacheTimeout() {
        return SdkConfig.getEnvironment() == SdkConfig.Environment.TEST
                ? 1000 * 60 * 10
                : 1000 * 60 * 60 * 24 * 7;
    }

    public static void setClientId(String clientId) {
        SdkConfig.clientId = clientId;
    }

    public static String getClientId() {
        return clientId;
    }

    public static void setAutoLogin(boolean auto) {
        autoLogin = auto;
    }

    public static boolean isAutoLogin() {
        return autoLogin;
    }

    /**
     * Reads the current environment on each call, so unlike the testMode field it follows
     * setEnvironment. It returns false while environment is still null during static
     * initialization.
     */
    public static boolean isTestEnvironment() {
        return environment == Environment.TEST;
    }

    public static void setTestMode(boolean test) {
        productionMode = !test;
        testMode = test;
    }

    public static boolean isDevMode() {
        return devMode;
    }

    public static void setDevMode(boolean value) {
        devMode = value;
        // The dev flag picks between the dev and test hosts in TEST, so the cached URL list is
        // rebuilt to match.
        rebuildUrlList();
    }

    public static List getDefaultPermissions() {
        return defaultPermissions;
    }

    public static void setMsdkHostOverride(String host) {
        msdkHostOverride = host;
    }

    public static void setConnectHostOverride(String host) {
        connectHostOverride = host;
    }

    public static void setFeedbackHostOverride(String host) {
        feedbackHostOverride = host;
    }

    public static String getMsdkHostOverride() {
        return msdkHostOverride;
    }

    public static String getConnectHostOverride() {
        return connectHostOverride;
    }

    public static String getFeedbackUrl() {
        return (TextUtils.isEmpty(feedbackHostOverride) ? "https://support-portal.example" : feedbackHostOverride) + "/app/feedback";
    }

    /**
     * This URL, like the platform and universal OAuth URLs, ends in "?" so that callers can append
     * a query string directly.
     */
    public static String getEmailLoginUrl() {
        return getConnectHost() + "/universal/email/login?";
    }

    public static String getMsdkHost() {
        // Precedence is override, then TEST with the dev flag, then the production app id, then
        // the bare production host.
        if (!TextUtils.isEmpty(getMsdkHostOverride())) {
            return getMsdkHostOverride();
        }
        if (environment == Environment.TEST) {
            return devMode ? "https://dev.sdk-api.example" : "https://test.sdk-api.example";
        }

        String appId = SdkFacade.getAppId();
        if (TextUtils.isEmpty(appId)) {
            return "https://sdk-api.example";
        }

        return String.format("https://%s.sdk-api.example", appId);
    }

    public static String getConnectHost() {
        if (!TextUtils.isEmpty(getConnectHostOverride())) {
            return getConnectHostOverride();
        }
        if (environment == Environment.TEST) {
            return devMode ? "https://dev.account-api.example" : "https://test.account-api.example";
        }

        String appId = SdkFacade.getAppId();
        if (TextUtils.isEmpty(appId)) {
            return "https://account-api.example";
        }

        return String.format("https://%s.account-api.example", appId);
    }

    public static String getMsdkBaseUrl() {
        return getMsdkHost() + "/api/msdk";
    }

    public static String getOptionsUrl() {
        return getMsdkBaseUrl() + "/v2/options/get";
    }

    public static String getRebatesInfoUrl() {
        return getMsdkBaseUrl() + "/v2/info/rebates";
    }

    public static String getRebatesRedeemUrl() {
        return getMsdkBaseUrl() + "/v2/rebates/redeem";
    }

    public static String getPricingUrl() {
        return getMsdkBaseUrl() + "/v2/info/pricing";
    }

    public static String getEventConfigUrl() {
        return getMsdkBaseUrl() + "/v2/info/event/config";
    }

    public static String getGoogleCommitUrl() {
        return getMsdkBaseUrl() + "/v2/pay/google/commit";
    }

    public static String getTestChannelCommitUrl() {
        return getMsdkBaseUrl() + "/v2/pay/test-channel/commit";
    }

    public static String getEventPricingUrl() {
        return getMsdkBaseUrl() + "/v2/info/event/pricing";
    }

    public static String getEventInitUrl() {
        return getMsdkBaseUrl() + "/v2/pay/event/init";
    }

    public static String getEventCancelUrl() {
        return getMsdkBaseUrl() + "/v2/pay/event/cancel";
    }

    public static String getEligibilityUrl() {
        return getMsdkBaseUrl() + "/v2/pay/eligibility";
    }

    public static String getPlatformOauthUrl() {
        return getConnectHost() + "/oauth/platform?";
    }

    public static String getUniversalOauthUrl() {
        return getConnectHost() + "/universal/oauth?";
    }

    public static String getMobileInfoUrl() {
        return getConnectHost() + "/game/get_mobile_info";
    }

    public static String getGuestRegisterUrl() {
        return getConnectHost() + "/api/v2/oauth/guest:register";
    }

    public static String getGuestBindUrl() {
        return getConnectHost() + "/game/guest/bind";
    }

    public static String getGuestTokenUrl() {
        return getConnectHost() + "/api/v2/oauth/guest/token:grant";
    }

    public static String getTokenExchangeUrl() {
        return getConnectHost() + "/oauth/token/exchange";
    }

    public static String getTokenRefreshUrl() {
        return getConnectHost() + "/oauth/token/refresh";
    }

    public static String getTokenInspectUrl() {
        return getConnectHost() + "/oauth/token/inspect";
    }

    public static String getFacebookExchangeUrl() {
        return getConnectHost() + "/oauth/token/facebook/exchange";
    }

    public static String getGoogleExchangeUrl() {
        return getConnectHost() + "/oauth/token/google/exchange";
    }

    public static String getLineExchangeUrl() {
        return getConnectHost() + "/oauth/token/line/exchange";
    }

    public static String getVkExchangeUrl() {
        return getConnectHost() + "/oauth/token/vk/exchange/v3";
    }

    public static String getPgsExchangeUrl() {
        return getConnectHost() + "/oauth/token/pgs/exchange";
    }

    public static String getPgsRecallUrl() {
        return getConnectHost() + "/oauth/token/pgs/recall";
    }

    public static String getPgsSaveUrl() {
        return getConnectHost() + "/oauth/token/pgs/save";
    }

    public static String getUserInfoUrl() {
        return getConnectHost() + "/oauth/user/info/get";
    }

    public static String getFriendsUrl() {
        return getConnectHost() + "/oauth/user/friends/get/v2";
    }

    public static String getFriendsInAppUrl() {
        return getConnectHost() + "/oauth/user/friends/inapp/get/v2";
    }

    public static String getFriendsInfoUrl() {
        return getConnectHost() + "/oauth/user/friends/info/get/v2";
    }

    public static String getTwitterExchangeUrl() {
        return getConnectHost() + "/oauth/token/twitter/exchange";
    }

    public static String getBindMobileUrl() {
        return getConnectHost() + "/game/bind_mobile_no";
    }

    public static String getUnbindMobileUrl() {
        return getConnectHost() + "/game/unbind_mobile_no";
    }

    public static String getBindPlatformCreateUrl() {
        return getConnectHost() + "/bind/app/platform/create";
    }

    public static String getBindPlatformInfoUrl() {
        return getConnectHost() + "/bind/app/platform/info/get";
    }

    public static String getSendSmsOtpUrl() {
        return getConnectHost() + "/game/send_sms_otp";
    }

    public static String getVerifySmsOtpUrl() {
        return getConnectHost() + "/game/verify_sms_otp";
    }

    public static String getLogoutUrl() {
        return getConnectHost() + "/oauth/logout";
    }

    private static void applyEnvironment(Environment env) {
        // TEST turns both DebugSettings flags on; any other value, including PRODUCTION, turns
        // both off.
        if (env == Environment.TEST) {
            DebugSettings.enabled = true;
            DebugSettings.verbose = true;
        } else {
            // prod
            DebugSettings.enabled = false;
            DebugSettings.verbose = false;

        }
    }

    private static void rebuildUrlList() {
        // The list is cleared first so that repeated calls replace the entries rather than append
        // duplicates. It then receives seven account-host URLs in a fixed order, computed from the
        // overrides, environment and dev flag current at this call.
        apiUrlList.clear();
        apiUrlList.add(SdkConfig.getTokenRefreshUrl());
        apiUrlList.add(SdkConfig.getTokenInspectUrl());
        apiUrlList.add(SdkConfig.getUserInfoUrl());
        apiUrlList.add(SdkConfig.getFriendsUrl());
        apiUrlList.add(SdkConfig.getFriendsInAppUrl());
        apiUrlList.add(SdkConfig.getFriendsInfoUrl());
        apiUrlList.add(SdkConfig.getGuestBindUrl());
    }

    /**
     * SOURCE retention means the compiler discards the annotation, so it is not visible through
     * reflection at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceRetained {
    }

    /**
     * This interface, like each listener interface below, declares no methods, so any class can
     * implement it without adding code.
     */
    public interface ResultListener {
    }

    public interface ShareListener {
    }

    public interface PaymentListener {
    }

    public interface LoginCallback {
    }

    public interface GuestListener {
    }

    public interface ProfileListener {
    }

    public interface FriendsListener {
    }

    public interface OptionsListener {
    }

    public interface EventListener {
    }

    public interface PricingListener {
    }

    public interface RebateListener {
    }

    public interface BindListener {
    }

    public interface EmailListener {
    }

    public interface OtpListener {
    }

    public interface CancelListener {
    }

    public final static class AppVersion {
        public static int getVersionCode() {
            // The feature flag is read on every call, so the returned code follows the current
            // state of FeatureFlags.instance.
            return FeatureFlags.instance.isEnabled()
                    ? 999999 : 201069;
        }
    }
}
