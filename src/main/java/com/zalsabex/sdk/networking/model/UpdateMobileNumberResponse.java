/*
 * Wraps the bind-mobile-number JSON reply. Instances come only from parse, which hands the JSON to
 * BaseResp.parseJson.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

public final class UpdateMobileNumberResponse extends BaseResp {

  private UpdateMobileNumberResponse() {

  }

  public static UpdateMobileNumberResponse parse(JSONObject json) {
    UpdateMobileNumberResponse response = new UpdateMobileNumberResponse();
    response.parseJson(json);
    return response;
  }
}
