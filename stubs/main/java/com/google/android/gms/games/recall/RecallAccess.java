// Stand-in for Play Games' recall access (see ../PlayGames.java): the recall session's id.
package com.google.android.gms.games.recall;

public class RecallAccess {
    private final String sessionId;

    public RecallAccess(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
