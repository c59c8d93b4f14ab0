package com.zalsabex.sdk.plugin;

/** A plugin's outcome: the result type's code, and the app it was handed to or what went wrong. */
public class PluginData {
    public final int status;
    public final String message;

    public PluginData(int status, String message) {
        this.status = status;
        this.message = message;
    }
}
