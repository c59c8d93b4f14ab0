/*
 * Builds the form parameters for a test-channel purchase commit from the session, token holder and
 * purchase target, turning every value into a String.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.helper.AppHelper;

import java.util.HashMap;
import java.util.Map;

import auth.AccessTokenHolder;

public class TestChannelCommitReq extends BaseReq {

  public static Map build(int zoneId, int roleId, String itemId,
      Session session, AccessTokenHolder tokenHolder) {
    Map requestMap = new HashMap();
    requestMap.put("access_token", tokenHolder.getToken());
    requestMap.put("open_id", session.getOpenId());
    requestMap.put("platform", String.valueOf(session.getPlatform()));
    requestMap.put("app_id", String.valueOf(AppHelper.getAppId(SdkFacade.getAppContext())));
    requestMap.put("app_role_id", String.valueOf(roleId));
    // client_type, receipt and transaction_id are fixed values, so every commit built here carries
    // the same three.
    requestMap.put("client_type", String.valueOf(2));
    requestMap.put("app_server_id", String.valueOf(zoneId));
    // String.valueOf sends a null itemId as the literal text "null".
    requestMap.put("item_id", String.valueOf(itemId));
    // Both app_id and bundle_id depend on SdkFacade.getAppContext().
    requestMap.put("bundle_id", SdkFacade.getAppContext().getPackageName());
    requestMap.put("receipt", "dummyChannel");
    requestMap.put("transaction_id", "999999");

    return requestMap;
  }
}
