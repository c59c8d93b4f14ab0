/*
 * Wraps the OTP-verification JSON reply, built only through parse, which leaves field reading to
 * BaseResp.parseJson.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

public final class VerifyOTPResponse extends BaseResp {

  private VerifyOTPResponse() {

  }

  public static VerifyOTPResponse parse(JSONObject json) {
    VerifyOTPResponse response = new VerifyOTPResponse();
    response.parseJson(json);
    return response;
  }
}
