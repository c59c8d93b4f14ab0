/*
 * Has no getters. Gson reads the package-private final fields by reflection, so each field name
 * becomes a JSON key, and renaming a field changes the event's payload.
 */
package com.ixtefen.android.vodka.model;

/** Payload of a VodkaAuth event (serialised by Gson). */
public class VodkaAuthPayload {
    /**
     * The constructor's parameter order differs from this declaration order: authElapsedTimeMs
     * comes before authResult, and cpuArch and cpuCount come last. Positional calls must follow
     * the constructor.
     */
    final String appKey, appSecret, serverId, openId, osName, osVersion, deviceName, clientToken, authResult, cpuArch;
    final long authElapsedTimeMs;
    final int cpuCount;

    public VodkaAuthPayload(String appKey, String appSecret, String serverId, String openId, String osName,
                            String osVersion, String deviceName, String clientToken, long authElapsedTimeMs,
                            String authResult, String cpuArch, int cpuCount) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.serverId = serverId;
        this.openId = openId;
        this.osName = osName;
        this.osVersion = osVersion;
        this.deviceName = deviceName;
        this.clientToken = clientToken;
        this.authElapsedTimeMs = authElapsedTimeMs;
        this.authResult = authResult;
        this.cpuArch = cpuArch;
        this.cpuCount = cpuCount;
    }
}
