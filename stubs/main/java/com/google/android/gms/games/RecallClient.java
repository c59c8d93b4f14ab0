// Stand-in for Play Games' recall client (see PlayGames.java): a new recall session for the signed-in player.
package com.google.android.gms.games;

import com.google.android.gms.games.recall.RecallAccess;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class RecallClient {
    RecallClient() {
    }

    public Task<RecallAccess> requestRecallAccess() {
        String player = PlayGames.player;
        if (player == null) return PlayGames.signedIn(null);
        String sessionId = UUID.randomUUID().toString();
        PlayGames.recallSessions.put(sessionId, player);
        return PlayGames.signedIn(new RecallAccess(sessionId));
    }
}
