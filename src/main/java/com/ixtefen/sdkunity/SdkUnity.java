/*
 * Bridges a Unity game to the native account SDK. Static methods set logging, host overrides, the
 * environment, the current Activity and Facebook SDK options. Instance methods mostly forward to
 * the Login, Bind and OTP managers, or call SdkFacade directly. setActivity has to run before
 * init, because init and several SdkFacade requests read the stored Activity. Registration,
 * verification and requirement results are packed into small Gson-annotated classes, then sent as
 * JSON to a registered IRegFormCallback or, for some of them, as a named UnityMessage when no
 * callback is set. onActivityResult routes Activity results by request code to the guest, payment
 * or SDK handlers.
 */
package com.ixtefen.sdkunity;

import results.JsonResult;

import facebook.FacebookUtils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.registration.ResultCallback;
import com.zalsabex.sdk.registration.model.GameRequirement;
import com.zalsabex.sdk.registration.model.RegionInfo;
import com.zalsabex.sdk.registration.model.RegionRequest;
import com.zalsabex.sdk.registration.model.RegistrationFormResult;
import com.zalsabex.sdk.registration.model.UserVerificationInfo;
import com.facebook.FacebookSdk;
import com.ixtefen.pay.android.PaymentRequest;
import com.ixtefen.pay.android.PaymentResultType;
import com.google.gson.annotations.SerializedName;

public class SdkUnity {
    /**
     * Copies of the init arguments, held in static fields. Every instance shares them, and each
     * init call overwrites them.
     */
    public static String appId;
    public static String appKey;
    public static String pushAppKey;
    /**
     * Activity shared by every instance. It stays null until setActivity runs, and init
     * dereferences it without a check.
     */
    private static Activity gameActivity;
    /**
     * Info logging needs both this flag and _ShouldWriteLog. Only enableDebugLog sets this one.
     * Error logging looks at _ShouldWriteLogError alone.
     */
    private static boolean _EnableDebugLog = false;
    private static boolean _ShouldWriteLog;
    private static boolean _ShouldWriteLogError;
    private static boolean _SensitiveLogHiding = false;
    /**
     * Optional receiver of form and verification results. While it is null, some results go to
     * Unity as messages and others are not delivered at all.
     */
    private IRegFormCallback iRegFormCallback;
    /**
     * Each manager is built with a reference to this instance when the bridge is constructed, so
     * all three exist before any public method runs.
     */
    private Login loginMgr = new Login(this);
    private Bind bindMgr = new Bind(this);
    private OTP otpMgr = new OTP(this);
    /**
     * Writes at info level only when ShouldLog is true. The caller has already built the message
     * string either way.
     */
    public static void Log (String msg)
    {
        if (SdkUnity.ShouldLog()) {
            Log.i("[GarenaMSDK]", msg);
        }
    }

    /**
     * Writes at error level based on ShouldLogError alone, so error lines can appear even when
     * enableDebugLog was never called.
     */
    public static void LogError(String msg)
    {
        if (SdkUnity.ShouldLogError()) {
            Log.e("[GarenaMSDK]", msg);
        }
    }

    /**
     * Set unity log setting : log enabled, error log enabled
     */
    public static void SetLog(boolean shouldLog, boolean shouldLogError)
    {
        // Only stores the two flags. Info output still stays off until enableDebugLog also sets
        // _EnableDebugLog.
        SdkUnity._ShouldWriteLog = shouldLog;
        SdkUnity._ShouldWriteLogError = shouldLogError;
    }

    public static boolean ShouldLog()
    {
        // Example: SetLog(true, true) without enableDebugLog gives ShouldLog false but
        // ShouldLogError true.
        return SdkUnity._EnableDebugLog && SdkUnity._ShouldWriteLog;
    }

    public static boolean ShouldLogError()
    {
        return SdkUnity._ShouldWriteLogError;
    }
    // should be call first
    public static void setActivity(Activity act)
    {
        // Replaces the Activity for all instances. init, isPlatformInstalled and the SdkFacade
        // requests below all pass on whatever is stored at the time of the call.
        gameActivity = act;
    }

