// Stand-in for the Play Games launcher (Play Games Services are a sign-in service, not run here): every Play Games
// call answers that no player is signed in; a recalled token resumes the SDK session as on a device.
package launcher;

import android.app.Activity;

import com.ixtefen.pay.android.PaymentResultType;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.networking.model.RecallToken;

import results.JsonResult;

public final class PluginLauncher {
    private PluginLauncher() {
    }

    @SuppressWarnings("unchecked")
    private static void notSignedIn(SdkFacade.PluginCallback callback) {
        callback.onPluginResult(JsonResult.failure(PaymentResultType.INVALID_LOGIN_STATUS, "no Play Games player is signed in"));
    }

    public static void startNative(Activity activity, SdkFacade.PluginCallback callback) {
        notSignedIn(callback);
    }

    public static void startNativeAuth(Activity activity, SdkFacade.PluginCallback callback) {
        notSignedIn(callback);
    }

    public static void startNativeAuthWithFlag(Activity activity, String scopes, boolean refresh, SdkFacade.PluginCallback callback) {
        notSignedIn(callback);
    }

    public static void startLogout(Activity activity, SdkFacade.PluginCallback callback) {
        notSignedIn(callback);
    }

    public static void startPlatformLogin(Activity activity, SdkFacade.PluginCallback callback) {
        notSignedIn(callback);
    }

    public static void startRefresh(Activity activity, SdkFacade.PluginCallback callback) {
        notSignedIn(callback);
    }

    public static void recallAccount(Activity activity, RecallToken recallToken, Session.SessionCallback callback) {
        Session.resume(activity, callback, null, recallToken);
    }
}
