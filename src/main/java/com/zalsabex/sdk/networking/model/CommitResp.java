/*
 * Parses the commit reply. BaseResp's parse reads "error" into the error code, and the override
 * here adds the result code and the purchase details. A reply can therefore have no error yet a
 * result other than SUCCESS, such as 8 for a pending transaction.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

/**
 * The payment server's reply to a purchase's commit: its result code (a ResultCode), and for a credited purchase the
 * transaction, the app points and item credited, the rebate card and a subscription's remaining days.
 */
public class CommitResp extends BaseResp {
    private int resultCode;
    private String errorMessage;
    private String transactionId;
    private int appPointAmount;
    private String currency;
    private String itemName;
    private long rebateCardId;
    private int remainingDays;

    public static CommitResp parse(String raw) {
        return parse(raw, new CommitResp());
    }

    @Override
    protected void parseJson(JSONObject json) {
        // Absent fields come back as 0 or an empty string from the opt calls. A reply that is not
        // JSON never reaches here, so its string fields stay null and its numbers 0.
        super.parseJson(json);
        resultCode = json.optInt("result");
        errorMessage = json.optString("error_msg");
        transactionId = json.optString("txn_id");
        appPointAmount = json.optInt("app_point_amount");
        currency = json.optString("currency");
        itemName = json.optString("item_name");
        rebateCardId = json.optLong("rebate_card_id");
        remainingDays = json.optInt("remaining_days");
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public int getAppPointAmount() {
        return appPointAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getItemName() {
        return itemName;
    }

    public long getRebateCardId() {
        return rebateCardId;
    }

    public int getRemainingDays() {
        return remainingDays;
    }
}
