/*
 * Builds the form that commits a Google Play purchase to the payment server, reading the current
 * session and app context at the time it is called.
 */
package com.zalsabex.sdk.networking.model;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.helper.AppHelper;

import java.util.HashMap;
import java.util.Map;

public class CommitReq extends BaseReq {

    /**
     * Form params of a Google purchase's commit: the store's receipt and signature, the game server (zone) and role
     * credited, the buyer's session, and the account hash the purchase was made under (sdkInfo).
     */
    public static Map build(Purchase purchase, int zoneId, int roleId, String sdkInfo) {
        // Needs a current session; its token and open id are read at the moment the form is built.
        Session session = Session.getCurrent();
        Map<String, String> params = new HashMap<>();
        params.put("access_token", session.getTokenHolder().getToken());
        params.put("open_id", session.getOpenId());
        params.put("app_id", AppHelper.getAppId(SdkFacade.getAppContext()));
        params.put("bundle_id", SdkFacade.getAppContext().getPackageName());
        params.put("app_server_id", String.valueOf(zoneId));
        params.put("app_role_id", String.valueOf(roleId));
        params.put("sdk_info", sdkInfo);
        // Play signs this exact JSON text, so the receipt goes unaltered beside its signature.
        params.put("receipt", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());
        return params;
    }
}
