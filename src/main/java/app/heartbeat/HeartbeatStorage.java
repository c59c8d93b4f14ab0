/*
 * Keys named agent: plus a user agent hold string sets of days, and one last-global key holds a
 * single day. storeHeartbeat adds days, getAllHeartbeats reads them back per agent, and
 * deleteAllHeartbeats drops the agent keys but keeps last-global. Every method is synchronized on
 * the instance, so one call's read and write of the preferences never interleave with another call
 * on the same object.
 */
package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Keeps, in shared preferences of the given name, the UTC days (yyyy-MM-dd) on which each user agent
 * was seen, each day once, and the day of the last global heartbeat.
 */
class HeartbeatStorage {
    private static final String AGENT = "agent:";
    private static final String LAST_GLOBAL = "last-global";

    private final SharedPreferences prefs;

    HeartbeatStorage(Context context, String name) {
        prefs = context.getSharedPreferences("heartbeats." + name, Context.MODE_PRIVATE);
    }

    /**
     * A new SimpleDateFormat is made per call because that class is not thread-safe, and UTC with
     * Locale.US keeps the day independent of the device's zone and language. Example: 86399999 ms
     * gives 1970-01-01, and 86400000 gives 1970-01-02.
     */
    private static String day(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    synchronized List getAllHeartbeats() {
        List heartbeats = new ArrayList();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(AGENT)) {
                // The yyyy-MM-dd form sorts as text in date order, so each list comes out oldest
                // first.
                List dates = new ArrayList((Set) entry.getValue());
                Collections.sort(dates);
                heartbeats.add(new HeartbeatResult(entry.getKey().substring(AGENT.length()), dates));
            }
        }
        return heartbeats;
    }

    synchronized void deleteAllHeartbeats() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(AGENT)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    synchronized boolean shouldSendGlobalHeartbeat(long now) {
        // True when last-global is absent or holds another UTC day.
        return !day(now).equals(prefs.getString(LAST_GLOBAL, null));
    }

    synchronized void recordGlobalHeartbeat() {
        prefs.edit().putString(LAST_GLOBAL, day(System.currentTimeMillis())).commit();
    }

    synchronized void storeHeartbeat(long millis, String userAgent) {
        String day = day(millis);
        // A day already stored under any agent is not stored again, not even for a different
        // agent.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(AGENT) && ((Set) entry.getValue()).contains(day)) {
                return;
            }
        }
        // The set is copied because the set returned by getStringSet must not be modified in
        // place.
        Set dates = new HashSet(prefs.getStringSet(AGENT + userAgent, Collections.emptySet()));
        dates.add(day);
        prefs.edit().putStringSet(AGENT + userAgent, dates).commit();
    }
}
