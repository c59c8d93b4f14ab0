package com.ixtefen.sdkunity;

import F2.a_2;

import com.zalsabex.sdk.A0_2;
import com.zalsabex.sdk.B0_2;
import com.zalsabex.sdk.X_2;
import com.zalsabex.sdk.account.security.model.SecurityVerifierBindInfo;
import com.zalsabex.sdk.account.security.model.SwapTokenInfo;
import com.zalsabex.sdk.e_2;
import com.zalsabex.sdk.networking.model.BaseResp;
import com.zalsabex.sdk.networking.model.BoundMobileNumberResponse;
import com.zalsabex.sdk.s_2;
import com.ixtefen.pay.android.l_2;
import com.google.gson.Gson;

import h1.b_2;
import h1.c_2;

/**
 * Bridges Unity calls to the SDK. Each public request method starts an asynchronous SDK call and
 * later reports back through UnityMessage under one fixed callback name. Most send an empty string
 * on success and a BaseResp on failure
 */
public class OTP  implements s_2.h_2 {

    /**
     * These strings are the names passed to sendToUnity, so renaming one changes which message
     * Unity receives
     */
    private final String onGetOtpCallback = "OnGetOTP";
    private final String onVerifyOtpCallback = "OnVerifyOTP";
    private final String onBindOrUpdatePhoneNumCallback = "OnBindOrUpdatePhoneNum";
    private final String onUnbindPhoneNumCallback = "OnUnbindPhoneNum";
    private final String onRetrieveBoundPhoneNumInfoCallback = "OnRetrieveBoundPhoneNumInfo";
    private final String onGetBindInfoCallback = "OnGetBindInfo";
    private final String onGetBindAccountOtpCallback = "OnGetBindAccountOTP";
    private final String onVerifyBindAccountOtpCallback = "OnVerifyBindAccountOTP";
    private final String onCreateBindRequestCallback = "OnCreateBindRequest";
    private final String onCreateRebindRequestCallback = "OnCreateRebindRequest";
    private final String onCreateUnbindRequestCallback = "OnCreateUnbindRequest";
    private final String onVerifyIdentityByOtpCallback = "OnVerifyIdentityByOTP";
    private final String onVerifyIdentityByPasswordCallback = "OnVerifyIdentityByPassword";
    private final String onCancelRequestCallback = "OnCancelRequest";
    private final String onGetSwapAccountOtpCallback = "OnGetSwapAccountOTP";
    private final String onVerifySwapByOtpCallback = "OnVerifySwapByOTP";
    private final String onGetSwapSessionCallback = "OnGetSwapSession";
    private final String onClearSwapSessionCallback = "OnClearSwapSession";
    private final String onSwapCompletedCallback = "OnSwapCompleted";

    /**
     * Integer codes sent from Unity. toRecipientType accepts only these three values
     */
    public class OTPRecipientType {
        public static final int Email = 2;
        public static final int Mobile = 1;
        public static final int WhatsApp = 3;
    }

    /**
     * Integer codes sent from Unity. toBindFlowType accepts only these four values
     */
    public class OTPFlowType {
        public static final int Bind = 1;
        public static final int Rebind = 2;
        public static final int Unbind = 3;
        public static final int Verify = 4;
    }

    private SdkUnity sdkUnity;

    public OTP(SdkUnity unity){
        this.sdkUnity = unity;
    }

    /**
     * Same reporting pattern as the other plain requests: an empty string when result.h() is true,
     * toBaseResp(result) otherwise
     */
    public void getOTP(String otpId, String otpCode){

        X_2.V(SdkUnity.getGameActivity(), otpId, otpCode, new X_2.e_2<a_2>() {
            @Override
            public void onPluginResult(a_2 result) {
                if (result.h()) {
                    UnityMessage.getInstance().sendToUnity(onGetOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onGetOtpCallback, toBaseResp(result));
                }
            }
        });

    }

    public void verifyOTP(String id, String code){

        X_2.y0(SdkUnity.getGameActivity(), id, code, new X_2.e_2<a_2>() {
            @Override
            public void onPluginResult(a_2 result) {
                if (result.h()) {
                    UnityMessage.getInstance().sendToUnity(onVerifyOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onVerifyOtpCallback, toBaseResp(result));
                }
            }
        });
    }

    public void bindOrUpdatePhoneNum(String otpId, String otpCode){

        X_2.G(SdkUnity.getGameActivity(), otpId, otpCode, new X_2.e_2<a_2>() {
            @Override
            public void onPluginResult(a_2 result) {
                if (result.h()) {
                    UnityMessage.getInstance().sendToUnity(onBindOrUpdatePhoneNumCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onBindOrUpdatePhoneNumCallback, toBaseResp(result));
                }
            }
        });

    }

