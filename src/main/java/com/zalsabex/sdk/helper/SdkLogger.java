/*
 * Static logging under one tag. debug and info are gated by verbose(), which is checked on every
 * call, so turning on DebugSettings.verbose or the feature flag takes effect at once. warn, error
 * and logException always log.
 */
package com.zalsabex.sdk.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import debug.DebugSettings;
import flags.FeatureFlags;
import logging.Logger;

/** The SDK's log: warnings and errors always, debug and info lines in a debuggable app or when logging is on. */
public final class SdkLogger {
    private static final Logger LOG = Logger.tag("ZalsabexSdk");
    /**
     * volatile, set by init; it stays false until init runs.
     */
    private static volatile boolean debuggable;

    private SdkLogger() {
    }

    public static void init(Context context) {
        // FLAG_DEBUGGABLE is set in the app's ApplicationInfo for debuggable builds.
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static boolean verbose() {
        return debuggable || DebugSettings.verbose || FeatureFlags.instance.isEnabled();
    }

    public static void debug(String message) {
        if (verbose()) LOG.debug(message);
    }

    public static void info(String message) {
        if (verbose()) LOG.info(message);
    }

    public static void warn(String format, Object... args) {
        LOG.warn(format, args);
    }

    public static void error(String message) {
        LOG.error(message);
    }

    public static void logException(Throwable throwable) {
        // The "%s" format keeps any % in the throwable's text from being read as a format
        // directive.
        LOG.error(throwable, "%s", String.valueOf(throwable));
    }
}
