/*
 * Pairs an account id with its platform as two public final strings, fixed at construction.
 */
package com.ixtefen.android.vodka.model;

/** A channel member and the platform it plays on. */
public class VoiceAccountInfo {
    public final String accountId;
    public final String platform;

    public VoiceAccountInfo(String accountId, String platform) {
        this.accountId = accountId;
        this.platform = platform;
    }
}
