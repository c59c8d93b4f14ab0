/*
 * Gson-mapped save-token reply whose result code is read through ResultCodeAdapter.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.ResultCodeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class SaveTokenResponse extends BaseResponse {

    @SerializedName("result")
    @JsonAdapter(ResultCodeAdapter.class)
    private ResultCode result;

    public ResultCode getResult() {
        return result;
    }

    /**
     * True for every result other than SUCCESS, including a null result when the field is absent.
     */
    public boolean isError() {
        return result != ResultCode.SUCCESS;
    }
}
