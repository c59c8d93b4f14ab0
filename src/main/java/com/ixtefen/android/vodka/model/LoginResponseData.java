/*
 * An immutable carrier for a login's results. Every field is public and final and is set only in
 * the constructor, so netConfigs is the same object the caller passed in.
 */
package com.ixtefen.android.vodka.model;

/** What a successful voice login hands on: the signaling server's address, the session token and the net configs. */
public class LoginResponseData {
    public final String signalingIP;
    public final int signalingPort;
    public final String token;
    public final VodkaNetConfigs netConfigs;

    public LoginResponseData(String signalingIP, int signalingPort, String token, VodkaNetConfigs netConfigs) {
        this.signalingIP = signalingIP;
        this.signalingPort = signalingPort;
        this.token = token;
        this.netConfigs = netConfigs;
    }
}
