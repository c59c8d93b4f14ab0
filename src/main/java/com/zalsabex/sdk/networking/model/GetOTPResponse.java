/*
 * The constructor is private, so parse is the only way to get one; it reads only the reply's
 * error.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

/** Reply to sending an SMS OTP. */
public final class GetOTPResponse extends BaseResp {
    private GetOTPResponse() {
    }

    public static GetOTPResponse parse(JSONObject json) {
        GetOTPResponse response = new GetOTPResponse();
        response.parseJson(json);
        return response;
    }
}
