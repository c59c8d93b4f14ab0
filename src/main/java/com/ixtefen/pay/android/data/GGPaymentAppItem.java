/*
 * Parses app item records from a JSON array into serializable objects that hold an id and a nested
 * Info with a name, description and icon. parseList walks the array, parseItem reads each object,
 * and Info.parse fills in the text fields, with any missing key becoming an empty string.
 */
package com.ixtefen.pay.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GGPaymentAppItem implements Serializable {

    private long id;
    private Info info;

    /**
     * This inner class contains app item information for payment
     */
    public static class Info implements Serializable {
        private String name = "";
        private String description = "";
        private String icon = "";

        /**
         * Delegates to parseInfo. A null json, which optJSONObject returns when the "info" key is
         * missing or is not an object, yields a null Info.
         */
        static Info parse(JSONObject json) {
            return parseInfo(json);
        }

        private static Info parseInfo(JSONObject json) {
            if (json == null) {
                return null;
            }
            Info info = new Info();
            info.name = json.optString("name","");
            info.description = json.optString("description","");
            info.icon = json.optString("icon","");
            return info;
        }
    }

    private static GGPaymentAppItem parseItem(JSONObject json) {
        if (json == null) {
            return null;
        }
        GGPaymentAppItem item = new GGPaymentAppItem();
        // A missing or non-numeric id defaults to 0 and the item is still created. A missing
        // "info" object leaves info null.
        long id = json.optLong("id", 0);
        Info info = Info.parse(json.optJSONObject("info"));
        item.setId(id);
        item.setInfo(info);
        return item;
    }

    /**
     * Parse an array of app items into list of GGPaymentAppItem objects
     * @param array of app items in JSONArray format
     * @return list containing GGPaymentAppItem objects
     */
    public static List<GGPaymentAppItem> parseList(JSONArray array) {
        // A null array returns null, not an empty list. Entries that are not JSON objects come
        // back null from optJSONObject and are dropped, so the list can be shorter than the array.
        if (array == null) {
            return null;
        }
        List<GGPaymentAppItem> itemList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            GGPaymentAppItem item = parseItem(jsonObject);
            if (item != null) {
                itemList.add(item);
            }
        }
        return itemList;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

}
