/*
 * Parses only the reply's error, from raw text, through BaseResp.
 */
package com.zalsabex.sdk.networking.model;

/** The reply to starting a player's event purchase. */
public class EventInitResp extends BaseResp {
    public static EventInitResp parse(String raw) {
        return parse(raw, new EventInitResp());
    }
}