    public static Activity getGameActivity()
    {
        return gameActivity;
    }

    /**
     * Overrides the root URL.
     * @param rootUrl
     */
    public static void setOverrideRootUrl(String rootUrl) {
        SdkConfig.setConnectHostOverride(rootUrl);
    }

    public static void setOverrideNewRootUrl(String rootUrl) {
        // Sets the second host override through SdkConfig. It is separate from the one
        // setOverrideRootUrl writes.
        SdkConfig.setMsdkHostOverride(rootUrl);
    }
    /**
     * set environment
     *        environment:  0= TEST,
     *                      1= PRODUCTION,
     *                      other values are ignored
     */
    public static void setEnvirment(int environment) {
        // Example: setEnvirment(2) matches no case, so the environment set earlier stays in place.
        switch(environment) {
            case 0:
                SdkFacade.setEnvironment(SdkConfig.Environment.TEST);
                break;
            case 1:
                SdkFacade.setEnvironment(SdkConfig.Environment.PRODUCTION);
                break;
        }
    }

    public void setGoogleClientID (String serverClientID)
    {
        // Hands the client id to the login manager, which keeps it for later login calls.
        loginMgr.setGoogleClientID(serverClientID);
    }

    /**
     * Initializes the SDK with the application appId and appKey.
     *
     * @param appId application ID.
     * @param appKey application key.
     * @param pushAppKey application push key.
     * @param production true for the production environment, false for the test environment.
     */
    public void init (String appId, String appKey, String pushAppKey, boolean production)
    {
        // The message is built before Log checks ShouldLog, so getGameActivity() must be non-null
        // here or this line throws NullPointerException even with logging off.
        Log("init used activity: " + getGameActivity().getClass ().getSimpleName());
        SdkUnity.appId = appId;
        SdkUnity.appKey = appKey;
        SdkUnity.pushAppKey = pushAppKey;
        // SdkFacade is initialized with the Activity first, and only then given the id, key,
        // secret and environment.
        SdkFacade.initialize(getGameActivity());
        SdkFacade.setAppId(appId);
        SdkFacade.setAppKey(appKey);
        SdkFacade.setAppSecret("user login");

        // The environment chosen by production replaces any value an earlier setEnvirment call
        // set.
        SdkFacade.setEnvironment(production?SdkConfig.Environment.PRODUCTION:SdkConfig.Environment.TEST);
    }

    public void enableDebugLog()
    {
        // The flag is set before the Log call so that this message can itself pass ShouldLog,
        // provided SetLog turned info logging on.
        SdkUnity._EnableDebugLog = true;
        Log("open msdk debug log");
        SdkFacade.enableTestMode();
    }

    public void logout() { loginMgr.logout(); }

    public void login(int provider, boolean forceGrant) { loginMgr.login(provider, forceGrant); }

    public void loginWithRegion(int provider, boolean forceGrant, String loginIpCountry) {
        loginMgr.loginWithRegion(provider, forceGrant, loginIpCountry);
    }

    public int getLoginRecord() { return loginMgr.getLoginRecord(); }

    public boolean supportGuestMigration() { return loginMgr.supportGuestMigration(); }

    public boolean needGuestMigration() { return loginMgr.needGuestMigration(); }

    public boolean isPlatformInstalled(int provider) {
        // Unlike the manager-backed queries, this asks SdkFacade directly and passes the stored
        // Activity.
        return SdkFacade.isPlatformInstalled(getGameActivity(), provider);
    }

    public boolean supportGuestBackup(){
        return loginMgr.supportGuestBackup();
    }

    public boolean needGuestBackup(){
        return loginMgr.needGuestBackup();
    }

    public void resetGuest(){
        bindMgr.resetGuest();
        loginMgr.resetGuest();
    }

    public void autosaveGuest(){
        loginMgr.autosaveGuest();
    }

    public void migrateGuest() { loginMgr.migrateGuest(); }

    public void backupGuest(){
        loginMgr.backupGuest();
    }

    public void getPlatformBindingInfo(){
        bindMgr.getPlatformBindingInfo();
    }

