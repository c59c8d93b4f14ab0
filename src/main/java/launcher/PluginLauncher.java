/*
 * Wraps Play Games client tasks so that each public call ends in one JsonResult. Steps are chained
 * with onSuccessTask. Server calls to LoginService run on bolts' background executor through
 * Tasks.call. Every chain ends in answer, which turns failures, server errors and values into
 * results. Recall calls first get a recall session id from Play Games, then send it with the app
 * id to the server. signInPgs and recallAccount answer through their own paths instead.
 */
package launcher;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.ixtefen.pay.android.PaymentResultType;
import com.zalsabex.sdk.GoogleConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.networking.ErrorCodeMapper;
import com.zalsabex.sdk.networking.model.BaseResponse;
import com.zalsabex.sdk.networking.model.RecallToken;
import com.zalsabex.sdk.networking.service.LoginService;

import java.util.Arrays;

import params.LoginParams;
import results.JsonResult;

/**
 * The SDK's Play Games plug-in, over Play Games' client API: the player's sign-in, id and server auth code, and the
 * SDK sessions the server keeps for the player, reached through a Play Games recall session. Each call answers
 * once, on the main thread, with a JsonResult.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class PluginLauncher {
    private PluginLauncher() {
    }

    /** Whether a player is signed in: a Boolean. */
    public static void getPgsAuthStatus(Activity activity, SdkFacade.PluginCallback callback) {
        // The client's authentication result is mapped to its Boolean, so callers get true or
        // false rather than the result object.
        answer(PlayGames.getGamesSignInClient(activity).isAuthenticated().onSuccessTask(result -> Tasks.forResult(result.isAuthenticated())), callback);
    }

    /** The SDK sessions saved for the signed-in player: a RecallTokenResponse. */
    public static void readSessionsFromPgs(Activity activity, SdkFacade.PluginCallback callback) {
        // When recall access fails, onSuccessTask skips the server call and the Play Games failure
        // reaches answer unchanged; an exception thrown by the server call fails the task too.
        answer(PlayGames.getRecallClient(activity).requestRecallAccess().onSuccessTask(access -> Tasks.call(bolts.Task.BACKGROUND_EXECUTOR,
                () -> LoginService.recallTokens(SdkFacade.getAppId(), access.getSessionId()))), callback);
    }

    /** A server auth code for the game's server client id and the scopes (separated by spaces or commas): a String. */
    public static void requestPgsAuthCode(Activity activity, String scopes, boolean refresh, SdkFacade.PluginCallback callback) {
        // Scopes are trimmed and split on runs of spaces and commas: " email, profile  openid"
        // becomes [email, profile, openid]. Null or empty scopes send an empty list, and refresh
        // is passed to Play Games unchanged.
        answer(PlayGames.getGamesSignInClient(activity).requestServerSideAccess(GoogleConfig.getClientId(), refresh,
                TextUtils.isEmpty(scopes) ? Arrays.asList() : Arrays.asList(scopes.trim().split("[\\s,]+"))), callback);
    }

    /** Saves the current session for the signed-in player: a SaveTokenResponse. */
    public static void writeSessionToPgs(Activity activity, SdkFacade.PluginCallback callback) {
        Session session = Session.getCurrent();
        // The token is read now, on the caller's thread, before access is requested; with no
        // current session or token holder an empty string is sent.
        String token = session == null || session.getTokenHolder() == null ? "" : session.getTokenHolder().getToken();
        answer(PlayGames.getRecallClient(activity).requestRecallAccess().onSuccessTask(access -> Tasks.call(bolts.Task.BACKGROUND_EXECUTOR,
                () -> LoginService.saveRecallToken(SdkFacade.getAppId(), access.getSessionId(), token))), callback);
    }

    /** The signed-in player's id: a String. */
    public static void getCurrentPgsPlayerId(Activity activity, SdkFacade.PluginCallback callback) {
        answer(PlayGames.getPlayersClient(activity).getCurrentPlayerId(), callback);
    }

    /** Signs the player in, through Play Games' sign-in screen when none is signed in. */
    public static void signInPgs(Activity activity, SdkFacade.PluginCallback callback) {
        // Answers directly instead of through answer. getResult is reached only after a successful
        // task, and any failed or unauthenticated sign-in is reported as USER_CANCELLED.
        PlayGames.getGamesSignInClient(activity).signIn().addOnCompleteListener(task -> callback.onPluginResult(
                task.isSuccessful() && task.getResult().isAuthenticated() ? JsonResult.success(null)
                        : JsonResult.failure(PaymentResultType.USER_CANCELLED, "the player did not sign in to Play Games")));
    }

    /** Resumes the SDK session of a recalled token, on the platform it was logged in with. */
    public static void recallAccount(Activity activity, RecallToken recallToken, Session.SessionCallback callback) {
        // The platform comes from the token itself, so the session resumes on the platform the
        // token was saved from.
        Session.resume(activity, callback, new LoginParams(Session.PlatformType.fromValue(recallToken.getLoginPlatform())), recallToken);
    }

    /** Answers the task's value, a server reply's error, or the Play Games failure. */
    private static void answer(Task<?> task, SdkFacade.PluginCallback callback) {
        // Play services runs this listener on the main thread, which is why every answer arrives
        // there.
        task.addOnCompleteListener(done -> {
            if (!done.isSuccessful()) {
                Exception e = done.getException();
                // Only an ApiException with SIGN_IN_REQUIRED becomes INVALID_LOGIN_STATUS; any
                // other failure, including a server call that threw, becomes ERROR.
                boolean signedOut = e instanceof ApiException && ((ApiException) e).getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED;
                // The message is the ApiException's status message, otherwise the exception's own
                // message, which String.valueOf turns into "null" when absent.
                callback.onPluginResult(JsonResult.failure(signedOut ? PaymentResultType.INVALID_LOGIN_STATUS : PaymentResultType.ERROR,
                        e instanceof ApiException ? ((ApiException) e).getStatusMessage() : String.valueOf(e.getMessage())));
            } else if (done.getResult() instanceof BaseResponse && !TextUtils.isEmpty(((BaseResponse) done.getResult()).getError())) {
                // A reply that arrived but carries a non-empty error counts as a failure: the
                // error string is mapped to a result type and is also sent as the message.
                String error = ((BaseResponse) done.getResult()).getError();
                callback.onPluginResult(JsonResult.fromError(ErrorCodeMapper.fromErrorString(error), error, ""));
            } else {
                // Any other value, null included, is a success.
                callback.onPluginResult(JsonResult.success(done.getResult()));
            }
        });
    }
}
