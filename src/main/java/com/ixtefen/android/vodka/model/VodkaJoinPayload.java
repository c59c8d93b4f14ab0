/*
 * Has no getters; Gson reads the fields by reflection, so their names become JSON keys. serverId
 * is a String here, while VodkaConfig holds it as an int.
 */
package com.ixtefen.android.vodka.model;

/** Payload of a VodkaJoin event (serialised by Gson). */
public class VodkaJoinPayload {
    final String appKey, openRoomId, appSecret, serverId;
    final int result;
    final long elapsedTimeMs;

    public VodkaJoinPayload(String appKey, String openRoomId, String appSecret, String serverId, int result, long elapsedTimeMs) {
        this.appKey = appKey;
        this.openRoomId = openRoomId;
        this.appSecret = appSecret;
        this.serverId = serverId;
        this.result = result;
        this.elapsedTimeMs = elapsedTimeMs;
    }
}