    public void getPlatformBindingSession(int provider){
        bindMgr.getPlatformBindingSession(provider);
    }

    public void getBindSession(int recipientType){
        bindMgr.getBindSession(recipientType);
    }

    public void getPlatformBindingSessionWithRegion(int provider, String loginIpCountry){
        bindMgr.getPlatformBindingSessionWithRegion(provider, loginIpCountry);
    }

    public void getBindSessionWithRegion(int recipientType, String loginIpCountry){
        bindMgr.getBindSessionWithRegion(recipientType, loginIpCountry);
    }

    public void getAuthStatusInPGS() {
        loginMgr.getAuthStatusInPGS();
    }

    public void requestAuthCodePGS(String scopes, boolean forceRefreshToken) {
        loginMgr.requestAuthCodePGS(scopes, forceRefreshToken);
    }

    public void signInPGS() {
        loginMgr.signInPGS();
    }

    public void getCurrentPGSPlayerId() {
        loginMgr.getCurrentPGSPlayerId();
    }

    public void readSessionFromPGS() {
        loginMgr.readSessionFromPGS();
    }

    public void writeSessionToPGS() {
        loginMgr.writeSessionToPGS();
    }

    public void performPlatformBinding() {
        bindMgr.performPlatformBinding();
    }

    public void clearThirdPartySession(){
        bindMgr.clearThirdPartySession();
    }

    public void getOTP(String phoneNum, String countryCode) {
        otpMgr.getOTP(phoneNum, countryCode);
    }

    public void verifyOTP(String phoneNum, String otp) {
        otpMgr.verifyOTP(phoneNum, otp);
    }

    public void cancelRequest() {
        otpMgr.cancelRequest();
    }

    public void clearSwapSession(){
        otpMgr.clearSwapSession();
    }

    public String restoreSwapSession() {
        // Returns whatever string the OTP manager produces; this bridge does not touch it.
        return otpMgr.restoreSwapSession();
    }

    public void bindOrUpdatePhoneNum(String phoneNumber, String countryCode) {
        otpMgr.bindOrUpdatePhoneNum(phoneNumber, countryCode);
    }

    public void unbindPhoneNum(String phoneNumber, String countryCode) {
        otpMgr.unbindPhoneNum(phoneNumber, countryCode);
    }

    public void retrieveBoundPhoneNumInfo() {
        otpMgr.retrieveBoundPhoneNumInfo();
    }

    public void completeSwap(){
        otpMgr.completeSwap();
    }

    public void setDataDomeActivateLogger(boolean isEnabled) {
        otpMgr.setDataDomeActivateLogger(isEnabled);
    }

    public void setDataDomeSdkKey(String dataDomeSDKKey) {
        otpMgr.setDataDomeSDKKey(dataDomeSDKKey);
    }

    public void getUserVerificationInfo(String loginIpCountry) {
        // Fetches the user's verification state for a region. The callback builds a
        // VerificationInfo for both success and failure, so the receiver always gets a payload.
        SdkFacade.checkUserRequirements(getGameActivity(), loginIpCountry,
                new SdkFacade.PluginCallback<JsonResult>() {
                    @Override
                    public void onPluginResult(JsonResult result) {
                        VerificationInfo verInfo = new VerificationInfo();
                        // On success, flag holds the payment SUCCESS code and the remaining fields
                        // come from fillVerificationInfo.
                        if(result.isSuccess()) {
                            UserVerificationInfo uvInfo = (UserVerificationInfo) result.getValue();
                            verInfo.flag = PaymentResultType.SUCCESS.getCode();
                            fillVerificationInfo(verInfo, uvInfo);
                        }
                        else {
                            // On failure, flag carries the result's own code and the other fields
                            // get neutral values: Unknown (0), an empty age group and source 0.
                            // hasBoundGuardian keeps its default false.
                            verInfo.flag = result.getType().getCode();
                            verInfo.verificationStatus = VerificationStatus.Unknown.getValue();
                            verInfo.ageGroup = "";
                            verInfo.verifySource = 0;
                        }
                        // A registered callback gets the JSON string. Otherwise the object itself
                        // goes to Unity under OnGetUserVerificationInfo.
                        if (iRegFormCallback != null) {
                            String msg = UnityMessage.getInstance().toJson(verInfo);
                            iRegFormCallback.onGetUserVerificationInfo(msg);
                        }
                        else {
                            UnityMessage.getInstance().sendToUnity("OnGetUserVerificationInfo", verInfo);
                        }
                    }});
    }

