/*
 * Signs in as a guest by trading a guest id and secret for an access token. tryAuthorize looks for
 * credentials in the memory cache first, then in secure storage. If neither has them, it registers
 * a new guest and saves the returned id, with the locally created secret, to both caches.
 * grantToken then calls the grant service, and parseGrantResult maps the JSON reply to success or
 * an error code. An ERROR_GUEST_LOGIN result clears both caches in the background before the host
 * is notified.
 */
package com.zalsabex.sdk;

import android.text.TextUtils;

import com.zalsabex.sdk.LoginAttempt.AuthRequest;
import com.zalsabex.sdk.LoginAttempt.AuthResult;
import com.zalsabex.sdk.cache.MemoryCredentialCache;
import com.zalsabex.sdk.cache.SecureCredentialStore;
import com.zalsabex.sdk.helper.SdkLogger;
import com.zalsabex.sdk.networking.ApiClient;
import com.zalsabex.sdk.networking.ErrorCodeMapper;
import com.zalsabex.sdk.networking.model.RegisterGuestResponse;
import com.zalsabex.sdk.networking.service.LoginService;
import com.ixtefen.pay.android.PaymentResultType;

import auth.AccessTokenHolder;
import auth.GuestRegistrationInfo;
import bolts.Task;
import grant.GrantType;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestLoginHandler extends BaseAuthHandler {
    public GuestLoginHandler(LoginAttempt host) {
        super(host);
    }

    /**
     * A static bridge that lets the anonymous registration callback reach the private grantToken.
     */
    static void fetchToken(GuestLoginHandler handler, String guestId, String guestPass) {
        handler.grantToken(guestId, guestPass);
    }

    /**
     * Describes a registration-info failure as JSON tagged with stage "guest_registration_info".
     * If building the JSON throws, it falls back to "ClassName: message".
     */
    private String buildErrorJson(final Exception ex) {
        JSONObject errRsp = new JSONObject();
        try {
            errRsp.put("stage", "guest_registration_info");
            errRsp.put("exceptionClass", ex.getClass().getName());
            errRsp.put("exceptionMessage", ex.getMessage());
        } catch (JSONException jexp) {
            SdkLogger.logException(jexp);
            return (ex.getClass().getName() + ": " + ex.getMessage());
        }
        return errRsp.toString();
    }

    /**
     * Choice of outcome: a non-empty "error" gives its mapped code, for example {"error":"x"}
     * gives fromErrorString("x"). A missing "data" object gives NETWORK_RESPONSE_PARSE_FAIL. Data
     * without "open_id" gives ACCESS_TOKEN_EXCHANGE_FAILED. Anything else succeeds through
     * AccessTokenHolder.fromJson(4, data).
     */
    private AuthResult parseGrantResult(JSONObject obj) {
        AuthResult result = null;
        // This default is what is reported if a JSONException leaves result null before another
        // code is set.
        int errCode = PaymentResultType.NETWORK_RESPONSE_PARSE_FAIL.getCode();
        try {
            String error = obj.optString("error", "");
            if (!TextUtils.isEmpty(error)) {
                errCode = ErrorCodeMapper.fromErrorString(error).getCode();
                SdkLogger.info("grant token failed, msg:" + error);
            } else {
                JSONObject dataObj = obj.optJSONObject("data");
                if (dataObj == null) {
                    errCode = PaymentResultType.NETWORK_RESPONSE_PARSE_FAIL.getCode();
                } else if (!dataObj.has("open_id")) {
                    errCode = PaymentResultType.ACCESS_TOKEN_EXCHANGE_FAILED.getCode();
                } else {
                    result = AuthResult.createSuccess(AccessTokenHolder.fromJson(4, dataObj));
                }
            }
        } catch (JSONException jexp) {
            SdkLogger.logException(jexp);
        }

        return (result == null) ? AuthResult.createError(errCode) : result;
    }

    private void grantToken(final String guestId, final String secret) {
        LoginService.grantGuestToken(guestId, secret, GrantType.TOKEN
            , host.getPendingRequest().getAppId(), (obj) -> {
                AuthResult result = parseGrantResult(obj);
                // On ERROR_GUEST_LOGIN, both credential caches are cleared on the bolts background
                // executor, off the response thread.
                if (result.errorCode == PaymentResultType.ERROR_GUEST_LOGIN.getCode()) {
                    Task.BACKGROUND_EXECUTOR.execute(() -> {
                        SecureCredentialStore.getInstance(SdkFacade.getAppContext()).clear();
                        MemoryCredentialCache.getInstance().clear();
                    });
                }
                // The host gets the parsed result without waiting for the background clearing to
                // finish.
                host.onAuthComplete(result);
            }
        );
    }

    @Override
    boolean tryAuthorize(AuthRequest request) {
        // 1. get the guest credentials cached in memory
        //    if they exist, grant token
        String guestId = MemoryCredentialCache.getInstance().getGuestId();
        String guestSecret = MemoryCredentialCache.getInstance().getGuestSecret();
        // Both the id and the secret must be in memory; if either is empty, the code falls through
        // to secure storage.
        if (!TextUtils.isEmpty(guestId) && !TextUtils.isEmpty(guestSecret)) {
            grantToken(guestId, guestSecret);
            return true;
        }

        // 2. if no credentials in memory, get guest credentials
        //  a. get cached guest credential from secure storage
        //     if exists defer action to get new token
        //  b. if not cached credentials, register guest
        guestId = SecureCredentialStore.getInstance(SdkFacade.getAppContext()).getGuestId();
        // Only the stored id decides whether to register; the stored secret is read in the else
        // branch.
        if (TextUtils.isEmpty(guestId)) {
            // b. if not cached creds, register guest and
            //    defer action to get new token

            // prepare the guest registration info
            GuestRegistrationInfo info;
            // The constructor may throw. That case is reported as ERROR_GUEST_LOGIN with JSON
            // details, and true is returned because this handler took the request.
            try {
                info = new GuestRegistrationInfo();
            } catch (Exception ex) {
                SdkLogger.logException(ex);
                host.onAuthComplete(AuthResult.createErrorWithMessage(PaymentResultType.ERROR_GUEST_LOGIN.getCode(), buildErrorJson(ex)));
                return true;
            }

            // now to register guest
            LoginService.registerGuest(info, new ApiClient.ResponseCallback() {

                @Override
                public void onResponse(String json) {

                    RegisterGuestResponse regRsp = ApiClient.GSON.fromJson(json, RegisterGuestResponse.class);
                    // A registration error is mapped to a result code and nothing is cached.
                    if (!TextUtils.isEmpty(regRsp.getError())) {
                        String errorStr = regRsp.getError();
                        AuthResult result = AuthResult.createError(ErrorCodeMapper.fromErrorString(errorStr).getCode());
                        host.onAuthComplete(result);
                        return;
                    }

                    String guestId = regRsp.getGuestId();
                    // cache the guest id returned in response with the secret
                    //   in 1. memory
                    MemoryCredentialCache.getInstance().saveCredentials(guestId, info.secret);
                    //   in 2. secure-storage
                    try {
                        // A failed secure-storage write is only logged; the token fetch still goes
                        // ahead with the credentials saved in memory.
                        SecureCredentialStore.getInstance(SdkFacade.getAppContext())
                                .saveCredentials(guestId, info.secret);
                    } catch (Exception ex) {
                        SdkLogger.logException(ex);
                    }

                    // The server-issued guest id is paired with the secret created locally in
                    // info.
                    fetchToken(GuestLoginHandler.this, guestId, info.secret);
                }
            });  // call of register new guest

        } else {
            // Credentials from secure storage are copied into memory and written back to secure
            // storage before the grant.
            String secret = SecureCredentialStore.getInstance(SdkFacade.getAppContext()).getGuestSecret();
            //  a. cache the credentials in memory cache and secure storage
            MemoryCredentialCache.getInstance()
                .saveCredentials(guestId, secret);
            try {
                // Failure here is only logged, and the grant below still runs.
                SecureCredentialStore.getInstance(SdkFacade.getAppContext())
                        .saveCredentials(guestId, secret);
            } catch (Exception ex) {
                SdkLogger.logException(ex);
            }
            // and use the cached creds to get token
            grantToken(guestId, secret);
        }
        // Each path through registration or grant reports its outcome later through
        // host.onAuthComplete, so true only means the request was taken.
        return true;
    }
}
