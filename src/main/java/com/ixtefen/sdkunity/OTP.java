/*
 * Connects calls from Unity to the account-verification SDK for mobile OTP, phone binding,
 * verifier bind, rebind and unbind requests, identity checks and account swap. Each public method
 * starts an asynchronous SDK call with the game activity and returns at once. Its callback later
 * sends one message to Unity under a fixed name from the fields below: an empty string or a result
 * object on success, or a BaseResp built by toBaseResp on failure. Integer codes from Unity are
 * turned into Recipient and OtpFlow values by toRecipientType and toBindFlowType. The swap-session
 * methods save a session configuration and then refresh or open it, with this object as the
 * SessionCallback.
 */
package com.ixtefen.sdkunity;

import results.JsonResult;

import com.zalsabex.sdk.LoginMode;
import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.SessionState;
import com.zalsabex.sdk.VerificationFlows;
import com.zalsabex.sdk.account.security.model.SecurityVerifierBindInfo;
import com.zalsabex.sdk.account.security.model.SwapTokenInfo;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.BaseResp;
import com.zalsabex.sdk.networking.model.BoundMobileNumberResponse;
import com.ixtefen.pay.android.PaymentResultType;
import com.google.gson.Gson;

import emailauth.EmailAuthData;
import params.CredentialTypes;
import params.LoginParams;
import params.OtpFlow;
import params.Recipient;

public class OTP  implements Session.SessionCallback {

    /**
     * Message names passed to UnityMessage.sendToUnity. Each operation reports under exactly one
     * of these, so renaming a value changes what the receiving side has to listen for.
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
     * Integer codes that Unity passes as otpType. toRecipientType maps them, so 2 becomes
     * Recipient.Email, 1 becomes Recipient.Sms and 3 becomes Recipient.WhatsApp. Any other value
     * maps to null.
     */
    public class OTPRecipientType {
        public static final int Email = 2;
        public static final int Mobile = 1;
        public static final int WhatsApp = 3;
    }

    /**
     * Codes for the otpFlowType argument of getBindAccountOTP, mapped by toBindFlowType. For
     * example, 3 becomes OtpFlow.UNBIND. Values outside 1 to 4 map to null.
     */
    public class OTPFlowType {
        public static final int Bind = 1;
        public static final int Rebind = 2;
        public static final int Unbind = 3;
        public static final int Verify = 4;
    }

    /**
     * Set once by the constructor. The methods shown reach the activity, app id and app key
     * through SdkUnity's static members rather than through this reference.
     */
    private SdkUnity sdkUnity;

    public OTP(SdkUnity unity){
        this.sdkUnity = unity;
    }