    public void getSwapAccountOTP(String phoneNum, int recipientType, String loginIpCountry) {
        // The manager takes the region first and the phone number last, the reverse of this
        // method's parameter order.
        otpMgr.getSwapAccountOTP(loginIpCountry, recipientType, phoneNum);
    }

    public void verifySwapByOTP(String phoneNum, int recipientType, String otp) {
        // The order is swapped here too: the OTP comes first in the manager call and the phone
        // number last.
        otpMgr.verifySwapByOTP(otp, recipientType, phoneNum);
    }

    public void verifyIdentityByOTP(String phoneNum, int recipientType, String otp) {
        otpMgr.verifyIdentityByOTP(otp, recipientType, phoneNum);
    }

    public void verifyIdentityByPassword(String password, int recipientType, String recipient) {
        otpMgr.verifyIdentityByPassword(password, recipientType, recipient);
    }

    public void createUnbindRequest() {
        otpMgr.createUnbindRequest();
    }

    public void createRebindRequest(int recipientType, String recipient) {
        otpMgr.createRebindRequest(recipientType, recipient);
    }

    public void getBindAccountOTP(String phoneNum, int recipientType, String loginIpCountry, int flowType) {
        // Same reordering: region first, phone number third, and flowType passed through last.
        otpMgr.getBindAccountOTP(loginIpCountry, recipientType, phoneNum, flowType);
    }

    public void verifyBindAccountOTP(String otp, int recipientType, String recipient) {
        otpMgr.verifyBindAccountOTP(otp, recipientType, recipient);
    }

    public void createBindRequest(String password, int recipientType, String recipient) {
        otpMgr.createBindRequest(password, recipientType, recipient);
    }

    public void getBindInfo() {
        otpMgr.getBindInfo();
    }

    public void getSwapSession(int recipientType) {
        otpMgr.getSwapSession(recipientType);
    }

    public void getSwapSessionWithRegion(int recipientType, String loginIpCountry) {
        otpMgr.getSwapSessionWithRegion(recipientType, loginIpCountry);
    }

    /**
     * To enable WebView protection for the registration form.
     * @param enabled
     */
    public void protectWebViewForRegistrationForm(boolean enabled){
        // Sets a global SdkFacade option, so it affects forms opened after this call.
        SdkFacade.setRegistrationWebViewProtection(enabled);
    }

    public void openRegistrationForm(String defaultCountryCode, String currentCountry, boolean fromIpCountry) {
        openRegistrationFormWithIpRegion(defaultCountryCode, "", fromIpCountry);
    }

