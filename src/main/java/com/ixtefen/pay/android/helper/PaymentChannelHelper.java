/*
 * Filters the server's payment channels to those that have items, and can strip the rebates from
 * what is left. Both calls return a fresh list that holds the same channel objects.
 */
package com.ixtefen.pay.android.helper;

import com.ixtefen.pay.android.data.GGPayment;

import java.util.ArrayList;
import java.util.List;

/** Shapes the server's channel list for the game. */
public final class PaymentChannelHelper {
    private PaymentChannelHelper() {
    }

    /** The channels that sell at least one item. */
    public static List<GGPayment.PaymentChannel> prepareChannels(List<GGPayment.PaymentChannel> channels) {
        // A new list on every call: null input gives an empty list, and the channel order is kept.
        List<GGPayment.PaymentChannel> prepared = new ArrayList<>();
        if (channels != null) {
            for (GGPayment.PaymentChannel channel : channels) {
                // A channel whose denominations are null or empty is dropped.
                if (channel.denominations != null && !channel.denominations.isEmpty()) {
                    prepared.add(channel);
                }
            }
        }
        return prepared;
    }

    /** As prepareChannels, every rebate left out: the game asked for its prices without one. */
    public static List<GGPayment.PaymentChannel> prepareChannelsWithoutRebate(List<GGPayment.PaymentChannel> channels) {
        // The rebates are cleared on the very denomination objects that were passed in, so the
        // caller's own channel list sees the change too.
        List<GGPayment.PaymentChannel> prepared = prepareChannels(channels);
        for (GGPayment.PaymentChannel channel : prepared) {
            for (GGPayment.Denomination denomination : channel.denominations) {
                denomination.clearRebate();
            }
        }
        return prepared;
    }
}
