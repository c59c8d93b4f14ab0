/*
 * Sends the login and token calls to their SdkConfig urls as form posts through HttpClient and
 * turns the replies into results. Every blocking call goes through call, which swaps a missing
 * reply for NO_REPLY and text that is not JSON for an empty object. The token calls then go
 * through toAuthResult, where an "error" field wins over any data. registerGuest and
 * grantGuestToken instead run on a bolts background thread and answer through a callback on that
 * thread.
 */
package com.zalsabex.sdk.networking.service;

import android.text.TextUtils;

import com.ixtefen.pay.android.PaymentResultType;
import com.zalsabex.sdk.LoginAttempt;
import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.networking.ApiClient;
import com.zalsabex.sdk.networking.ErrorCodeMapper;
import com.zalsabex.sdk.networking.HttpClient;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.networking.model.SaveTokenResponse;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import auth.AccessTokenHolder;
import auth.GuestRegistrationInfo;
import bolts.Task;
import grant.GrantType;

/**
 * The connect host's login calls: guest registration and token grant, token exchange, refresh, inspection, logout, and
 * the SDK tokens kept for a Play Games player.
 */
public final class LoginService {
    /** What a call that got no reply answers: the error the mapper reads as a connection failure. */
    private static final String NO_REPLY = "{\"error\":\"ssl_failure\"}";
    /**
     * Turns a reply's JSONObject text into the recall and save response models.
     */
    private static final Gson GSON = new Gson();

    /**
     * Receives the parsed reply of a background call, on that background thread.
     */
    public interface JsonCallback {
        void onResponse(JSONObject reply);
    }

    private LoginService() {
    }

    public static void registerGuest(GuestRegistrationInfo info, ApiClient.ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", SdkFacade.getAppId());
        params.put("secret", info.secret);
        // The returned Task is not kept, so nothing waits on it; the callback gets the raw reply
        // text, or NO_REPLY when post gives null.
        Task.callInBackground(() -> {
            String reply = HttpClient.getInstance().post(SdkConfig.getGuestRegisterUrl(), null, params);
            callback.onResponse(reply == null ? NO_REPLY : reply);
            return null;
        });
    }

    public static void grantGuestToken(String guestId, String secret, GrantType grantType, String appId, JsonCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("guest_id", guestId);
        params.put("secret", secret);
        params.put("grant_type", grantType.value);
        params.put("app_id", appId);
        Task.callInBackground(() -> {
            // A reply that is not JSON reaches the callback as an empty object with no error
            // field.
            callback.onResponse(call(SdkConfig.getGuestTokenUrl(), params));
            return null;
        });
    }

    /** Exchanges a Twitter token and secret for the SDK's token; blocks. */
    public static LoginAttempt.AuthResult exchangeTwitterToken(String token, String secret, String appId, Session session, Map<String, String> extras) {
        // Copies extras so that the caller's map never receives the secret.
        Map<String, String> withSecret = new HashMap<>(extras);
        withSecret.put("access_token_secret", secret);
        return exchangeToken(Session.PlatformType.TWITTER, SdkConfig.getTwitterExchangeUrl(), token, appId, withSecret);
    }

    /** Exchanges a platform's access token at its exchange url for the SDK's token, with the login's extras; blocks. */
    public static LoginAttempt.AuthResult exchangeToken(Session.PlatformType platform, String url, String token, String appId, Map<String, String> extras) {
        // access_token and app_id go in after the extras, so they replace any extra with the same
        // name.
        Map<String, Object> params = new HashMap<>(extras);
        params.put("access_token", token);
        params.put("app_id", appId);
        return toAuthResult(platform.getValue(), call(url, params));
    }

    /** The SDK tokens the server saved for the Play Games player of a recall session; blocks. */
    public static RecallTokenResponse recallTokens(String appId, String recallSessionId) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("recall_session_id", recallSessionId);
        // The parsed reply goes back to text for Gson; an empty object from a failed parse gives a
        // model with nothing set from the reply.
        return GSON.fromJson(call(SdkConfig.getPgsRecallUrl(), params).toString(), RecallTokenResponse.class);
    }

    /** Saves token for the Play Games player of a recall session; blocks. */
    public static SaveTokenResponse saveRecallToken(String appId, String recallSessionId, String token) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("recall_session_id", recallSessionId);
        params.put("access_token", token);
        return GSON.fromJson(call(SdkConfig.getPgsSaveUrl(), params).toString(), SaveTokenResponse.class);
    }

    /** Exchanges the code a login page redirected with for the SDK's token; blocks. */
    public static LoginAttempt.AuthResult exchangeCode(int platform, String code, String redirectUri, String appId) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("redirect_uri", redirectUri);
        params.put("app_id", appId);
        return toAuthResult(platform, call(SdkConfig.getTokenExchangeUrl(), params));
    }

    /** A new token for holder's refresh token; blocks. */
    public static LoginAttempt.AuthResult refreshToken(String appId, AccessTokenHolder holder) {
        Map<String, Object> params = new HashMap<>();
        // The holder's platform is passed to toAuthResult, so the new token keeps it.
        params.put("refresh_token", holder.getRefreshToken());
        params.put("app_id", appId);
        return toAuthResult(holder.getPlatform(), call(SdkConfig.getTokenRefreshUrl(), params));
    }

    /** The token's grant as the server knows it, when the token is still good; blocks. */
    public static LoginAttempt.AuthResult inspectToken(String appId, int platform, String token) {
        Map<String, Object> params = new HashMap<>();
        params.put("access_token", token);
        params.put("app_id", appId);
        return toAuthResult(platform, call(SdkConfig.getTokenInspectUrl(), params));
    }

    /** Revokes token; blocks. */
    public static JSONObject logout(String appId, String token) {
        Map<String, Object> params = new HashMap<>();
        params.put("access_token", token);
        params.put("app_id", appId);
        // The reply is returned as parsed; a missing reply reads as the NO_REPLY error.
        return call(SdkConfig.getLogoutUrl(), params);
    }

    /**
     * Runs on the caller's thread. Because post's null reply becomes NO_REPLY, callers always get
     * an object and never null.
     */
    private static JSONObject call(String url, Map<String, Object> params) {
        String reply = HttpClient.getInstance().post(url, null, params);
        try {
            return new JSONObject(reply == null ? NO_REPLY : reply);
        } catch (JSONException e) {
            // Text that is not JSON yields an empty object, which toAuthResult treats as having no
            // error.
            return new JSONObject();
        }
    }

    /** A grant's data becomes the token; an error its result type; anything else a failed exchange. */
    private static LoginAttempt.AuthResult toAuthResult(int platform, JSONObject reply) {
        String error = reply.optString("error", "");
        if (!TextUtils.isEmpty(error)) {
            // The error string gives the code through the mapper and is also kept as the message;
            // when a reply has both an error and data, the data is ignored.
            return LoginAttempt.AuthResult.createErrorWithMessage(ErrorCodeMapper.fromErrorString(error).getCode(), error);
        }
        JSONObject data = reply.optJSONObject("data");
        try {
            // A missing data object is passed as an empty one, so the outcome then rests on what
            // AccessTokenHolder.fromJson makes of it.
            return LoginAttempt.AuthResult.createSuccess(AccessTokenHolder.fromJson(platform, data == null ? new JSONObject() : data));
        } catch (JSONException e) {
            return LoginAttempt.AuthResult.createError(PaymentResultType.ACCESS_TOKEN_EXCHANGE_FAILED.getCode());
        }
    }
}
