/*
 * Fetches the current user's info as a JSONObject with a GET carrying the session token and app
 * id. The private constructor leaves only the static call.
 */
package com.zalsabex.sdk.networking.service;

import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.networking.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoService {

  private UserInfoService() {

  }

  public static JSONObject getUserInfo() throws JSONException {
    String url = SdkConfig.getUserInfoUrl();
    Map params = new HashMap();
    params.put("access_token", Session.getCurrent().getTokenHolder().getToken());
    params.put("app_id", SdkFacade.getAppId());
    // Needs a current session with a token holder, and a reply that is not JSON throws
    // JSONException.
    String response = HttpClient.getInstance().get(url, params, true);
    return new JSONObject(response);
  }
}
