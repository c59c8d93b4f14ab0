/*
 * Wraps the unbind-mobile-number JSON reply. The private constructor leaves parse, which fills the
 * fields through BaseResp.parseJson, as the only way in.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

public final class UnBindMobileNumberResponse extends BaseResp {

  private UnBindMobileNumberResponse() {

  }

  public static UnBindMobileNumberResponse parse(JSONObject json) {
    UnBindMobileNumberResponse response = new UnBindMobileNumberResponse();
    response.parseJson(json);
    return response;
  }
}
