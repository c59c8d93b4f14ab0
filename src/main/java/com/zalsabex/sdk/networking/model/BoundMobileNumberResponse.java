/*
 * Reads the error first through parseJson, then the number and region; each is empty when the
 * reply leaves it out, even alongside an error.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

/** The mobile number bound to the account, and its region; empty when none is bound. */
public final class BoundMobileNumberResponse extends BaseResp {
    public final String mobileNo;
    public final String region;

    public BoundMobileNumberResponse(JSONObject json) {
        parseJson(json);
        mobileNo = json.optString("mobile_no", "");
        region = json.optString("region", "");
    }
}
