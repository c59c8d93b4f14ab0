/*
 * Declares the single callback through which a plugin call hands back its result.
 */
package com.zalsabex.sdk.plugin;

/** The answer of a plugin call. */
public interface SdkPlugin<T> {
    void onPluginResult(T result);
}
