/*
 * Builds the string parameters of an eligibility check. The access token and user id come from the
 * caller, the item id from the session's payment request, and the product id, price and currency
 * from the store's product item.
 */
package com.ixtefen.pay.android.data;

import com.ixtefen.pay.android.PaymentSession;
import com.ixtefen.pay.android.ProductItem;

import java.util.HashMap;
import java.util.Map;

import auth.AccessTokenHolder;

/** The query whether the player may buy a product now: who buys, which item, how many, at what price. */
public class PaymentEligibilityReqParams {
    public static Map<String, String> build(AccessTokenHolder tokenHolder, String userId, Integer quantity,
                                            ProductItem productItem, PaymentSession session) {
        // A HashMap, so the keys carry no order; every value is a string, and quantity and price
        // go through String.valueOf.
        Map<String, String> params = new HashMap<>();
        params.put("access_token", tokenHolder.getToken());
        params.put("user_id", userId);
        params.put("item_id", session.getPaymentRequest().getItemId());
        params.put("product_id", productItem.getProductId2());
        params.put("quantity", String.valueOf(quantity));
        // The price stays in micros as the product item gives it, e.g. 1990000 for 1.99 in its
        // currency.
        params.put("price_amount_micros", String.valueOf(productItem.getPriceAmountMicros()));
        params.put("currency_code", productItem.getCurrencyCode());
        return params;
    }
}
