/*
 * Gson maps errorCode and errorMessage to the keys ErrorCode and ErrorMessage.
 */
package com.ixtefen.sdkunity;

import com.google.gson.annotations.SerializedName;

public class MSDKResult {
    @SerializedName("ErrorCode")
    public int errorCode;

    @SerializedName("ErrorMessage")
    public String errorMessage;
}
