/*
 * Parses raw text into a reply that carries only its error code and message.
 */
package com.zalsabex.sdk.networking.model;

/** The reply to an event's price list. */
public class EventPricingResp extends BaseResp {
    public static EventPricingResp parse(String raw) {
        return parse(raw, new EventPricingResp());
    }
}
