/*
 * Pairs an event type with a payload that is already a JSON string, so one posting path can carry
 * any kind of event; both values are fixed once the object is built.
 */
package com.ixtefen.android.vodka.model;

/** One telemetry event as posted: its type and its own payload as a JSON string. */
public class VodkaPayload {
    private final EventType eventType;
    private final String payload;

    public VodkaPayload(EventType eventType, String payload) {
        this.eventType = eventType;
        this.payload = payload;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getPayload() {
        return payload;
    }
}
