package com.zalsabex.sdk;

/**
 * Marker for objects that {@link JsonUtil} serializes to JSON.
 */
public interface JsonPayload {
}
