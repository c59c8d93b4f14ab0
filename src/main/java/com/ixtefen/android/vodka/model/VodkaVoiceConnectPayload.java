/*
 * Holds the values of one voice connect report as final fields that Gson serialises by reflection,
 * with each field name used as its JSON key.
 */
package com.ixtefen.android.vodka.model;

/** Payload of a VodkaVoiceConnect event (serialised by Gson). */
public class VodkaVoiceConnectPayload {
    final String appKey, openRoomId, appSecret, serverId, openMemberId, networkType;
    final int roomType, speakerType, retry, errorCode, connectState;
    final long elapsedTimeMs;

    /**
     * The parameter order (roomType after serverId, connectState last) differs from how the fields
     * are grouped, so callers must follow this signature and not the field list.
     */
    public VodkaVoiceConnectPayload(String appKey, String openRoomId, String appSecret, String serverId, int roomType,
                                    String openMemberId, int speakerType, String networkType, int retry, int errorCode,
                                    long elapsedTimeMs, int connectState) {
        this.appKey = appKey;
        this.openRoomId = openRoomId;
        this.appSecret = appSecret;
        this.serverId = serverId;
        this.roomType = roomType;
        this.openMemberId = openMemberId;
        this.speakerType = speakerType;
        this.networkType = networkType;
        this.retry = retry;
        this.errorCode = errorCode;
        this.elapsedTimeMs = elapsedTimeMs;
        this.connectState = connectState;
    }
}
