/*
 * Gson model of the friend groups reply; groups stays an empty list when the reply has none.
 */
package com.zalsabex.sdk.networking.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.zalsabex.sdk.networking.ULongListJsonAdapter;

import java.util.Collections;
import java.util.List;

/** The user's friend groups, each with its friends' uids. */
public class GetFriendGroupsResponse extends BaseResponse {
    @SerializedName("groups")
    private List<FriendGroup> groups = Collections.emptyList();

    public List<FriendGroup> getGroups() {
        return groups;
    }

    public static class FriendGroup {
        @SerializedName("name")
        public String name;
        @SerializedName("uids")
        @JsonAdapter(ULongListJsonAdapter.class)
        public List<String> uids;
    }
}