    public void unbindPhoneNum(String otpId, String otpCode){

        X_2.x0(SdkUnity.getGameActivity(), otpId, otpCode, new X_2.e_2<a_2>() {
            @Override
            public void onPluginResult(a_2 result) {
                if (result.h()) {
                    UnityMessage.getInstance().sendToUnity(onUnbindPhoneNumCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onUnbindPhoneNumCallback, toBaseResp(result));
                }
            }
        });

    }

    /**
     * Reversed payload convention: success sends the BoundMobileNumberResponse, and failure sends
     * an empty string rather than a BaseResp
     */
    public void retrieveBoundPhoneNumInfo(){
        X_2.o0(SdkUnity.getGameActivity(), new X_2.e_2<a_2>() {
            @Override
            public void onPluginResult(a_2 result) {
                if (result.h()) {
                    BoundMobileNumberResponse response = (BoundMobileNumberResponse) result.j();
                    UnityMessage.getInstance().sendToUnity(onRetrieveBoundPhoneNumInfoCallback, response);
                } else {
                    UnityMessage.getInstance().sendToUnity(onRetrieveBoundPhoneNumInfoCallback, "");
                }
            }
        });
    }

    /**
     * Success sends the SecurityVerifierBindInfo itself instead of an empty string
     */
    public void getBindInfo(){
        com.zalsabex.sdk.b_2.i(SdkUnity.getGameActivity(), new X_2.e_2<a_2>() {
            @Override
            public void onPluginResult(a_2 result) {
                if (result.h()) {
                    SecurityVerifierBindInfo bindInfo = (SecurityVerifierBindInfo) result.j();
                    UnityMessage.getInstance().sendToUnity(onGetBindInfoCallback, bindInfo);
                } else {
                    UnityMessage.getInstance().sendToUnity(onGetBindInfoCallback, toBaseResp(result));
                }
            }
        });
    }

    public void getBindAccountOTP(String otpId, int otpType, String otpRecipient, int otpFlowType){

        c_2 recipient = toRecipientType(otpType, otpRecipient);
        b_2 otpFlow = toBindFlowType(otpFlowType);
        // Bad codes are reported on the same callback with ERROR_IN_PARAMS and the SDK is not
        // called, so Unity still gets exactly one reply
        if(recipient==null || otpFlow==null){
            UnityMessage.getInstance().sendToUnity(onGetBindAccountOtpCallback,
                    new BaseResp(0, l_2.ERROR_IN_PARAMS.b().intValue(), "Invalid OTP recipient or flow"));
            return;
        }
        com.zalsabex.sdk.b_2.f(SdkUnity.getGameActivity(), otpId, recipient, otpFlow, new X_2.e_2<a_2>() {
            @Override
            public void onPluginResult(a_2 result) {
                if (result.h()) {
                    UnityMessage.getInstance().sendToUnity(onGetBindAccountOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onGetBindAccountOtpCallback, toBaseResp(result));
                }
            }
        });

    }

    public void verifyBindAccountOTP(String otpId, int otpType, String otpRecipient){
        c_2 recipient = toRecipientType(otpType, otpRecipient);

        com.zalsabex.sdk.b_2.o(SdkUnity.getGameActivity(), otpId, recipient, new X_2.e_2<a_2>() {
            @Override
            public void onPluginResult(a_2 result) {
                if (result.h()) {
                    UnityMessage.getInstance().sendToUnity(onVerifyBindAccountOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onVerifyBindAccountOtpCallback, toBaseResp(result));
                }
            }
        });
    }

    public void createBindRequest(String otpId, int otpType, String otpRecipient){
        c_2 recipient = toRecipientType(otpType, otpRecipient);

        com.zalsabex.sdk.b_2.c(SdkUnity.getGameActivity(), recipient, otpId, new X_2.e_2<a_2>() {
            @Override
            public void onPluginResult(a_2 result) {
                if (result.h()) {
                    UnityMessage.getInstance().sendToUnity(onCreateBindRequestCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onCreateBindRequestCallback, toBaseResp(result));
                }
            }
        });
    }

    public void createRebindRequest(int otpType, String otpRecipient){
        c_2 recipient = toRecipientType(otpType, otpRecipient);

        com.zalsabex.sdk.b_2.d(SdkUnity.getGameActivity(), recipient, new X_2.e_2<a_2>() {
            @Override
            public void onPluginResult(a_2 result) {
                if (result.h()) {
                    UnityMessage.getInstance().sendToUnity(onCreateRebindRequestCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onCreateRebindRequestCallback, toBaseResp(result));
                }
            }
        });
    }

