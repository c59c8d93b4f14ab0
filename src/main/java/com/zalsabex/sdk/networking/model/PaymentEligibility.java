/*
 * Reads an eligibility reply: the error through parseJson first, then its own fields. Each field
 * has a default when absent: not eligible, an empty reason, code 0 and limits of 0.
 */
package com.zalsabex.sdk.networking.model;

import com.ixtefen.pay.android.ProductItem;

import org.json.JSONObject;

/**
 * Whether the player may buy a product now; if not, why ("local_currency_ban" or a top-up limit) and the limits in
 * the player's local currency (the product's currency when the server names none).
 */
public class PaymentEligibility extends BaseResp {
    public final boolean eligible;
    public final String reason;
    public final String localCurrencyCode;
    public final double totalLimitInLocalCurrency;
    public final double remainingAmountInLocalCurrency;
    private final int code;

    public PaymentEligibility(JSONObject json, ProductItem productItem) {
        parseJson(json);
        code = json.optInt("result");
        eligible = json.optBoolean("eligible");
        reason = json.optString("reason");
        // For a reply with no currency about a product priced in USD, the limits read as 0.0 USD.
        localCurrencyCode = json.optString("local_currency_code", productItem.getCurrencyCode());
        totalLimitInLocalCurrency = json.optDouble("total_limit_in_local_currency", 0);
        remainingAmountInLocalCurrency = json.optDouble("remaining_amount_in_local_currency", 0);
    }

    public int getCode() {
        return code;
    }
}
