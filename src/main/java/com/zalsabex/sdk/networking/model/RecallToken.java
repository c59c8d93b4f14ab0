/*
 * Gson-mapped record of one stored login token: platform ids, access token, open id, timing fields
 * and scope. Only the login platform can be set after parsing.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.networking.ULongJsonAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class RecallToken {

    @SerializedName("platform")
    private int platform = 0;

    @SerializedName("access_token")
    private String accessToken = "";

    @SerializedName("create_time")
    private long createTime = 0;

    @SerializedName("expiry_time")
    private long expiryTime = 0;

    /**
     * The uid is read through ULongJsonAdapter into a String rather than bound directly as a
     * number.
     */
    @SerializedName("uid")
    @JsonAdapter(ULongJsonAdapter.class)
    private String uid = "";

    @SerializedName("open_id")
    private String openId = "";

    /**
     * Starts at -1, not 0, so a token whose JSON lacks the scope field keeps -1.
     */
    @SerializedName("scope")
    private long scopes = -1;

    @SerializedName("main_active_platform")
    private int primaryPlatform = 0;

    @SerializedName("login_platform")
    private int loginPlatform = 0;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    /**
     * The only setter, so loginPlatform is the one field a caller can change after Gson fills the
     * object.
     */
    public void setLoginPlatform(int loginPlatform) {
        this.loginPlatform = loginPlatform;
    }

    public int getLoginPlatform() {
        return loginPlatform;
    }

    public int getPlatform() {
        return platform;
    }

    public int getPrimaryPlatform() {
        return primaryPlatform;
    }

    public String getOpenId() {
        return openId;
    }
}
