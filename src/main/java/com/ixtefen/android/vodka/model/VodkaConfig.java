/*
 * Immutable settings: every field is final, each has a plain getter, and there are no setters, so
 * changing a setting means building a new instance. Nothing here validates the input, so null
 * strings, a zero serverId or out-of-range levels pass through unchanged.
 */
package com.ixtefen.android.vodka.model;

/**
 * What the game hands the voice API: the login server's URL (the one setting that points the client at its servers),
 * the app's key and secret, its server id and region, the graphic quality tier and the client's log level.
 */
public class VodkaConfig {
    private final String serverUrl;
    private final String appKey;
    private final String appSecret;
    private final int serverId;
    private final String region;
    private final int graphicQuality;
    private final int logLevel;

    public VodkaConfig(String serverUrl, String appKey, String appSecret, int serverId, String region,
                       int graphicQuality, int logLevel) {
        this.serverUrl = serverUrl;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.serverId = serverId;
        this.region = region;
        this.graphicQuality = graphicQuality;
        this.logLevel = logLevel;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public int getServerId() {
        return serverId;
    }

    public String getRegion() {
        return region;
    }

    public int getGraphicQuality() {
        return graphicQuality;
    }

    /**
     * Returned exactly as passed in; VodkaLogLevel.normalize clamps a level to 0..4, so 9 becomes
     * 4.
     */
    public int getLogLevel() {
        return logLevel;
    }
}
