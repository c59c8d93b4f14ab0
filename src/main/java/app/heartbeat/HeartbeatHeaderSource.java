/*
 * The header comes back as a raw Task, so callers read the value from its result once it
 * completes.
 */
package app.heartbeat;

import com.google.android.gms.tasks.Task;

/** Gives the stored heartbeats as one header value. */
public interface HeartbeatHeaderSource {
    Task getHeartbeatHeader();
}
