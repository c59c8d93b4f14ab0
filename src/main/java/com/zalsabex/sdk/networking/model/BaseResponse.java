/*
 * Gson model of the error field that every reply shares; error stays empty when the reply has no
 * such field.
 */
package com.zalsabex.sdk.networking.model;

import com.google.gson.annotations.SerializedName;

/** Gson base of the backend replies: a non-empty error names the failure. */
public class BaseResponse {
    @SerializedName("error")
    private String error = "";

    public String getError() {
        return error;
    }
}
