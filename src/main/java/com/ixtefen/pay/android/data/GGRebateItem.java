/*
 * Parses rebate item records from JSON into objects with an id, a validity flag, rebate days and
 * amount, a name and a description. parseList walks an array and calls parse on each element,
 * skipping entries that are not objects. Of these fields, only id and valid can be read back,
 * through getters.
 */
package com.ixtefen.pay.android.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class representing a GGRebate item parsed from JSON.
 */
public class GGRebateItem {

    /**
     * These defaults apply only to an instance made directly; parse overwrites every field.
     */
    private long id = 0;
    private int days = 0;
    private double amount = 0;
    private String description = "";
    private String name = "";
    private boolean valid = false;

    /**
     *
     * @param json is the JSON containing the related information of a particular rebate item.
     * @return a GGRebateItem instance
     */
    public static GGRebateItem parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        GGRebateItem item = new GGRebateItem();
        // optLong, optBoolean and optInt fall back to 0 or false when a key is missing. optDouble
        // falls back to NaN, so a missing "rebate_amount" gives an amount of NaN, not 0.
        item.setId(json.optLong("id"));
        item.setValid(json.optBoolean("valid"));
        // The JSON keys "rebate_days" and "rebate_amount" map to the days and amount fields.
        item.setDays(json.optInt("rebate_days"));
        item.setAmount(json.optDouble("rebate_amount"));
        // optString with no fallback returns an empty string for a missing key, so name and
        // description are never null after parsing.
        item.setName(json.optString("name"));
        item.setDescription(json.optString("description"));
        return item;
    }

    /**
     *
     * @param array of GGRebateItem instances in JSONArray representation
     * @return a list of GGRebateItem instances
     */
    public static List<GGRebateItem> parseList(JSONArray array) {
        // A null array returns null. Non-object entries are dropped, so an array holding one
        // object and the number 5 gives a list of one item.
        if (array == null) {
            return null;
        }
        List<GGRebateItem> itemList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            GGRebateItem item = GGRebateItem.parse(json);
            if (item != null) {
                itemList.add(item);
            }
        }
        return itemList;
    }

    public long getId() {

        return id;
    }

    public boolean isValid() {

        return valid;
    }

    public void setAmount(double amount) {

        this.amount = amount;
    }

    public void setDays(int days) {

        this.days = days;
    }

    public void setDescription(String description) {

        this.description = description;
    }

    public void setId(long id) {

        this.id = id;
    }

    public void setName(String name) {

        this.name = name;
    }

    public void setValid(boolean valid) {

        this.valid = valid;
    }
}
