/*
 * Keeps one third-party Session between calls. The four session getters open it through
 * openThirdPartySession and store it, performPlatformBinding binds it to the account, and
 * clearThirdPartySession or resetGuest drop it. The getters differ only in the callback name and
 * in the region they pass on. Binding before a session has been opened, or after it was cleared,
 * answers with an ERROR_IN_PARAMS BaseResp and calls no SDK method.
 */
package com.ixtefen.sdkunity;

import android.app.Activity;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.SessionState;
import com.zalsabex.sdk.networking.model.BaseResp;
import com.ixtefen.pay.android.PaymentResultType;

import emailauth.EmailAuthData;
import params.LoginParams;

/**
 * Bridges Unity's platform binding to the SDK: a third-party session logs in on another platform beside the
 * account's own session, then performPlatformBinding binds that platform to the account. Like OTP, each call
 * reports back through UnityMessage under one fixed callback name: the info or "" on success, a BaseResp on failure,
 * and the third-party session as a LoginResp.
 */
public class Bind {
    /**
     * These are the method names UnityMessage sends to; both getPlatformBindingSession variants
     * share one name, and both getBindSession variants share another.
     */
    private final String onGetPlatformBindingInfoCallback = "OnGetPlatformBindingInfo";
    private final String onGetPlatformBindingSessionCallback = "OnGetPlatformBindingSession";
    private final String onGetBindSessionCallback = "OnGetBindSession";
    private final String onPerformPlatformBindingCallback = "OnPerformPlatformBinding";
    private final String onClearThirdPartySessionCallback = "OnClearThirdPartySession";

    private SdkUnity sdkUnity;
    /** The third-party session the last login opened; null when none is held. */
    private Session thirdPartySession;

    public Bind(SdkUnity unity) {
        this.sdkUnity = unity;
    }

    public void getPlatformBindingInfo() {
        // On success result.getValue() goes to Unity; on failure OTP.toBaseResp turns the result
        // into the error reply.
        SdkFacade.getPlatformBindingInfo(SdkUnity.getGameActivity(), result -> UnityMessage.getInstance().sendToUnity(
                onGetPlatformBindingInfoCallback, result.isSuccess() ? result.getValue() : OTP.toBaseResp(result)));
    }

    public void getPlatformBindingSession(int provider) {
        // Passes null as the region; it differs from getBindSession only in the callback name.
        openThirdPartySession(provider, null, onGetPlatformBindingSessionCallback);
    }

    public void getBindSession(int provider) {
        openThirdPartySession(provider, null, onGetBindSessionCallback);
    }

    public void getPlatformBindingSessionWithRegion(int provider, String region) {
        openThirdPartySession(provider, region, onGetPlatformBindingSessionCallback);
    }

    public void getBindSessionWithRegion(int provider, String region) {
        openThirdPartySession(provider, region, onGetBindSessionCallback);
    }

    /**
     * The third-party session logs in as the current session; when it settles, the account's own session is current
     * again, and its cached token, which the login replaced, is cached again. Only EMAIL uses the region.
     */
    private void openThirdPartySession(int provider, String region, String callbackName) {
        Activity activity = SdkUnity.getGameActivity();
        // Taken before saveSession below makes the new session current, so the account session can
        // be put back when the login settles.
        Session account = Session.getCurrent();
        Session.PlatformType platform = Utility.getProvider(provider);
        // A fresh session for the chosen platform, with the game's app id and key, becomes current
        // so that openSession logs in on it.
        SdkFacade.saveSession(new Session.Builder(activity).appId(SdkUnity.appId).appKey(SdkUnity.appKey).platform(platform).build());
        // EMAIL logins carry the region inside EmailAuthData; other platforms need only the
        // platform type.
        LoginParams params = platform == Session.PlatformType.EMAIL ? new EmailAuthData(region) : new LoginParams(platform);
        SdkFacade.openSession(activity, params, (session, exception) -> {
            // The callback also fires while the session is still OPENING; only a later state
            // restores the account and reports.
            if (session.getState() == SessionState.OPENING) return;
            // The account session is made current again before the reply is sent, so it is current
            // by the time Unity gets the reply.
            SdkFacade.saveSession(account);
            // The login overwrote the cached token in the store; saving the account's token holder
            // again puts it back. This is skipped when there was no account or it had no token
            // holder.
            if (account != null && account.getTokenHolder() != null) account.getStore().save(account.getTokenHolder());
            // Kept even if the login failed; performPlatformBinding checks it with Session.isValid
            // before using it.
            thirdPartySession = session;
            UnityMessage.getInstance().sendToUnity(callbackName, LoginResp.OnSessionProcessed(session, exception));
        });
    }

    public void performPlatformBinding() {
        // A null or invalid session is answered at once, with no SDK call.
        if (!Session.isValid(thirdPartySession)) {
            UnityMessage.getInstance().sendToUnity(onPerformPlatformBindingCallback,
                    new BaseResp(0, PaymentResultType.ERROR_IN_PARAMS.getCode(), "No third-party session"));
            return;
        }
        SdkFacade.bindPlatform(SdkUnity.getGameActivity(), thirdPartySession, result -> {
            if (result.isSuccess()) {
                // Success sends an empty string and failure a BaseResp, both under the same
                // callback name.
                UnityMessage.getInstance().sendToUnity(onPerformPlatformBindingCallback, "");
            } else {
                UnityMessage.getInstance().sendToUnity(onPerformPlatformBindingCallback, OTP.toBaseResp(result));
            }
        });
    }

    public void clearThirdPartySession() {
        // Drops only the reference: the account session stays current, and Unity gets an empty
        // acknowledgement.
        thirdPartySession = null;
        UnityMessage.getInstance().sendToUnity(onClearThirdPartySessionCallback, "");
    }

    /** A reset guest no longer owns the third-party session opened for it. */
    public void resetGuest() {
        // Unlike clearThirdPartySession, it sends nothing to Unity.
        thirdPartySession = null;
    }
}