    /**
     * Same reporting pattern as the other plain requests: an empty string when result.isSuccess() is true,
     * toBaseResp(result) otherwise
     */
    public void getOTP(String phoneNumber, String region){

        // Any value carried by a successful result is dropped. Unity only learns that the request
        // succeeded.
        SdkFacade.getMobileOtp(SdkUnity.getGameActivity(), phoneNumber, region, new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> result) {
                if (result.isSuccess()) {
                    UnityMessage.getInstance().sendToUnity(onGetOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onGetOtpCallback, toBaseResp(result));
                }
            }
        });

    }

    /**
     * Follows the same pattern as getOTP: an empty string on success, toBaseResp on failure, both
     * under OnVerifyOTP.
     */
    public void verifyOTP(String phoneNumber, String otp){

        SdkFacade.verifyMobileOtp(SdkUnity.getGameActivity(), phoneNumber, otp, new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> result) {
                if (result.isSuccess()) {
                    UnityMessage.getInstance().sendToUnity(onVerifyOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onVerifyOtpCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * otpId and otpCode go straight to updateMobileNumber. Both bind and update go through that
     * same SDK call.
     */
    public void bindOrUpdatePhoneNum(String otpId, String otpCode){

        SdkFacade.updateMobileNumber(SdkUnity.getGameActivity(), otpId, otpCode, new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> result) {
                if (result.isSuccess()) {
                    UnityMessage.getInstance().sendToUnity(onBindOrUpdatePhoneNumCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onBindOrUpdatePhoneNumCallback, toBaseResp(result));
                }
            }
        });

    }

    /**
     * Takes the same otpId and otpCode pair as bindOrUpdatePhoneNum, but calls unbindMobileNumber
     * and reports under its own callback name.
     */
    public void unbindPhoneNum(String otpId, String otpCode){

        SdkFacade.unbindMobileNumber(SdkUnity.getGameActivity(), otpId, otpCode, new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> result) {
                if (result.isSuccess()) {
                    UnityMessage.getInstance().sendToUnity(onUnbindPhoneNumCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onUnbindPhoneNumCallback, toBaseResp(result));
                }
            }
        });

    }

    /**
     * The reporting here is reversed from the other methods. Success sends the
     * BoundMobileNumberResponse object, and failure sends an empty string with no error details.
     * The receiving side tells the two apart only by the payload.
     */
    public void retrieveBoundPhoneNumInfo(){
        SdkFacade.getBoundMobileNumber(SdkUnity.getGameActivity(), new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> result) {
                if (result.isSuccess()) {
                    // The cast expects getValue() to hold a BoundMobileNumberResponse whenever
                    // isSuccess() is true.
                    BoundMobileNumberResponse response = (BoundMobileNumberResponse) result.getValue();
                    UnityMessage.getInstance().sendToUnity(onRetrieveBoundPhoneNumInfoCallback, response);
                } else {
                    UnityMessage.getInstance().sendToUnity(onRetrieveBoundPhoneNumInfoCallback, "");
                }
            }
        });
    }

    /**
     * On success the SecurityVerifierBindInfo from the result is forwarded. On failure the usual
     * BaseResp from toBaseResp is sent.
     */
    public void getBindInfo(){
        VerificationFlows.fetchVerifierBindInfo(SdkUnity.getGameActivity(), new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> result) {
                if (result.isSuccess()) {
                    SecurityVerifierBindInfo bindInfo = (SecurityVerifierBindInfo) result.getValue();
                    UnityMessage.getInstance().sendToUnity(onGetBindInfoCallback, bindInfo);
                } else {
                    UnityMessage.getInstance().sendToUnity(onGetBindInfoCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Both codes are checked before any SDK call. For example, otpType 4 gives a null recipient,
     * so the method replies at once with ERROR_IN_PARAMS and makes no request.
     */
    public void getBindAccountOTP(String region, int otpType, String otpRecipient, int otpFlowType){

        Recipient recipient = toRecipientType(otpType, otpRecipient);
        OtpFlow otpFlow = toBindFlowType(otpFlowType);
        if(recipient==null || otpFlow==null){
            // This reply is sent synchronously, on the caller's thread, before the method returns,
            // not from an SDK callback.
            UnityMessage.getInstance().sendToUnity(onGetBindAccountOtpCallback,
                    new BaseResp(0, PaymentResultType.ERROR_IN_PARAMS.getCode(), "Invalid OTP recipient or flow"));
            return;
        }
        VerificationFlows.startRecipientOtpFlow(SdkUnity.getGameActivity(), region, recipient, otpFlow, new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> result) {
                if (result.isSuccess()) {
                    UnityMessage.getInstance().sendToUnity(onGetBindAccountOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onGetBindAccountOtpCallback, toBaseResp(result));
                }
            }
        });

    }

    /**
     * Converts the recipient code the same way as getBindAccountOTP, then sends the OTP and
     * recipient to verifyBindOtp.
     */
    public void verifyBindAccountOTP(String otp, int otpType, String otpRecipient){
        Recipient recipient = toRecipientType(otpType, otpRecipient);

        VerificationFlows.verifyBindOtp(SdkUnity.getGameActivity(), otp, recipient, new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> result) {
                if (result.isSuccess()) {
                    UnityMessage.getInstance().sendToUnity(onVerifyBindAccountOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onVerifyBindAccountOtpCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Passes the recipient and password to createBindRequest. Success sends an empty string under
     * OnCreateBindRequest.
     */
    public void createBindRequest(String password, int otpType, String otpRecipient){
        Recipient recipient = toRecipientType(otpType, otpRecipient);

        VerificationFlows.createBindRequest(SdkUnity.getGameActivity(), recipient, password, new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> result) {
                if (result.isSuccess()) {
                    UnityMessage.getInstance().sendToUnity(onCreateBindRequestCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onCreateBindRequestCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Unlike createBindRequest, this takes no password. Only the recipient is sent to
     * createRebindRequest.
     */
    public void createRebindRequest(int otpType, String otpRecipient){
        Recipient recipient = toRecipientType(otpType, otpRecipient);

        VerificationFlows.createRebindRequest(SdkUnity.getGameActivity(), recipient, new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> result) {
                if (result.isSuccess()) {
                    UnityMessage.getInstance().sendToUnity(onCreateRebindRequestCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onCreateRebindRequestCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Takes no arguments. The SDK call works only on the activity, and the result is reported
     * under OnCreateUnbindRequest.
     */
    public void createUnbindRequest(){
        VerificationFlows.createUnbindRequest(SdkUnity.getGameActivity(), new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> result) {
                if (result.isSuccess()) {
                    UnityMessage.getInstance().sendToUnity(onCreateUnbindRequestCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onCreateUnbindRequestCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Wraps otpCode in a TokenCredential and converts the recipient inline, as part of the same
     * call.
     */
    public void verifyIdentityByOTP(String otpCode, int otpType, String otpRecipient){

        VerificationFlows.verifyIdentityByOtp(SdkUnity.getGameActivity(), new CredentialTypes.TokenCredential(otpCode), toRecipientType(otpType, otpRecipient), new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> result) {
                if (result.isSuccess()) {
                    UnityMessage.getInstance().sendToUnity(onVerifyIdentityByOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onVerifyIdentityByOtpCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Checks the recipient before the request and sends ERROR_IN_PARAMS if it is invalid.
     * Otherwise it hands off to verifyPasswordIdentity, which reports under the same callback
     * name.
     */
    public void verifyIdentityByPassword(String password, int otpType, String otpRecipient){
        Recipient recipient = toRecipientType(otpType, otpRecipient);
        if(recipient==null){
            UnityMessage.getInstance().sendToUnity(onVerifyIdentityByPasswordCallback,
                    new BaseResp(0, PaymentResultType.ERROR_IN_PARAMS.getCode(), "Invalid OTP recipient"));
            return;
        }

        verifyPasswordIdentity(password, recipient);
    }

    /**
     * Calls cancelBindRequest, then reports an empty string or a BaseResp under OnCancelRequest.
     */
    public void cancelRequest(){
        VerificationFlows.cancelBindRequest(SdkUnity.getGameActivity(), new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> result) {
                if (result.isSuccess()) {
                    UnityMessage.getInstance().sendToUnity(onCancelRequestCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onCancelRequestCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Sends the swap OTP for the given region and recipient. Success carries no payload to Unity.
     */
    public void getSwapAccountOTP(String region, int otpType, String otpRecipient){
        Recipient recipient = toRecipientType(otpType, otpRecipient);

        VerificationFlows.sendSwapOtp(SdkUnity.getGameActivity(), region, recipient, new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> result) {
                if (result.isSuccess()) {
                    UnityMessage.getInstance().sendToUnity(onGetSwapAccountOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onGetSwapAccountOtpCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Trades the swap OTP for a swap token, which completeSwap can then rely on when it logs in.
     */
    public void verifySwapByOTP(String otpCode, int otpType, String otpRecipient){
        Recipient recipient = toRecipientType(otpType, otpRecipient);

        VerificationFlows.requestSwapToken(SdkUnity.getGameActivity(), otpCode, recipient, new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> result) {
                if (result.isSuccess()) {
                    // Success carries the SwapTokenInfo from the result. The cast expects
                    // result.getValue() to hold that type whenever isSuccess() is true
                    SwapTokenInfo swapTokenInfo = (SwapTokenInfo) result.getValue();
                    UnityMessage.getInstance().sendToUnity(onVerifySwapByOtpCallback, swapTokenInfo);
                } else {
                    UnityMessage.getInstance().sendToUnity(onVerifySwapByOtpCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Builds a session from SdkUnity's static app id and key, legacy login mode, the provider that
     * Utility.getProvider maps from loginProviderType, and a fixed platform id. It then saves that
     * session.
     */
    public void getSwapSession(int loginProviderType){
        SdkFacade.saveSession(
                new Session.Builder(SdkUnity.getGameActivity())
                        .appId(SdkUnity.appId)
                        .appKey(SdkUnity.appKey)
                        .loginMode(LoginMode.LEGACY_ENABLED)
                        .platform(Utility.getProvider(loginProviderType))
                        .setPlatformId(56302)
                        .build()
        );

        // Passing this as the callback routes the refresh result to onSessionProcessed below,
        // which reports under OnGetSwapSession.
        SdkFacade.refreshSession(SdkUnity.getGameActivity(), this);

    }

    /**
     * Applies the same configuration as getSwapSession, then passes login params built from the
     * provider. Only EMAIL uses the region argument
     */
    public void getSwapSessionWithRegion(int loginProviderType, String region){
        SdkFacade.saveSession(
                new Session.Builder(SdkUnity.getGameActivity())
                        .appId(SdkUnity.appId)
                        .appKey(SdkUnity.appKey)
                        .loginMode(LoginMode.LEGACY_ENABLED)
                        .platform(Utility.getProvider(loginProviderType))
                        .setPlatformId(56302)
                        .build()
        );

        // getProvider is called a second time with the same code, here only to choose which
        // LoginParams subtype to build.
        Session.PlatformType provider = Utility.getProvider(loginProviderType);
        LoginParams loginParams;

        // The email provider also carries the region
        if(provider == Session.PlatformType.EMAIL)
            loginParams = new EmailAuthData(region);
        else
            loginParams = new LoginParams(provider);

        // Opens a session instead of refreshing one. The outcome still arrives in
        // onSessionProcessed.
        SdkFacade.openSession(SdkUnity.getGameActivity(), loginParams, this);
    }

    /**
     * Shared by both getSwapSession variants. In the OPENING state it only logs and sends nothing.
     * Any other state is turned into a LoginResp and sent under OnGetSwapSession, so Unity
     * receives only results past that state.
     */
    @Override
    public void onSessionProcessed(Session session, Exception exception) {
        if (session.getState() == SessionState.OPENING) {
            SdkUnity.Log("opening new session");
        } else {
            LoginResp resp = LoginResp.OnSessionProcessed(session, exception);
            UnityMessage.getInstance().sendToUnity(onGetSwapSessionCallback, resp);
        }
    }

    /**
     * Uses its own callback, so the result goes under OnSwapCompleted instead of OnGetSwapSession.
     * Unlike onSessionProcessed, it does not filter the OPENING state: every invocation is
     * forwarded to Unity.
     */
    public void completeSwap(){

        Session.SessionCallback callback = new Session.SessionCallback() {
            @Override
            public void onSessionProcessed(Session session, Exception exception) {
                LoginResp resp = LoginResp.OnSessionProcessed(session, exception);
                UnityMessage.getInstance().sendToUnity(onSwapCompletedCallback, resp);
            }
        };

        VerificationFlows.startSwapLogin(SdkUnity.getGameActivity(), callback);
    }

    /**
     * The clear callback has no error argument, so Unity always gets an empty string under
     * OnClearSwapSession once clearing completes.
     */
    public void clearSwapSession(){

        Session.ClearCallback callback = new Session.ClearCallback() {
            @Override
            public void onComplete() {
                UnityMessage.getInstance().sendToUnity(onClearSwapSessionCallback, "");
            }
        };

        Session.clear(callback);

    }

    /**
     * Runs synchronously and returns a JSON string instead of messaging Unity. It returns null
     * when nothing is cached, the JSON of a LoginResp for the cached session, or, if loading
     * throws, the JSON of a LoginResp built from a null session and the exception.
     */
    public String restoreSwapSession() {
        Gson gson = new Gson();
        try {
            Session cachedSession = SdkFacade.loadSessionFromCache();

            // A null result here means no cached session. The caller gets a null string, not JSON.
            if(cachedSession==null)
                return null;

            return gson.toJson(LoginResp.OnSessionProcessed(cachedSession, null));
        }catch (Exception ex){
            // Any exception from loading or converting the cache is caught here, so the caller
            // always receives a string or null rather than an exception.
            return gson.toJson(LoginResp.OnSessionProcessed(null, ex));
        }
    }

    /**
     * Forwards the key unchanged to SdkConfig.setClientId.
     */
    public void setDataDomeSDKKey(String key){
        SdkConfig.setClientId(key);
    }

    /**
     * Passes the flag unchanged to SdkConfig.setAutoLogin.
     */
    public void setDataDomeActivateLogger(boolean activateLogger){
        SdkConfig.setAutoLogin(activateLogger);
    }

    // Maps a plugin result to the response object sent to Unity
    static BaseResp toBaseResp(JsonResult<?> result){
        // toBaseResp handles three cases. A Success with a BaseResp payload returns that payload.
        // A Failure returns a new BaseResp with code 0 first, then the failure type's code, then
        // the exception message. Any other JsonResult subtype returns ERR_PARSE with the generic
        // ERROR code and a null message.
        JsonResult.Failure<?> failureResult;
        // For a success only a BaseResp payload is passed on. Any other payload, including null,
        // yields null
        if (result instanceof JsonResult.Success) {
            Object obj = result.getValue();
            if (obj != null && obj instanceof BaseResp) {
                return (BaseResp) obj;
            }
            return null;
        } else if (result instanceof JsonResult.Failure) {
            failureResult = (JsonResult.Failure<?>) result;
            // For example, a Failure whose type code is some value c and whose exception message
            // is m becomes BaseResp(0, c, m). This relies on getException() being non-null for a
            // Failure.
            return new BaseResp(0, failureResult.getType().getCode(), result.getException().getMessage());
        } else {
            // Reached only when the result is neither a Success nor a Failure.
            return new BaseResp(ResultCode.ERR_PARSE.getCode(),
                    PaymentResultType.ERROR.getCode(),
                    null);
        }
    }

    // Returns null for an unknown recipient type
    private Recipient toRecipientType(int otpType, String input) {
        // Plain code lookup with no validation of the input string. The same text is wrapped
        // whatever the channel.
        switch (otpType){
            case OTPRecipientType.Email:
                return new Recipient.Email(input);
            case OTPRecipientType.Mobile:
                return new Recipient.Sms(input);
            case OTPRecipientType.WhatsApp:
                return new Recipient.WhatsApp(input);
        }

        return null;
    }

    // Returns null for an unknown flow type
    private OtpFlow toBindFlowType(int bindFlowType) {
        // The codes line up with OTPFlowType one to one. Adding a new flow needs a new constant
        // and a new case here.
        switch (bindFlowType){
            case OTPFlowType.Bind:
                return OtpFlow.BIND;
            case OTPFlowType.Rebind:
                return OtpFlow.REBIND;
            case OTPFlowType.Unbind:
                return OtpFlow.UNBIND;
            case OTPFlowType.Verify:
                return OtpFlow.VERIFY;
        }

        return null;
    }

    /**
     * Reached only from verifyIdentityByPassword after its null check, so recipient is non-null
     * here. The password is wrapped in a PasswordCredential, and the result goes under
     * OnVerifyIdentityByPassword.
     */
    private void verifyPasswordIdentity(String password, Recipient recipient){

        VerificationFlows.verifyIdentityByPassword(SdkUnity.getGameActivity(), new CredentialTypes.PasswordCredential(password), recipient, new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> result) {
                if (result.isSuccess()) {
                    UnityMessage.getInstance().sendToUnity(onVerifyIdentityByPasswordCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(onVerifyIdentityByPasswordCallback, toBaseResp(result));
                }
            }
        });

    }

}
