/*
 * Describes a payment the game set up, built through GGPaymentBuilder, along with the Gson-mapped
 * channels and denominations of the server's price list. A PaymentChannel finds a Denomination by
 * item id. A Denomination carries the rebate sold with it, where rebateId 0 means none.
 */
package com.ixtefen.pay.android.data;

import com.google.gson.annotations.SerializedName;
import com.zalsabex.sdk.Session;

import java.util.List;

/**
 * A payment the game set up (the item, the buyer's token and platform, the terms shown, the invoice and the channel it
 * goes through), and the channels and items of the server's price list.
 */
public class GGPayment {
    private String iapItemId;
    private String token;
    private String serviceTermsText;
    private int serverId;
    private int roleId;
    private Session.PlatformType platform;
    private String invoiceId;
    private int channelId;

    /**
     * build returns the same instance the setters wrote to, so a setter called after build still
     * changes the built payment; use one builder per payment.
     */
    public static class GGPaymentBuilder {
        private final GGPayment payment = new GGPayment();

        public GGPaymentBuilder setIapItemId(String iapItemId) {
            payment.iapItemId = iapItemId;
            return this;
        }

        public GGPaymentBuilder setToken(String token) {
            payment.token = token;
            return this;
        }

        public GGPaymentBuilder setServiceTermsText(String serviceTermsText) {
            payment.serviceTermsText = serviceTermsText;
            return this;
        }

        public GGPaymentBuilder setHexDigitsSalt(int serverId) {
            payment.serverId = serverId;
            return this;
        }

        public GGPaymentBuilder setLogicalSpaceBitsSize(int roleId) {
            payment.roleId = roleId;
            return this;
        }

        public GGPaymentBuilder setPlatform(Session.PlatformType platform) {
            payment.platform = platform;
            return this;
        }

        public GGPaymentBuilder setInvoiceId(String invoiceId) {
            payment.invoiceId = invoiceId;
            return this;
        }

        public GGPaymentBuilder setChannelId(int channelId) {
            payment.channelId = channelId;
            return this;
        }

        public GGPayment build() {
            return payment;
        }
    }

    /** One payment channel of the price list and the items (denominations) it sells. */
    public static class PaymentChannel {
        /**
         * The JSON key channel_id maps to channelId, while name and denominations use their field
         * names as keys.
         */
        @SerializedName("channel_id")
        public int channelId;
        public String name;
        public List<Denomination> denominations;

        public List<Denomination> getDenominations() {
            return denominations;
        }

        /**
         * This is a linear, case-sensitive match on itemId that returns null when nothing matches.
         * denominations must be non-null and each entry's itemId must be non-null, or a
         * NullPointerException is thrown.
         */
        public Denomination findDenomination(String itemId) {
            for (Denomination denomination : denominations) {
                // The entry's itemId is the receiver of equals, so a null argument never matches.
                if (denomination.itemId.equals(itemId)) {
                    return denomination;
                }
            }
            return null;
        }
    }

    /** One item of a channel, with the rebate (id 0: none) that comes with it. */
    public static class Denomination {
        @SerializedName("item_id")
        public String itemId;
        /** True when the item is a subscription. */
        @SerializedName("is_subscription")
        public Boolean value;
        @SerializedName("rebate_id")
        public long rebateId;
        @SerializedName("rebate_name")
        public String rebateName;

        public Boolean getValue() {
            return value;
        }

        public long getRebateId() {
            return rebateId;
        }

        public void setRebateName(String rebateName) {
            this.rebateName = rebateName;
        }

        /**
         * Resets the id to 0 and clears the name together, so the two never disagree.
         */
        public void clearRebate() {
            rebateId = 0;
            rebateName = null;
        }
    }
}
