/*
 * Fetches friend groups in two forms and sends friend invitations, each call taking the access
 * token from the current session. The two fetch calls go through RequestExecutorKt.requestObject
 * into GetFriendGroupsResponse. inviteFriends instead calls HttpClient directly and returns raw
 * JSON.
 */
package com.zalsabex.sdk.networking.service;

import errors.RegistrationException;

import android.text.TextUtils;

import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.networking.ApiClient;
import com.zalsabex.sdk.networking.HttpClient;
import com.zalsabex.sdk.networking.RequestExecutorKt;
import com.zalsabex.sdk.networking.model.GetFriendGroupsResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call reads Session.getCurrent().getTokenHolder() without null checks, so an active
 * session with a token is required.
 */
public class FriendGroupService {

  /**
   * Uses the friends-in-app URL and adds app_id, which getFriendGroupsCompact leaves out.
   */
  public static GetFriendGroupsResponse getFriendGroups() throws RegistrationException {
    String url = SdkConfig.getFriendsInAppUrl();
    Map params = new HashMap();
    params.put("access_token", Session.getCurrent().getTokenHolder().getToken());
    params.put("show_uid", "1");
    params.put("app_id", SdkFacade.getAppId());
    return RequestExecutorKt.requestObject(ApiClient.HttpMethod.GET, url, params, GetFriendGroupsResponse.class);
  }

  /**
   * Same request shape on the plain friends URL without app_id; show_uid is "1" in both.
   */
  public static GetFriendGroupsResponse getFriendGroupsCompact() throws RegistrationException {
    String url = SdkConfig.getFriendsUrl();
    Map params = new HashMap();
    params.put("access_token", Session.getCurrent().getTokenHolder().getToken());
    params.put("show_uid", "1");
    return RequestExecutorKt.requestObject(ApiClient.HttpMethod.GET, url, params, GetFriendGroupsResponse.class);
  }

  public static JSONObject inviteFriends(List invitees) throws JSONException {
    String url = SdkConfig.getFriendsInfoUrl();
    Map params = new HashMap();
    params.put("access_token", Session.getCurrent().getTokenHolder().getToken());
    // Invitees are joined with commas, so a list of "a" and "b" becomes "a,b", and an empty list
    // sends an empty string.
    params.put("friends", TextUtils.join(",", invitees));
    params.put("platform", String.valueOf(Session.getCurrent().getPlatform().getValue()));
    params.put("app_id", SdkFacade.getAppId());
    // The reply must be a JSON object, or the JSONObject constructor throws JSONException.
    String response = HttpClient.getInstance().get(url, params, true);
    return new JSONObject(response);
  }
}