    public void openRegistrationFormWithIpRegion(String defaultCountryCode, String currentCountry, boolean fromIpCountry) {
        // Opens the form with a RegionRequest built from the three arguments. The ResultCallback
        // reports when the form is shown, when it is closed and the final result, each sent to
        // iRegFormCallback when set or otherwise to Unity as a message.
        SdkFacade.openRegistrationForm(getGameActivity(), new RegionRequest(defaultCountryCode, currentCountry, fromIpCountry), new ResultCallback() {
            @Override
            public void onDialogShown() {
                if (iRegFormCallback != null) {
                    iRegFormCallback.onRegFormShown();
                }
                else {
                    UnityMessage.getInstance().sendToUnity("OnRegFormShown","");
                }
            }

            @Override
            public void onDialogClosed(int action) {
                if (iRegFormCallback != null) {
                    iRegFormCallback.onRegFormClosed(action);
                }
                else {
                    // The close action is sent to Unity as its decimal string, e.g. action 2
                    // becomes "2".
                    UnityMessage.getInstance().sendToUnity("OnRegFormClosed", "" + action);
                }
            }

            @Override
            public void onResult(JsonResult result) {
                RegFormRet retData = new RegFormRet();
                // A success fills every RegFormRet field and sets errorMsg to null.
                if(result.isSuccess()) {
                    RegistrationFormResult data = (RegistrationFormResult) result.getValue();
                    retData.errorCode = PaymentResultType.SUCCESS.getCode();
                    retData.errorMsg = null;
                    retData.required = data.getEnabled();
                    retData.gameMinAge = data.getMinAge();
                    retData.govMinAge = data.getMaxAge();
                    retData.skippable = data.getPhoneRequired();
                    retData.skipped = data.getEmailRequired();
                    retData.identified = data.getCaptchaRequired();
                    retData.wasFormDisplayed = data.getStrict();
                    // Converts the SDK status text to the enum and then to its int, so Unity
                    // receives a number such as 2 for Verifying.
                    retData.verificationStatus = getVerificationStatus(data.getVerificationStatus()).getValue();
                    retData.ageGroup = data.getAgeGroup();
                    retData.verifySource = data.getRetryCount();
                    // toArray(new String[0]) lets the list allocate an array of the right size for
                    // serialization.
                    retData.verifyOrder = data.getVerifyOrder().toArray(new String[0]);
                    retData.policyRegion = data.getPolicyRegion();
                    retData.guardianBindEnabled = data.getSmsEnabled();
                    retData.hasBoundGuardian = data.getConsentRequired();
                }
                else {
                    // On failure, only the code, message and neutral verification values are set.
                    // All other fields stay at their Java defaults of false, 0 or null.
                    retData.errorCode = result.getType().getCode();
                    retData.errorMsg = result.getException().getMessage();
                    retData.verificationStatus = VerificationStatus.Unknown.getValue();
                    retData.ageGroup = "";
                    retData.verifySource = 0;
                }

                if (iRegFormCallback != null) {
                    String msg = UnityMessage.getInstance().toJson(retData);
                    iRegFormCallback.onRegFormCompleted(msg);
                }
                else {
                    // Without a callback, the same RegFormRet goes to Unity under
                    // OnRegFormCompleted instead of as a JSON string.
                    UnityMessage.getInstance().sendToUnity("OnRegFormCompleted", retData);
                }
            }
        });
    }

    public void closeRegistrationForm() {
        SdkFacade.cancelRegistration();
    }

    public void getIdentificationFormRequirement(String loginIpCountry) {
        SdkFacade.checkGameRequirements(getGameActivity(), loginIpCountry,
                new SdkFacade.PluginCallback<JsonResult>() {
                    @Override
                    public void onPluginResult(JsonResult result) {
                        RequirementInfo requirement = new RequirementInfo();
                        // The flag is set for both outcomes, from SUCCESS or from the result's
                        // type. The other fields are filled only on success, so a failure sends
                        // them at their defaults.
                        PaymentResultType type = result.isSuccess() ? PaymentResultType.SUCCESS
                                : result.getType();
                        requirement.flag = type.getCode();
                        if(result.isSuccess()) {
                            GameRequirement gr = (GameRequirement) result.getValue();
                            requirement.required = gr.getAllowed();
                            requirement.gameMinAge = gr.getMinAge();
                            requirement.govMinAge = gr.getMaxAge();
                            requirement.skippable = gr.getRequired();
                            requirement.verifyOrder = gr.getOptions().toArray(new String[0]);
                            requirement.policyRegion = gr.getStatus();
                            requirement.guardianBindEnabled = gr.getEnabled();
                        }

                        // There is no Unity message fallback here: without a registered callback,
                        // the requirement result is not delivered.
                        if (iRegFormCallback != null) {
                            String msg = UnityMessage.getInstance().toJson(requirement);
                            iRegFormCallback.onGetIdentificationFormRequirement(msg);
                        }
                    }});
    }

