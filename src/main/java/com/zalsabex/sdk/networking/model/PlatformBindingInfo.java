/*
 * Collects the bound platforms' numbers from data.platforms in the order sent. With no data or no
 * array the list stays empty, and an entry that is not a number reads as 0.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The platforms bound to the account, its own login platform first. */
public final class PlatformBindingInfo extends BaseResp {
    public final List<Integer> platforms = new ArrayList<>();

    public PlatformBindingInfo(JSONObject json) {
        parseJson(json);
        JSONObject data = json.optJSONObject("data");
        JSONArray bound = data == null ? null : data.optJSONArray("platforms");
        for (int i = 0; bound != null && i < bound.length(); i++) platforms.add(bound.optInt(i));
    }
}
