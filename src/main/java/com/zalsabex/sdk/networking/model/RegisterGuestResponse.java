/*
 * Gson model of the guest registration reply; getGuestId gives null when the reply has no data
 * object.
 */
package com.zalsabex.sdk.networking.model;

import com.google.gson.annotations.SerializedName;

/** Reply to a guest registration: the new guest's id. */
public class RegisterGuestResponse extends BaseResponse {
    @SerializedName("data")
    private Data data;

    public String getGuestId() {
        // Also null when data has no guest_id.
        return data == null ? null : data.guestId;
    }

    private static class Data {
        @SerializedName("guest_id")
        String guestId;
    }
}
