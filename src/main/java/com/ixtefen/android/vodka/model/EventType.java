/*
 * Five telemetry event kinds, named in camel case.
 */
package com.ixtefen.android.vodka.model;

/** The telemetry events posted to /LogEvent. */
public enum EventType {
    VodkaJoin,
    VodkaSignalingLogin,
    VodkaAuth,
    VodkaVoiceConnect,
    VodkaVoiceQuality
}