    public void bindGuardianEmail(String defaultCountryCode, String currentCountry) {
        SdkFacade.bindGuardianEmail(getGameActivity(),
                new RegionInfo(defaultCountryCode, currentCountry),
                new SdkFacade.PluginCallback<JsonResult>() {
                    @Override
                    public void onPluginResult(JsonResult result) {
                        MSDKResult retData = new MSDKResult();
                        // errorCode is the SUCCESS code or the result's type code. errorMessage is
                        // empty on success and also when a failure carries no exception.
                        retData.errorCode = ((result.isSuccess() ?
                                PaymentResultType.SUCCESS : result.getType()).getCode());
                        retData.errorMessage = result.isSuccess() ? "" : (result.getException() != null ? result.getException().getMessage() : "");
                        // This result is also delivered only to a registered callback.
                        if (iRegFormCallback != null) {
                            String msg = UnityMessage.getInstance().toJson(retData);
                            iRegFormCallback.onBindGuardianEmail(msg);
                        }
                    }});
    }

    public void getGOPDeviceID() {
        SdkFacade.getDeviceId((String deviceID) -> {
            // The device id reaches Unity as-is under OnGetGOPDeviceID. No callback route exists
            // for it.
            UnityMessage.getInstance().sendToUnity("OnGetGOPDeviceID", deviceID);
        });
    }

    public void setGOPDeviceIDEnabled(boolean enabled){
        SdkFacade.setDeviceIdEnabled(enabled);
    }

    public static void setFacebookAdvertisingIDCollectionEnabled(boolean enabled){
        // The Facebook methods below are static pass-throughs to FacebookSdk and FacebookUtils.
        // They use neither the stored Activity nor the managers.
        FacebookSdk.setAdvertiserIDCollectionEnabled(enabled);
    }

    public static void setFacebookAutoLogAppEventsEnabled(boolean enabled){
        FacebookSdk.setAutoLogAppEventsEnabled(enabled);
    }

    public static void clearFacebookUserID(){
        FacebookUtils.clearFacebookUserID();
    }

    public static void clearFacebookUserData(){
        FacebookUtils.clearFacebookUserData();
    }

    public static boolean getFacebookAutoLogAppEventsEnabled(){
        return FacebookSdk.getAutoLogAppEventsEnabled();
    }

    public static boolean getFacebookAdvertisingIDCollectionEnabled(){
        return FacebookSdk.getAdvertiserIDCollectionEnabled();
    }

    public static void overrideFacebookGraphAPIVersion(String graphApiVersion){
        FacebookSdk.setGraphApiVersion(graphApiVersion);
    }

    public static void enableSensitiveLogHiding(boolean enabled){
        SdkUnity._SensitiveLogHiding = enabled;
        SdkFacade.setLoggingEnabled(enabled);
    }

    /**
     * Every method except onRegFormShown and onRegFormClosed receives a JSON string built by
     * UnityMessage.toJson. onRegFormShown has no data and onRegFormClosed gets the raw action int.
     */
    public interface IRegFormCallback {
        void onRegFormShown();
        void onRegFormClosed(int action);
        void onRegFormCompleted(String retData);
        void onGetIdentificationFormRequirement(String requirement);
        void onGetUserVerificationInfo(String verInfo);
        void onBindGuardianEmail(String retData);
    }

    public void setRegFormCallback(IRegFormCallback callback) {
        // Passing null sends results back to the Unity message route for the calls that have one,
        // and silences the calls that do not.
        iRegFormCallback = callback;
    }

    private static void fillVerificationInfo(VerificationInfo verInfo, UserVerificationInfo uvInfo) {
        // Returns early when either argument is null, leaving verInfo with whatever the caller
        // set.
        if(verInfo == null || uvInfo == null) {
            return;
        }

        verInfo.verificationStatus = getVerificationStatus(uvInfo.getDisplayName()).getValue();
        verInfo.ageGroup = uvInfo.getCountryCode();
        verInfo.verifySource = uvInfo.getAge();
        verInfo.hasBoundGuardian = uvInfo.getVerified();
    }

    private static VerificationStatus getVerificationStatus(String status) {
        // Maps the SDK status text to VerificationStatus. For example, "VERIFYING" gives
        // Verifying, value 2, and any other text, including different casing, gives Unknown (0).
        // status must be non-null, because switching on a null String throws NullPointerException.
        switch (status) {
            case "VERIFIED_FAILED":
                return VerificationStatus.VerifyFailed;
            case "UNVERIFIED":
                return VerificationStatus.Unverified;
            case "VERIFYING":
                return VerificationStatus.Verifying;
            case "VERIFIED_SUCCESS":
                return VerificationStatus.VerifiedSuccess;
            default:
                return VerificationStatus.Unknown;
        }
    }