    public void createUnbindRequest(){
        com.zalsabex.sdk.b_2.e(SdkUnity.getGameActivity(), new X_2.e_2<a_2>() {
            @Override
            public void onPluginResult(a_2 result) {
                if (result.h()) {
                    UnityMessage.getInstance().sendToUnity(onCreateUnbindRequestCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onCreateUnbindRequestCallback, toBaseResp(result));
                }
            }
        });
    }

    public void verifyIdentityByOTP(String otpCode, int otpType, String otpRecipient){

        com.zalsabex.sdk.b_2.p(SdkUnity.getGameActivity(), h1.a_2.b(otpCode), toRecipientType(otpType, otpRecipient), new X_2.e_2<a_2>() {
            @Override
            public void onPluginResult(a_2 result) {
                if (result.h()) {
                    UnityMessage.getInstance().sendToUnity(onVerifyIdentityByOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onVerifyIdentityByOtpCallback, toBaseResp(result));
                }
            }
        });
    }

    public void verifyIdentityByPassword(String password, int otpType, String otpRecipient){
        c_2 recipient = toRecipientType(otpType, otpRecipient);
        // Rejects an unknown recipient type before anything is passed on, with the same
        // ERROR_IN_PARAMS reply as getBindAccountOTP
        if(recipient==null){
            UnityMessage.getInstance().sendToUnity(onVerifyIdentityByPasswordCallback,
                    new BaseResp(0, l_2.ERROR_IN_PARAMS.b().intValue(), "Invalid OTP recipient"));
            return;
        }

        verifyPasswordIdentity(password, recipient);
    }

    public void cancelRequest(){
        com.zalsabex.sdk.b_2.b(SdkUnity.getGameActivity(), new X_2.e_2<a_2>() {
            @Override
            public void onPluginResult(a_2 result) {
                if (result.h()) {
                    UnityMessage.getInstance().sendToUnity(onCancelRequestCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onCancelRequestCallback, toBaseResp(result));
                }
            }
        });
    }

    public void getSwapAccountOTP(String swapAccessToken, int otpType, String otpRecipient){
        c_2 recipient = toRecipientType(otpType, otpRecipient);

        com.zalsabex.sdk.b_2.j(SdkUnity.getGameActivity(), swapAccessToken, recipient, new X_2.e_2<a_2>() {
            @Override
            public void onPluginResult(a_2 result) {
                if (result.h()) {
                    UnityMessage.getInstance().sendToUnity(onGetSwapAccountOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onGetSwapAccountOtpCallback, toBaseResp(result));
                }
            }
        });
    }

