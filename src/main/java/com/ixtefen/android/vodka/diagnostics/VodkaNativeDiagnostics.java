package com.ixtefen.android.vodka.diagnostics;

import logging.Logger;

/**
 * Diagnostics bridge to native methods. A missing native method is logged
 * and reported through the return value instead of throwing.
 */
public abstract class VodkaNativeDiagnostics {

    /**
     * Logged instead of thrown, so a native library without that method still runs.
     */
    private static void logUnavailable(String method, UnsatisfiedLinkError error) {
        Logger.tag("VodkaNativeDiag").warn(
                "%s unavailable in loaded native library: %s",
                method, error.getMessage());
    }

    private static native void nativeDumpThreadStates(String threadStateDump);

    private static native void nativeSetThreadWatchdogEnabled(boolean enabled);

    private static native void nativeSetThreadWatchdogParams(int timeoutMs, int intervalMs, int stallLimit);

    private static native int nativeMallocTrim();

    private static native int nativeHeapTrimBackend();

    /**
     * True means only that the native call returned; false means the method is missing.
     */
    public static boolean dumpThreadStates(String path) {
        try {
            nativeDumpThreadStates(path);
            return true;
        } catch (UnsatisfiedLinkError error) {
            logUnavailable("nativeDumpThreadStates", error);
            return false;
        }
    }

    public static boolean setThreadWatchdogEnabled(boolean enabled) {
        try {
            nativeSetThreadWatchdogEnabled(enabled);
            return true;
        } catch (UnsatisfiedLinkError error) {
            logUnavailable("nativeSetThreadWatchdogEnabled", error);
            return false;
        }
    }

    public static boolean setThreadWatchdogParams(
            int timeoutMs, int intervalMs, int stallLimit) {
        try {
            nativeSetThreadWatchdogParams(timeoutMs, intervalMs, stallLimit);
            return true;
        } catch (UnsatisfiedLinkError error) {
            logUnavailable("nativeSetThreadWatchdogParams", error);
            return false;
        }
    }

    /**
     * Ask the native allocator to trim the heap.
     * <p>
     * Returns the raw native value, or {@code -1} when the native method is unavailable.
     */
    public static int mallocTrim() {
        // A negative native value and a missing method both come back negative. The value alone
        // does not tell them apart.
        try {
            int rc = nativeMallocTrim();
            // Any negative code is passed through unchanged after logging.
            if (rc < 0) {
                Logger.tag("VodkaNativeDiag").warn(
                        "No native heap purge API on this device (allocator rejected mallopt(M_PURGE) "
                                + "and bionic does not export malloc_trim); AUDIO_HEAP_TRIM is a no-op this cycle");
            }
            return rc;
        } catch (UnsatisfiedLinkError e) {
            logUnavailable("nativeMallocTrim", e);
            return -1;
        }
    }

    /**
     * Report the native heap-trim backend for diagnostics.
     * <p>
     * Returns {@code 0} when the native method is unavailable.
     */
    public static int heapTrimBackend() {
        // A missing method gives 0, the same value describeTrimMode labels "none".
        try {
            return nativeHeapTrimBackend();
        } catch (UnsatisfiedLinkError e) {
            logUnavailable("nativeHeapTrimBackend", e);
            return 0;
        }
    }

    /**
     * Report the heap-trim backend when heap trimming is enabled.
     *
     * @param enabled whether the trim switch is on
     * @return the native trim mode value, or {@code -1} when not enabled
     *         (meaning the caller did not probe)
     */
    public static int heapTrim(boolean enabled) {
        // -1 here means not probed, which stays distinct from 0, meaning probed with no backend.
        if (!enabled) {
            return -1;
        }
        return heapTrimBackend();
    }

    /**
     * Turn the numeric mode returned by {@link #heapTrim(boolean)} (or a raw
     * {@link #heapTrimBackend()} value) into a human-readable label for logs.
     */
    public static String describeTrimMode(int mode) {
        // Unknown values get the same label as 0.
        switch (mode) {
            case -1:
                return "disabled (not probed)";
            case 0:
                return "none";
            case 1:
                return "mallopt(M_PURGE)";
            case 2:
                return "dlsym:malloc_trim";
            default:
                return "none";
        }
    }
}
