package app.heartbeat;

import com.google.firebase.heartbeatinfo.HeartBeatResult;

import java.util.List;

final class HeartbeatResult extends HeartBeatResult {
    /** The user agent string of this heartbeat. */
    private final String userAgent;

    /** The dates on which this user agent was used. */
    private final List usedDates;

    HeartbeatResult(String userAgent, List usedDates) {
        if (userAgent == null) {
            throw new NullPointerException("Null userAgent");
        }
        this.userAgent = userAgent;
        if (usedDates == null) {
            throw new NullPointerException("Null usedDates");
        }
        this.usedDates = usedDates;
    }

    @Override
    public List getUsedDates() {
        return usedDates;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any HeartBeatResult with an equal agent and equal dates, so hashCode must
        // use only these two values.
        if (o instanceof HeartBeatResult) {
            HeartBeatResult that = (HeartBeatResult) o;
            return this.userAgent.equals(that.getUserAgent())
                    && this.usedDates.equals(that.getUsedDates());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds both hashes with the multiplier 1000003, so the agent and the dates each affect
        // the result.
        return (userAgent.hashCode() ^ 1000003) * 1000003 ^ usedDates.hashCode();
    }

    @Override
    public String toString() {
        return "HeartBeatResult{"
                + "userAgent="
                + userAgent
                + ", "
                + "usedDates="
                + usedDates
                + "}";
    }
}
