/*
 * Collects the item, transaction, amount, currency and rebate of one re-synced purchase through a
 * chained Builder into public fields. Fields that are never set keep Java defaults: null for
 * strings and 0 for numbers.
 */
package com.ixtefen.pay.android.data;

/** One re-synced Google purchase as the game gets it: the item, and for a credited one its transaction, amount and rebate. */
public class GoogleIapItemInfo {
    public String itemId;
    public String transactionId;
    public int amount;
    public String currency;
    /**
     * Left at 0 when unset, the same value GGPayment.Denomination uses to mean no rebate.
     */
    public long rebateId;

    /**
     * build returns the instance the setters filled, not a copy, so one builder produces one
     * object.
     */
    public static class Builder {
        private final GoogleIapItemInfo info = new GoogleIapItemInfo();

        public Builder setItemId(String itemId) {
            info.itemId = itemId;
            return this;
        }

        public Builder setTransactionId(String transactionId) {
            info.transactionId = transactionId;
            return this;
        }

        public Builder setAmount(int amount) {
            info.amount = amount;
            return this;
        }

        public Builder setCurrency(String currency) {
            info.currency = currency;
            return this;
        }

        public Builder setRebateId(long rebateId) {
            info.rebateId = rebateId;
            return this;
        }

        public GoogleIapItemInfo build() {
            return info;
        }
    }
}
