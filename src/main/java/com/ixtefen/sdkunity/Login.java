/*
 * Bridges Unity calls to the login SDK and reports each outcome back to Unity as a named message
 * sent through UnityMessage. Login requests wrap the caller's platform number in a session
 * callback that forwards results through sendSessionProcessed, which skips sessions still opening.
 * Each PGS method posts exactly one reply under its own constant event name, whether the plugin
 * call succeeds, fails or throws. readSessionFromPGS stores an event name in
 * onSessionProcessedCallback and then passes this object to recallAccount, so a later
 * onSessionProcessed call reports under that name. The static guest handlers turn an activity
 * result intent into a SAFResult message.
 */
package com.ixtefen.sdkunity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.zalsabex.sdk.LoginMode;
import com.zalsabex.sdk.GoogleConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.SessionState;
import com.zalsabex.sdk.account.GuestAccount;
import com.zalsabex.sdk.account.MigrateGuestActivity;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.RecallToken;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.networking.model.SaveTokenResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import params.LoginParams;
import emailauth.EmailAuthData;
import results.JsonResult;

/**
 * Also serves as the session callback for account recall, so its onSessionProcessed reports under
 * whatever name onSessionProcessedCallback holds when the SDK calls back.
 */
public class Login implements Session.SessionCallback {
    SdkUnity sdkUnity;
    private final String UnityOnLogin = "OnLogin";
    /**
     * Event name read by onSessionProcessed; it stays null until readSessionFromPGS sets it just
     * before recalling an account, and it is never reset afterwards.
     */
    private String onSessionProcessedCallback;

    public Login(SdkUnity sdkUnity) {
        this.sdkUnity = sdkUnity;
    }


    //==============================================================================
    // Login Commands
    //==============================================================================
    public void login(int platform, boolean autoRefresh) {
        // Passes null params, so requestLogin takes the refreshSession call in both of its
        // branches.
        requestLogin(platform, autoRefresh, null);
    }

    /**
     * loginIpCountry only has an effect for platform 13. For any other platform the params are null and
     * this behaves exactly like login.
     */
    public void loginWithRegion(int platform, boolean autoRefresh, String loginIpCountry) {
        requestLogin(platform, autoRefresh, getLoginParams(platform, loginIpCountry));
    }

    /**
     * Returns null for every platform except 13. A null or empty loginIpCountry gives
     * EmailAuthData with a null region.
     */
    private LoginParams getLoginParams(int platform, String loginIpCountry) {
        LoginParams loginParams = null;
        // region login params are only built for platform 13
        if (platform == 13) {
            if (null == loginIpCountry || loginIpCountry.length() == 0) {
                loginParams = new EmailAuthData(null);
            } else {
                loginParams = new EmailAuthData(loginIpCountry);
            }
        }
        return loginParams;
    }

    /**
     * The platform captured by the callback becomes LoginResp's fallback platform, used when the
     * finished session reports no platform of its own.
     */
    private void requestLogin(final int platform, boolean autoRefresh, LoginParams loginParams) {
        Session.SessionCallback fnSessionCB = new Session.SessionCallback() {

            @Override
            public void onSessionProcessed(Session session, Exception exception) {
                sendSessionProcessed(UnityOnLogin, session, exception, platform);
            }
        };
        // With autoRefresh the SDK opens or refreshes whatever session it already holds; without
        // it, a new session with the app id, app key and chosen platform is built and saved first,
        // and then the same open-or-refresh choice follows.
        if (autoRefresh) {
            if (loginParams != null)
                SdkFacade.openSession(SdkUnity.getGameActivity(), loginParams, fnSessionCB);
            else
                SdkFacade.refreshSession(SdkUnity.getGameActivity(), fnSessionCB);
        } else {
            Session.Builder builder = new Session.Builder(SdkUnity.getGameActivity())
                    .appId(SdkUnity.appId).appKey(SdkUnity.appKey)
                    .loginMode(LoginMode.LEGACY_ENABLED);

            builder.platform(Utility.getProvider(platform));
            // Only platforms 3, 5, 8 and 11 get an explicit platform id here; any other value
            // leaves the builder without one.
            switch (platform) {
                case 3:
                    builder.setPlatformId(56227);
                    break;
                case 5:
                    builder.setPlatformId(56228);
                    break;
                case 8:
                    builder.setPlatformId(56230);
                    break;
                case 11:
                    builder.setPlatformId(56232);
                    break;
                default:
                    break;
            }

            // The session is saved before the open or refresh call below, so that call runs with
            // this configuration already in place.
            SdkFacade.saveSession(builder.build());
            if (loginParams != null)
                SdkFacade.openSession(SdkUnity.getGameActivity(), loginParams, fnSessionCB);
            else
                SdkFacade.refreshSession(SdkUnity.getGameActivity(), fnSessionCB);
        }
    }

