/*
 * Holds the values of one signalling login report as final fields that Gson serialises by
 * reflection; with no @SerializedName, each field name is also its JSON key, so renaming a field
 * changes the JSON that is posted.
 */
package com.ixtefen.android.vodka.model;

/** Payload of a VodkaSignalingLogin event (serialised by Gson). */
public class VodkaSignalingLoginPayload {
    final String appKey, signalingUserId, appSecret, serverId, sessionId, networkType, authSuccess;
    final int signalingNetworkType, authResult, authRetryCount;
    final long authElapsedTimeMs;

    /**
     * Stores every argument exactly as given, with no checks and no defaults; authResult is an int
     * code while authSuccess is passed through as text.
     */
    public VodkaSignalingLoginPayload(String appKey, String signalingUserId, String appSecret, String serverId,
                                      String sessionId, int signalingNetworkType, String networkType, int authResult,
                                      int authRetryCount, long authElapsedTimeMs, String authSuccess) {
        this.appKey = appKey;
        this.signalingUserId = signalingUserId;
        this.appSecret = appSecret;
        this.serverId = serverId;
        this.sessionId = sessionId;
        this.signalingNetworkType = signalingNetworkType;
        this.networkType = networkType;
        this.authResult = authResult;
        this.authRetryCount = authRetryCount;
        this.authElapsedTimeMs = authElapsedTimeMs;
        this.authSuccess = authSuccess;
    }
}
