/*
 * Holds one sampling window of voice quality figures as final fields that Gson serialises by
 * reflection, with each field name used as its JSON key. The window is bounded by startTime and
 * endTime, and the audio metrics describe that window.
 */
package com.ixtefen.android.vodka.model;

/** Payload of a VodkaVoiceQuality event (serialised by Gson). */
public class VodkaVoiceQualityPayload {
    final String appKey, openRoomId, appSecret, serverId, openMemberId, mimeType, videoSize, networkType;
    final long startTime, endTime;
    /**
     * Stored separately from startTime and endTime; nothing here derives it from them or checks
     * that it agrees with them.
     */
    final float intervalTime;
    final int speakerType;
    /**
     * Metrics are stored exactly as measured; nothing here clamps audioLossPercent to a range or
     * rejects NaN.
     */
    final double audioQuality, audioJitterMs, audioLossPercent, audioOutputLevel, audioTotalEnergy,
            audioTotalSamplesDuration, audioRttMs, audioTotalPlayDuration;

    /**
     * There are twenty positional arguments, with eight doubles in a row, so a swapped pair still
     * compiles; keep to the order of this signature.
     */
    public VodkaVoiceQualityPayload(String appKey, String openRoomId, String appSecret, String serverId, long startTime,
                                    long endTime, float intervalTime, String openMemberId, int speakerType,
                                    double audioQuality, double audioJitterMs, double audioLossPercent,
                                    double audioOutputLevel, double audioTotalEnergy, double audioTotalSamplesDuration,
                                    double audioRttMs, double audioTotalPlayDuration, String mimeType, String videoSize,
                                    String networkType) {
        this.appKey = appKey;
        this.openRoomId = openRoomId;
        this.appSecret = appSecret;
        this.serverId = serverId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.intervalTime = intervalTime;
        this.openMemberId = openMemberId;
        this.speakerType = speakerType;
        this.audioQuality = audioQuality;
        this.audioJitterMs = audioJitterMs;
        this.audioLossPercent = audioLossPercent;
        this.audioOutputLevel = audioOutputLevel;
        this.audioTotalEnergy = audioTotalEnergy;
        this.audioTotalSamplesDuration = audioTotalSamplesDuration;
        this.audioRttMs = audioRttMs;
        this.audioTotalPlayDuration = audioTotalPlayDuration;
        this.mimeType = mimeType;
        this.videoSize = videoSize;
        this.networkType = networkType;
    }
}