    /**
     * Returns the platform value of a session the SDK can restore, or 0 when tryRestoreSession
     * fails, so 0 means there is no previous login to resume.
     */
    public int getLoginRecord() {
        if (SdkFacade.tryRestoreSession(SdkUnity.getGameActivity())) {
            return Session.getCurrent().getPlatform().getValue();
        }
        return 0;
    }

    public void logout() {
        // Logout is posted to the activity's UI thread, so it runs after this method has returned
        // rather than during the call.
        SdkUnity.getGameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Session.logout();
            }
        });
    }
    //=============================================================================
    // Guest Account Commands
    //=============================================================================

    /**
     * Autosave the guest credential
     */
    public void autosaveGuest() {
            GuestAccount.autosave(SdkUnity.getGameActivity());
    }

    /**
     * Backup the guest credential to the SAF location
     */
    public void backupGuest() {
            GuestAccount.backup(SdkUnity.getGameActivity());
    }

    /**
     * Migrate the guest account current under this app to the new app.
     */
    public void migrateGuest() {
            GuestAccount.migrate(SdkUnity.getGameActivity());
    }

    /**
     * Reset the guest credential for the current user.
     */
    public void resetGuest() {
            GuestAccount.reset(SdkUnity.getGameActivity());
    }

    /**
     * whether the app supports guest migration for the current user.
     *
     * @return true or false
     */
    public boolean supportGuestMigration() {
        // Below API level 30, or if resolving the intent throws, the method falls through and
        // returns false.
        if (Build.VERSION.SDK_INT >= 30) {
            // Android 11 +
            try {
                PackageManager packageManager =
                        SdkUnity.getGameActivity().getPackageManager();
                Intent intent = MigrateGuestActivity.getMigrateIntent();
                List<ResolveInfo> resolveInfos =
                        packageManager.queryIntentActivities(intent, 0);
                if (null != resolveInfos && resolveInfos.size() > 0) {
                    // app with the right filter exists, support migration
                    return true;
                }
            } catch (Throwable ex) {
            }
        }

        return false;
    }

    /**
     * whether the app supports guest backup
     *
     * @return true or false
     */
    public boolean supportGuestBackup() {
        return Build.VERSION.SDK_INT >= 30;
    }

    /**
     * whether the app needs to do the guest migration for the current user
     */

    public boolean needGuestMigration() {
        String gid = SdkFacade.getCachedGuestId();
        String refreshToken = SdkFacade.getCachedRefreshToken();
        // True when either cached value is null or empty; needGuestBackup returns the exact
        // opposite for the same two values.
        return (stringIsNullOrEmpty(refreshToken) || stringIsNullOrEmpty(gid));
    }

    /**
     * whether the app needs to do the guest backup for the current user
     */
    public boolean needGuestBackup() {
        String gid = SdkFacade.getCachedGuestId();
        String refreshToken = SdkFacade.getCachedRefreshToken();
        // True only when both the cached refresh token and the cached guest id are non-empty.
        return (!stringIsNullOrEmpty(refreshToken) && !stringIsNullOrEmpty(gid));
    }

    //==============================================================================
    // Callback Commands
    //==============================================================================

    @Override
    public void onSessionProcessed(Session session, Exception exception) {
        // Platform 0 is passed, so the reported platform comes only from the session itself; the
        // event name is the one readSessionFromPGS stored last.
        sendSessionProcessed(onSessionProcessedCallback, session, exception, 0);
    }

    private void sendSessionProcessed(String callbackEvent, Session session, Exception exception, int platform) {
        // Calls with a session in the OPENING state send nothing; a null session is still
        // reported, for example carrying only exception details.
        if (session != null && session.getState() == SessionState.OPENING)
            return;

        LoginResp resp = (LoginResp.OnSessionProcessed(session, exception, platform));
        UnityMessage.getInstance().sendToUnity(callbackEvent, resp);
    }

    //==============================================================================
    // PGS Commands
    //==============================================================================
    public void getAuthStatusInPGS() {
        try {
            SdkFacade.getPgsAuthStatus(SdkUnity.getGameActivity(), new SdkFacade.PluginCallback<JsonResult>() {
                @Override
                public void onPluginResult(JsonResult result) {
                    if (result.isSuccess()) {
                        Boolean retVal = (Boolean) result.getValue();
                        // A successful result sends the Boolean, or the string "null" when the
                        // value is null; a failed result sends an empty string, and a thrown call
                        // sends the exception message, so Unity receives mixed payload types on
                        // this event.
                        UnityMessage.getInstance().sendToUnity(UnityCallback_OnRecvAuthStatusInPGS, retVal == null ? "null" : retVal);
                    } else {
                        UnityMessage.getInstance().sendToUnity(UnityCallback_OnRecvAuthStatusInPGS, "");
                    }
                }
            });
        } catch (Throwable ex) {
            UnityMessage.getInstance().sendToUnity(UnityCallback_OnRecvAuthStatusInPGS, ex.getMessage());
        }
    }

    public static final String UnityCallback_OnRecvAuthStatusInPGS = "OnRecvAuthStatusInPGS";

    // getCurrentPGSPlayerId
    public void getCurrentPGSPlayerId() {
        try {
            SdkFacade.getCurrentPgsPlayerId(SdkUnity.getGameActivity(), new SdkFacade.PluginCallback<JsonResult>() {
                @Override
                public void onPluginResult(JsonResult result) {
                    GetCurrentPGSPlayerIdResult callbackResult;
                    if (result.isSuccess()) {
                        String retVal = (String) result.getValue();
                        // Success is marked by an empty error string; a failed result sends a null
                        // playerId, while a thrown call sends an empty one.
                        callbackResult = new GetCurrentPGSPlayerIdResult(retVal == null ? "" : retVal, "");
                    } else {
                        // Fallback text when the failed result carries no exception.
                        String err = "Unknown error";
                        if (result.getException() != null) {
                            err = result.getException().getMessage();
                        }
                        callbackResult = new GetCurrentPGSPlayerIdResult(null, err);
                    }
                    UnityMessage.getInstance().sendToUnity(UnityCallback_OnGetCurrentPGSPlayerId, callbackResult);
                }
            });
        } catch (Throwable ex) {
            GetCurrentPGSPlayerIdResult callbackResult =
                    new GetCurrentPGSPlayerIdResult("", ex.getMessage());
            UnityMessage.getInstance().sendToUnity(UnityCallback_OnGetCurrentPGSPlayerId, callbackResult);
        }
    }

    public static final String UnityCallback_OnGetCurrentPGSPlayerId = "OnGetCurrentPGSPlayerId";

    /**
     * The SerializedName annotations fix the Gson keys playerId and error, so renaming the Java
     * fields does not change the message Unity receives.
     */
    public static class GetCurrentPGSPlayerIdResult {
        @SerializedName("playerId")
        public String playerId;
        @SerializedName("error")
        public String error;

        public GetCurrentPGSPlayerIdResult(String playerId, String error) {
            this.playerId = playerId;
            this.error = error;
        }
    }

    // signInPGS
    public void signInPGS() {
        try {
            SdkFacade.signInPgs(SdkUnity.getGameActivity(), new SdkFacade.PluginCallback<JsonResult>() {
                @Override
                public void onPluginResult(JsonResult result) {
                    if (result.isSuccess()) {
                        // An empty string signals success; any other value is an error message.
                        UnityMessage.getInstance().sendToUnity(UnityCallback_OnSignedInPGS, "");
                    } else {
                        UnityMessage.getInstance().sendToUnity(UnityCallback_OnSignedInPGS, result.getException().getMessage());
                    }
                }
            });
        } catch (Throwable ex) {
            UnityMessage.getInstance().sendToUnity(UnityCallback_OnSignedInPGS, ex.getMessage());
        }
    }

    public static final String UnityCallback_OnSignedInPGS = "OnSignedInPGS";

    // requestAuthCodePGS
    public void requestAuthCodePGS(String authCodeScope, boolean getLoginToken) {
        try {
            // authCodeScope and getLoginToken are handed straight to the SDK; every path below
            // replies with a RequestAuthCodePGSResult whose authCode is empty unless the call
            // succeeded with a value.
            SdkFacade.requestPgsAuthCode(SdkUnity.getGameActivity(), authCodeScope, getLoginToken, new SdkFacade.PluginCallback<JsonResult>() {
                @Override
                public void onPluginResult(JsonResult result) {
                    RequestAuthCodePGSResult callbackResult;
                    if (result.isSuccess()) {
                        String retVal = (String) result.getValue();
                        callbackResult = new RequestAuthCodePGSResult(retVal == null ? "" : retVal, "");
                    } else {
                        String err = "Unknown error";
                        if (result.getException() != null) {
                            err = result.getException().getMessage();
                        }
                        callbackResult = new RequestAuthCodePGSResult("", err);
                    }
                    UnityMessage.getInstance().sendToUnity(UnityCallback_OnRequestAuthCodePGS, callbackResult);
                }
            });
        } catch (Throwable ex) {
            RequestAuthCodePGSResult callbackResult =
                    new RequestAuthCodePGSResult("", ex.getMessage());
            UnityMessage.getInstance().sendToUnity(UnityCallback_OnRequestAuthCodePGS, callbackResult);
        }
    }

    public static final String UnityCallback_OnRequestAuthCodePGS = "OnRequestAuthCodePGS";

    /**
     * Gson writes these fields under the keys authCode and error, as fixed by the annotations.
     */
    public static class RequestAuthCodePGSResult {
        @SerializedName("authCode")
        public String authCode;
        @SerializedName("error")
        public String error;

        public RequestAuthCodePGSResult(String authCode, String error) {
            this.authCode = authCode;
            this.error = error;
        }
    }

    // readSessionFromPGS
    public void readSessionFromPGS() {
        try {
            SdkFacade.readSessionsFromPgs(SdkUnity.getGameActivity(), new SdkFacade.PluginCallback<JsonResult>() {
                @Override
                public void onPluginResult(JsonResult result) {
                    if (result.isSuccess()) {
                        // Only the first token in the list is used; a null response, an empty list
                        // or a null first token all fall through to the "success without data"
                        // reply.
                        RecallTokenResponse retVal = (RecallTokenResponse) result.getValue();
                        if (retVal != null) {
                            List<RecallToken> tokenList = retVal.getTokens();
                            if (tokenList != null && tokenList.size() > 0) {
                                RecallToken token = tokenList.get(0);
                                if (token != null) {
                                    // A login platform of 0 is replaced by the token's primary
                                    // platform before the recall.
                                    if (token.getLoginPlatform() == 0) {
                                        token.setLoginPlatform(token.getPrimaryPlatform());
                                    }
                                    // Must be set before recallAccount, because the recall reports
                                    // through this object's onSessionProcessed, which sends under
                                    // this event name.
                                    onSessionProcessedCallback = UnityCallback_ReadSessionFromkPGS;
                                    try {
                                        SdkFacade.recallAccount(SdkUnity.getGameActivity(), token, Login.this);
                                    } catch (Throwable ex) {
                                        UnityMessage.getInstance().sendToUnity(UnityCallback_ReadSessionFromkPGS, ex.getMessage());
                                    }
                                    // Returns here so that the "success without data" reply below
                                    // is not sent as well.
                                    return;
                                }
                            }
                        }
                        UnityMessage.getInstance().sendToUnity(UnityCallback_ReadSessionFromkPGS, "success without data");
                    } else {
                        UnityMessage.getInstance().sendToUnity(UnityCallback_ReadSessionFromkPGS, "failure");
                    }
                }
            });
        } catch (Throwable ex) {
            UnityMessage.getInstance().sendToUnity(UnityCallback_ReadSessionFromkPGS, ex.getMessage());
        }
    }

    public static final String UnityCallback_ReadSessionFromkPGS = "OnReadSessionFromPGS";

    // writeSessionToPGS
    public void writeSessionToPGS() {
        try {
            SdkFacade.writeSessionToPgs(SdkUnity.getGameActivity(), new SdkFacade.PluginCallback<JsonResult>() {
                @Override
                public void onPluginResult(JsonResult result) {
                    if (result.isSuccess()) {
                        SaveTokenResponse retVal = (SaveTokenResponse) result.getValue();
                        // The code stays ERR_PARSE when the response is null; it is sent as a
                        // string, while a failed result sends an empty string instead.
                        ResultCode code = ResultCode.ERR_PARSE; // initial as parse error
                        if (retVal != null) {
                            code = retVal.getResult();
                        }
                        UnityMessage.getInstance().sendToUnity(UnityCallback_WriteSessionToPGS, code.getCode() + "");
                    } else {
                        UnityMessage.getInstance().sendToUnity(UnityCallback_WriteSessionToPGS, "");
                    }
                }
            });
        } catch (Throwable ex) {
            UnityMessage.getInstance().sendToUnity(UnityCallback_WriteSessionToPGS, ex.getMessage());
        }
    }

    public static final String UnityCallback_WriteSessionToPGS = "OnWriteSessionToPGS";

    // setGoogleClientID
    public void setGoogleClientID(String clientID) {
        GoogleConfig.setClientId(clientID);
    }

    //==============================================================================
    // Util
    //==============================================================================

    private static boolean stringIsNullOrEmpty(String str) {
        // Null and zero-length strings count as empty; a string of only spaces counts as
        // non-empty.
        if (str == null) return true;

        int len = str.length();
        if (len <= 0) return true;

        return false;
    }

    //==============================================================================
    // Static
    //==============================================================================

    public static void onBackupGuestResult(int resultCode, Intent data) {
        // result starts at 3, the same value every failure branch below uses; only a returned
        // intent carrying KEY_SAF_PERMISSION_RET supplies another value.
        SAFResult result = new SAFResult();
        result.result = 3;
        try {
            if (data != null && data.hasExtra("KEY_SAF_PERMISSION_RET")) {
                result.result = data.getIntExtra("KEY_SAF_PERMISSION_RET",
                        3);
                // getStringExtra returns null when KEY_SAF_EXCEPTION is absent, so msg may be null
                // even when a result code was read.
                result.msg = data.getStringExtra("KEY_SAF_EXCEPTION");
            } else {
                result.result = 3;
                result.msg = "backup returned null";
            }
        } catch (Throwable ex) {
            result.result = 3;
            result.msg = "backup exception: " + ex.getMessage();
        }

        // resultCode is never read; the outcome depends only on the intent and its extras.
        UnityMessage.getInstance().sendToUnity("OnBackupGuestResult", result);
    }

    /**
     * Same handling as onBackupGuestResult, with the message prefix "autosave" and the event
     * OnAutosaveGuestResult.
     */
    public static void onAutosaveGuestResult(int resultCode, Intent data) {
        SAFResult result = new SAFResult();
        result.result = 3;
        try {
            if (data != null && data.hasExtra("KEY_SAF_PERMISSION_RET")) {
                result.result = data.getIntExtra("KEY_SAF_PERMISSION_RET",
                        3);
                result.msg = data.getStringExtra("KEY_SAF_EXCEPTION");
            } else {
                result.result = 3;
                result.msg = "autosave returned null";
            }
        } catch (Throwable ex) {
            result.result = 3;
            result.msg = "autosave exception: " + ex.getMessage();
        }

        UnityMessage.getInstance().sendToUnity("OnAutosaveGuestResult",
                result);
    }

    /**
     * Same handling as onBackupGuestResult, with the message prefix "migrate" and the event
     * OnMigrateGuestResult.
     */
    public static void onMigrateGuestResult(int resultCode, Intent data) {
        SAFResult result = new SAFResult();
        result.result = 3;
        try {
            if (data != null && data.hasExtra("KEY_SAF_PERMISSION_RET")) {
                result.result = data.getIntExtra("KEY_SAF_PERMISSION_RET",
                        3);
                result.msg = data.getStringExtra("KEY_SAF_EXCEPTION");
            } else {
                result.result = 3;
                result.msg = "migrate returned null";
            }
        } catch (Throwable ex) {
            result.result = 3;
            result.msg = "migrate exception: " + ex.getMessage();
        }

        UnityMessage.getInstance().sendToUnity("OnMigrateGuestResult",
                result);
    }

    /**
     * Same handling as onBackupGuestResult, with the message prefix "reset" and the event
     * OnResetGuestResult.
     */
    public static void onResetGuestResult(int resultCode, Intent data) {
        SAFResult result = new SAFResult();
        result.result = 3;
        try {
            if (data != null && data.hasExtra("KEY_SAF_PERMISSION_RET")) {
                result.result = data.getIntExtra("KEY_SAF_PERMISSION_RET",
                        3);
                result.msg = data.getStringExtra("KEY_SAF_EXCEPTION");
            } else {
                result.result = 3;
                result.msg = "reset returned null";
            }
        } catch (Throwable ex) {
            result.result = 3;
            result.msg = "reset exception: " + ex.getMessage();
        }

        UnityMessage.getInstance().sendToUnity("OnResetGuestResult",
                result);
    }

    /**
     * Payload for the four guest result events: result holds the intent's code or the fallback 3,
     * and msg holds the exception text from the intent or a locally built description.
     */
    private static class SAFResult {
        public int result;
        public String msg;
    }

}