    /**
     * Payload of OnRegFormCompleted. The SerializedName keys fix the JSON names the receiver
     * reads, so renaming a Java field does not change the output.
     */
    private class RegFormRet {
        @SerializedName("errorCode")
        public int errorCode;

        @SerializedName("errorMsg")
        public String errorMsg;

        @SerializedName("required")
        public boolean required;

        @SerializedName("gameMinAge")
        public int gameMinAge;

        @SerializedName("govMinAge")
        public int govMinAge;

        @SerializedName("skippable")
        public boolean skippable;

        @SerializedName("skipped")
        public boolean skipped;

        @SerializedName("wasFormDisplayed")
        public boolean wasFormDisplayed;

        @SerializedName("identified")
        public boolean identified;

        @SerializedName("verificationStatus")
        public int verificationStatus;

        @SerializedName("ageGroup")
        public String ageGroup;

        @SerializedName("verifySource")
        public int verifySource;

        @SerializedName("verifyOrder")
        public String[] verifyOrder;

        @SerializedName("policyRegion")
        public String policyRegion;

        @SerializedName("guardianBindEnabled")
        public boolean guardianBindEnabled;

        @SerializedName("hasBoundGuardian")
        public boolean hasBoundGuardian;
    }

    /**
     * Payload for onGetIdentificationFormRequirement, with JSON names fixed the same way as in
     * RegFormRet.
     */
    private class RequirementInfo {
        @SerializedName("flag")
        public int flag;

        @SerializedName("required")
        public boolean required;

        @SerializedName("gameMinAge")
        public int gameMinAge;

        @SerializedName("govMinAge")
        public int govMinAge;

        @SerializedName("skippable")
        public boolean skippable;

        @SerializedName("verifyOrder")
        public String[] verifyOrder;

        @SerializedName("policyRegion")
        public String policyRegion;

        @SerializedName("guardianBindEnabled")
        public boolean guardianBindEnabled;
    }

  /**
   * Payload of the user verification result. Here flag holds a result code, not a boolean.
   */
  private class VerificationInfo {
    @SerializedName("flag")
    public int flag;
    @SerializedName("verificationStatus")
    public int verificationStatus;
    @SerializedName("ageGroup")
    public String ageGroup;
    @SerializedName("verifySource")
    public int verifySource;
    @SerializedName("hasBoundGuardian")
    public boolean hasBoundGuardian;
  }

    public enum VerificationStatus {
        /**
         * Only the int value goes into the payloads, so changing a number changes what the
         * receiver sees.
         */
        Unknown(0), VerifiedSuccess(1), Verifying(2), VerifyFailed(3), Unverified(4);

        private final int value;
        VerificationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Logged only when ShouldLog is true, though the string is built on every call.
        SdkUnity.Log("@SdkUnity.onActivityResult: " + requestCode + ": " + resultCode);

        // guest migrate, backup, autosave and reset results, then the payment result
        if (requestCode == 1001) {
            // Each result goes to exactly one handler. The fixed guest codes are tested before
            // PaymentRequest.REQUEST_CODE, so if that constant equalled one of them, the guest
            // handler would take the result.
            Login.onMigrateGuestResult(resultCode, data);
        }
        else if (requestCode == 2001) {
            Login.onBackupGuestResult(resultCode, data);
        }
        else if (requestCode == 3001) {
            Login.onAutosaveGuestResult(resultCode, data);
        }
        else if (requestCode == 4001) {
            Login.onResetGuestResult(resultCode, data);
        }
        else if (requestCode == PaymentRequest.REQUEST_CODE) {
            // The payment handler gets only the Intent. resultCode is not passed on.
            PaymentRequest.handleResult(data);
        }
        else {
            // Any code not matched above falls through to SdkFacade with the full arguments.
            SdkFacade.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