    public void verifySwapByOTP(String otpCode, int otpType, String otpRecipient){
        c_2 recipient = toRecipientType(otpType, otpRecipient);

        com.zalsabex.sdk.b_2.r(SdkUnity.getGameActivity(), otpCode, recipient, new X_2.e_2<a_2>() {
            @Override
            public void onPluginResult(a_2 result) {
                if (result.h()) {
                    // Success carries the SwapTokenInfo from the result. The cast expects
                    // result.j() to hold that type whenever h() is true
                    SwapTokenInfo swapTokenInfo = (SwapTokenInfo) result.j();
                    UnityMessage.getInstance().sendToUnity(onVerifySwapByOtpCallback, swapTokenInfo);
                } else {
                    UnityMessage.getInstance().sendToUnity(onVerifySwapByOtpCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Installs the SDK configuration and then requests the session. The outcome arrives later in
     * onSessionProcessed on this object, not in a local callback
     */
    public void getSwapSession(int loginProviderType){
        X_2.d0(
                new s_2.f_2(SdkUnity.getGameActivity())
                        .b(SdkUnity.appId)
                        .c(SdkUnity.appKey)
                        .d(e_2.LEGACY_ENABLED)
                        .g(Utility.getProvider(loginProviderType))
                        .f(56302)
                        .a()
        );

        X_2.q(SdkUnity.getGameActivity(), this);

    }

    /**
     * Applies the same configuration as getSwapSession, then passes a recipient built from the
     * provider. Only EMAIL uses the region argument
     */
    public void getSwapSessionWithRegion(int loginProviderType, String region){
        X_2.d0(
                new s_2.f_2(SdkUnity.getGameActivity())
                        .b(SdkUnity.appId)
                        .c(SdkUnity.appKey)
                        .d(e_2.LEGACY_ENABLED)
                        .g(Utility.getProvider(loginProviderType))
                        .f(56302)
                        .a()
        );

        s_2.i_2 provider = Utility.getProvider(loginProviderType);
        p1.c_2 recipient;

        // The email provider also carries the region
        if(provider == s_2.i_2.EMAIL)
            recipient = new p1.a_2(region);
        else
            recipient = new p1.c_2(provider);

        X_2.r(SdkUnity.getGameActivity(), recipient, this);
    }

    /**
     * Shared callback for both swap-session requests. The OPENING state is only logged, so Unity
     * hears nothing until the session leaves that state
     */
    @Override
    public void onSessionProcessed(s_2 session, Exception exception) {
        // session is read without a null check, so every call here must pass a session
        if (session.G() == B0_2.OPENING) {
            SdkUnity.Log("opening new session");
        } else {
            LoginResp resp = LoginResp.OnSessionProcessed(session, exception);
            UnityMessage.getInstance().sendToUnity(onGetSwapSessionCallback, resp);
        }
    }

    public void completeSwap(){

        // A separate callback so the result goes to OnSwapCompleted. Unlike onSessionProcessed it
        // forwards every state, OPENING included
        s_2.h_2 callback = new s_2.h_2() {
            @Override
            public void onSessionProcessed(s_2 session, Exception exception) {
                LoginResp resp = LoginResp.OnSessionProcessed(session, exception);
                UnityMessage.getInstance().sendToUnity(onSwapCompletedCallback, resp);
            }
        };

        com.zalsabex.sdk.b_2.m(SdkUnity.getGameActivity(), callback);
    }

    /**
     * onComplete carries no status, so Unity always receives an empty string here
     */
    public void clearSwapSession(){

        s_2.g_2 callback = new s_2.g_2() {
            @Override
            public void onComplete() {
                UnityMessage.getInstance().sendToUnity(onClearSwapSessionCallback, "");
            }
        };

        s_2.n(callback);

    }

    /**
     * Synchronous, unlike the other methods: the JSON string is returned to the caller and nothing
     * is sent through UnityMessage
     */
    public String restoreSwapSession() {
        Gson gson = new Gson();
        try {
            s_2 cachedSession = X_2.n0();

            // No cached session gives null rather than a JSON error object
            if(cachedSession==null)
                return null;

            return gson.toJson(LoginResp.OnSessionProcessed(cachedSession, null));
        }catch (Exception ex){
            // Any exception is still returned as JSON, built from a null session and the exception
            return gson.toJson(LoginResp.OnSessionProcessed(null, ex));
        }
    }

    public void setDataDomeSDKKey(String key){
        A0_2.c0(key);
    }

    public void setDataDomeActivateLogger(boolean activateLogger){
        A0_2.b0(activateLogger);
    }

    // Maps a plugin result to the response object sent to Unity
    private BaseResp toBaseResp(a_2 result){
        a_2.a_3 failureResult;
        // For a_2.b_2 only a BaseResp payload is passed on. Any other payload, including null,
        // yields null
        if (result instanceof a_2.b_2) {
            Object obj = result.j();
            if (obj != null && obj instanceof BaseResp) {
                return (BaseResp) obj;
            }
            return null;
        } else if (result instanceof a_2.a_3) {
            failureResult = (a_2.a_3) result;
            return new BaseResp(0, failureResult.a.b(), result.e().getMessage());
        } else {
            // Any other result type becomes a parse error with the generic ERROR code and no
            // message
            return new BaseResp(com.zalsabex.sdk.networking.s_2.ERR_PARSE.b(),
                    l_2.ERROR.b(),
                    null);
        }
    }

    // Returns null for an unknown recipient type
    private c_2 toRecipientType(int otpType, String input) {
        // Matches by constant value, so Email is 2 and Mobile is 1 regardless of declaration order
        switch (otpType){
            case OTPRecipientType.Email:
                return c_2.a(input);
            case OTPRecipientType.Mobile:
                return c_2.c(input);
            case OTPRecipientType.WhatsApp:
                return c_2.d(input);
        }

        return null;
    }

    // Returns null for an unknown flow type
    private b_2 toBindFlowType(int bindFlowType) {
        switch (bindFlowType){
            case OTPFlowType.Bind:
                return b_2.BIND;
            case OTPFlowType.Rebind:
                return b_2.REBIND;
            case OTPFlowType.Unbind:
                return b_2.UNBIND;
            case OTPFlowType.Verify:
                return b_2.VERIFY;
        }

        return null;
    }

    /**
     * Only reached after verifyIdentityByPassword has checked that recipient is non-null
     */
    private void verifyPasswordIdentity(String password, c_2 recipient){

        com.zalsabex.sdk.b_2.q(SdkUnity.getGameActivity(), h1.a_2.c(password), recipient, new X_2.e_2<a_2>() {
            @Override
            public void onPluginResult(a_2 result) {
                if (result.h()) {
                    UnityMessage.getInstance().sendToUnity(onVerifyIdentityByPasswordCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onVerifyIdentityByPasswordCallback, toBaseResp(result));
                }
            }
        });

    }

}
