// Stand-in for Play Games Services v2 (Google Play Games' sign-in service, not served by the registry): only the members
// the program calls. It keeps the signed-in player: signing in starts Play Games' sign-in screen for result, whose
// answer carries the "player_id". Recall sessions are issued to the signed-in player; recallPlayer answers the game's
// server (the SDK server stand-in) whose a session is, as Play Games' server does.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayGames {
    static volatile String player;
    static final Map<String, String> recallSessions = new ConcurrentHashMap<>();

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(activity);
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static RecallClient getRecallClient(Activity activity) {
        return new RecallClient();
    }

    /** Play Games' server: the player the recall session was issued to, or null. */
    public static String recallPlayer(String sessionId) {
        return sessionId == null ? null : recallSessions.get(sessionId);
    }

    /** value, when a player is signed in; else the sign-in-required failure. */
    static <T> Task<T> signedIn(T value) {
        return player == null ? Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "not signed in to Play Games")))
                : Tasks.forResult(value);
    }
}
