/*
 * For an instrumentation id, gives one of two statuses, NONE or GLOBAL.
 */
package app.heartbeat;

/** Tells whether a heartbeat is due for this app. */
public interface HeartbeatInfo {
    enum UsageStatus { NONE, GLOBAL }

    UsageStatus getUsageStatus(String instrumentationId);
}
