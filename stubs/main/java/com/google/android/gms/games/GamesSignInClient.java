// Stand-in for Play Games' sign-in client (see PlayGames.java): sign-in status, signing in through Play Games' sign-in
// screen, and server auth codes for the signed-in player.
package com.google.android.gms.games;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;

public class GamesSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";
    private final Activity activity;

    GamesSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.player != null));
    }

    public Task<AuthenticationResult> signIn() {
        if (PlayGames.player != null) return isAuthenticated();
        SignInScreen screen = new SignInScreen();
        activity.getFragmentManager().beginTransaction().add(screen, "play-games-sign-in").commitNow();
        screen.startActivityForResult(new Intent(ACTION_SIGN_IN), 9001);
        return screen.answer.getTask();
    }

    /** A one-time code with which the game's server gets the signed-in player's tokens for the scopes. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken, List<String> scopes) {
        if (TextUtils.isEmpty(serverClientId)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "no server client id")));
        }
        // forceRefreshToken is ignored in this stub, while with Play Games it makes the code also
        // yield a refresh token when the server exchanges it.
        return PlayGames.signedIn("4/" + UUID.nameUUIDFromBytes((PlayGames.player + serverClientId + scopes).getBytes()) + "." + UUID.randomUUID());
    }

    /** Takes the sign-in screen's answer for the activity. */
    public static final class SignInScreen extends Fragment {
        final TaskCompletionSource<AuthenticationResult> answer = new TaskCompletionSource<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            String player = data == null ? null : data.getStringExtra("player_id");
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(player)) PlayGames.player = player;
            answer.setResult(new AuthenticationResult(PlayGames.player != null));
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
