/*
 * Carries one plugin outcome to the game's callback. flag and status always hold the same code,
 * and source stays empty until PluginManager fills it in.
 */
package com.zalsabex.sdk.plugin;

/**
 * A plugin's outcome: the result type's code (also the flag the game reads), the app it was handed to or what went
 * wrong, and the id of the plugin that answered (PluginManager sets it).
 */
public class PluginData {
    public final int flag;
    public final int status;
    public final String message;
    public String source = "";

    public PluginData(int status, String message) {
        this.flag = status;
        this.status = status;
        this.message = message;
    }
}
