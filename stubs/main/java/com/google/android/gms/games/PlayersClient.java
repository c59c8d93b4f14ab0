// Stand-in for Play Games' players client (see PlayGames.java): the signed-in player's id.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
    PlayersClient() {
    }

    public Task<String> getCurrentPlayerId() {
        return PlayGames.signedIn(PlayGames.player);
    }
}
