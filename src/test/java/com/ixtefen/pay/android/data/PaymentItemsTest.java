/*
 * Checks that the payment item parsers turn a JSONArray into item lists, skipping entries that
 * aren't objects and filling in fields the JSON lacks, by serialising each item with Gson and
 * comparing the result with exact JSON text.
 */
package com.ixtefen.pay.android.data;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PaymentItemsTest {
    @Test
    public void appItemsKeepObjectsAndDefaultMissingKeys() throws Exception {
        // The bare 5 is not an object, so three entries give two items, and the string id "x"
        // still yields an item with id 0.
        JSONArray array = new JSONArray("[{\"id\":7,\"info\":{\"name\":\"Gems\",\"icon\":\"i.png\"}}, 5, {\"id\":\"x\"}]");
        List<GGPaymentAppItem> items = GGPaymentAppItem.parseList(array);
        assertEquals(2, items.size());
        // The first item gains an empty description it never had, while the second item's info is
        // absent and Gson leaves it out.
        assertEquals("{\"id\":7,\"info\":{\"name\":\"Gems\",\"description\":\"\",\"icon\":\"i.png\"}}", new Gson().toJson(items.get(0)));
        assertEquals("{\"id\":0}", new Gson().toJson(items.get(1)));
        assertNull(GGPaymentAppItem.parseList(null));
    }

    @Test
    public void rebateItemsReadTheirFields() throws Exception {
        List<GGRebateItem> items = GGRebateItem.parseList(new JSONArray(
                "[{\"id\":3,\"valid\":true,\"rebate_days\":30,\"rebate_amount\":1.5,\"name\":\"Monthly\"}, {}]"));
        assertEquals(3, items.get(0).getId());
        assertTrue(items.get(0).isValid());
        // Key order follows Gson's output for the class, and the JSON keys rebate_days and
        // rebate_amount come back out as days and amount.
        assertEquals("{\"id\":3,\"days\":30,\"amount\":1.5,\"description\":\"\",\"name\":\"Monthly\",\"valid\":true}",
                new Gson().toJson(items.get(0)));
        // The empty object still yields an item, with id 0.
        assertEquals(0, items.get(1).getId());
    }
}
