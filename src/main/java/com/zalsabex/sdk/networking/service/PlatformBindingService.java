/*
 * Platform binding calls on the connect host. getBindingInfo reads the account's bound platforms
 * with a GET, and bind posts a second platform's token to bind that platform's account. Both send
 * the account token with the app id and hand the reply to MobileNumberService's parsing before
 * wrapping it in a model.
 */
package com.zalsabex.sdk.networking.service;

import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.networking.HttpClient;
import com.zalsabex.sdk.networking.model.BaseResp;
import com.zalsabex.sdk.networking.model.PlatformBindingInfo;

import java.util.HashMap;
import java.util.Map;

import auth.AccessTokenHolder;
import errors.RegistrationException;

/** The connect host's platform binding: which platforms an account is bound to, and binding another one to it. */
public final class PlatformBindingService {
    private PlatformBindingService() {
    }

    /**
     * token is the account's own token; its bound platforms come back in a PlatformBindingInfo.
     */
    public static PlatformBindingInfo getBindingInfo(AccessTokenHolder token) throws RegistrationException {
        Map<String, Object> params = new HashMap<>();
        params.put("access_token", token.getToken());
        params.put("app_id", SdkFacade.getAppId());
        return new PlatformBindingInfo(MobileNumberService.parseJson(HttpClient.getInstance().get(SdkConfig.getBindPlatformInfoUrl(), params, false)));
    }

    /** Binds the platform account that platformToken was granted for to the account; a guest binds through the guest path. */
    public static BaseResp bind(AccessTokenHolder token, AccessTokenHolder platformToken) throws RegistrationException {
        Map<String, Object> params = new HashMap<>();
        params.put("access_token", token.getToken());
        // The platform number comes from platformToken, so the request names the platform that
        // token was granted for.
        params.put("platform", platformToken.getPlatform());
        params.put("platform_access_token", platformToken.getToken());
        params.put("app_id", SdkFacade.getAppId());
        // A guest account uses the guest bind url and any other account the bind create url; the
        // params are the same either way.
        String url = token.getPlatform() == Session.PlatformType.GUEST.getValue() ? SdkConfig.getGuestBindUrl() : SdkConfig.getBindPlatformCreateUrl();
        // The reply is read for its error only, through BaseResp.parse.
        return BaseResp.parse(MobileNumberService.requestJson(url, params, false));
    }
}
