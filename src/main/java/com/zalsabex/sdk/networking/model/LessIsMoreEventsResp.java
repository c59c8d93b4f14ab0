/*
 * Reads only the error from the raw reply; text that is not JSON gives the parse-failure code.
 */
package com.zalsabex.sdk.networking.model;

/** The reply to the list of running events. */
public class LessIsMoreEventsResp extends BaseResp {
    public static LessIsMoreEventsResp parse(String raw) {
        return parse(raw, new LessIsMoreEventsResp());
    }
}
