/*
 * Maps a server reply's rebate list to RebateOptionItem objects with Gson.
 */
package com.ixtefen.pay.android.ndk;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/** A rebate the player can get with a purchase: its id and name. */
public class RebateOptionItem {
    /**
     * Read from the JSON key rebate_id; name uses its field name as its key.
     */
    @SerializedName("rebate_id")
    public long rebateId;
    public String name;

    /** The "rebates" of a reply. */
    public static List<RebateOptionItem> parseList(String raw) {
        // raw must be a JSON object. When it has no "rebates" key, Gson gets null and returns null
        // rather than an empty list.
        return new Gson().fromJson(JsonParser.parseString(raw).getAsJsonObject().get("rebates"),
                new TypeToken<List<RebateOptionItem>>() { }.getType());
    }
}
