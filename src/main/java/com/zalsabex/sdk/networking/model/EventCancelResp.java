/*
 * Reads only the error of the reply, through BaseResp's parsing of raw text.
 */
package com.zalsabex.sdk.networking.model;

/** The reply to cancelling a player's event purchase. */
public class EventCancelResp extends BaseResp {
    public static EventCancelResp parse(String raw) {
        return parse(raw, new EventCancelResp());
    }
}
