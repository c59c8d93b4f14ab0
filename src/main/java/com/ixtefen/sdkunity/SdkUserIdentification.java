/*
 * Requests an age-signals check for a region through SdkFacade. The outcome is reported as one
 * GoogleUserIdentificationInfo holding a result code, an error message, the user's verification
 * info and a third-party age range. That object goes to an IUserIdentificationCallback as JSON
 * when one is set, and otherwise to Unity as the OnRequestGoogleUserIdentification message. The
 * status mapping and the VerificationInfo shape mirror those in SdkUnity. The last two methods set
 * or clear a preset AgeGroup in SdkFacade, turning negative bounds into null.
 */
package com.ixtefen.sdkunity;

import results.JsonResult;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.registration.model.AgeGroup;
import com.zalsabex.sdk.registration.model.ThirdPartyVerification;
import com.zalsabex.sdk.registration.model.UserVerificationInfo;
import com.ixtefen.pay.android.PaymentResultType;
import com.google.gson.annotations.SerializedName;

public class SdkUserIdentification {
    public enum VerificationStatus {
        Unknown(0), VerifiedSuccess(1), Verifying(2),
        VerifyFailed(3), Unverified(4);
        private final int value;
        VerificationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Nested inside GoogleUserIdentificationInfo. It is null when the SDK returned no user info or
     * the request failed.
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

    /**
     * Age range payload. A value of -1 in either bound means the SDK gave no value for it.
     */
    private class GoogleAgeRangeInfo {
        @SerializedName("verificationStatus")
        public int verificationStatus;

        @SerializedName("ageLower")
        public int ageLower;

        @SerializedName("ageUpper")
        public int ageUpper;
    }

    private class GoogleUserIdentificationInfo {
        @SerializedName("flag")
        public int flag;

        @SerializedName("errorMsg")
        public String errorMsg;

        @SerializedName("userVerificationInfo")
        public VerificationInfo userVerificationInfo;

        @SerializedName("thirdPartyAgeGroup")
        public GoogleAgeRangeInfo thirdPartyAgeGroup;
    }

    public interface IUserIdentificationCallback {
        void onRequestGoogleUserIdentification(String retData);
    }

    /**
     * Null until setUserIdentificationCallback runs. While it is null, results go to Unity as a
     * message.
     */
    private IUserIdentificationCallback callback;

    /**
     * Returns null for null input. Otherwise flag is the SUCCESS code and the remaining fields
     * come from fillVerificationInfo.
     */
    private VerificationInfo buildVerificationInfo(UserVerificationInfo uvInfo) {
        if(uvInfo == null) {
            return null;
        }
        VerificationInfo verInfo = new VerificationInfo();
        verInfo.flag = PaymentResultType.SUCCESS.getCode();
        fillVerificationInfo(verInfo, uvInfo);
        return verInfo;
    }

    private GoogleAgeRangeInfo buildAgeRangeInfo(AgeGroup ageGroup) {
        if(ageGroup == null) {
            return null;
        }
        GoogleAgeRangeInfo ageRangeInfo = new GoogleAgeRangeInfo();
        ageRangeInfo.verificationStatus = ageGroup.getCode();
        // Example: getMinAge() null and getMaxAge() 17 give ageLower -1 and ageUpper 17.
        ageRangeInfo.ageLower = (ageGroup.getMinAge() != null ? ageGroup.getMinAge() : -1);
        ageRangeInfo.ageUpper = (ageGroup.getMaxAge() != null ? ageGroup.getMaxAge() : -1);
        return ageRangeInfo;
    }

    private static void fillVerificationInfo(SdkUserIdentification.VerificationInfo verInfo, UserVerificationInfo uvInfo) {
        if(verInfo == null || uvInfo == null) {
            return;
        }

        verInfo.verificationStatus = getVerificationStatus(uvInfo.getDisplayName()).getValue();
        verInfo.ageGroup = uvInfo.getCountryCode();
        verInfo.verifySource = uvInfo.getAge();
        verInfo.hasBoundGuardian = uvInfo.getVerified();
    }

    private static SdkUserIdentification.VerificationStatus getVerificationStatus(String status) {
        // Unmatched text gives Unknown (0), and a null status throws, because switching on a null
        // String throws NullPointerException.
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

    public void setUserIdentificationCallback(IUserIdentificationCallback cb) {
        callback = cb;
    }

    public void requestGoogleUserIdentification(String loginIpCountry) {
        SdkFacade.startAgeSignalsCheck(
                SdkUnity.getGameActivity(),
                loginIpCountry,
                new SdkFacade.PluginCallback<JsonResult>() {
                    @Override
                    public void onPluginResult(JsonResult result) {
                        GoogleUserIdentificationInfo userIdentification = new GoogleUserIdentificationInfo();
                        // Even on success, either nested part can be null when the SDK value lacks
                        // it, since the build methods return null for null input.
                        if (result.isSuccess()) {
                            ThirdPartyVerification verData = (ThirdPartyVerification) result.getValue();
                            userIdentification.flag = PaymentResultType.SUCCESS.getCode();
                            userIdentification.errorMsg = "";
                            userIdentification.userVerificationInfo = buildVerificationInfo(verData.getUserInfo());
                            userIdentification.thirdPartyAgeGroup = buildAgeRangeInfo(verData.getThirdPartyAgeGroup());
                        }
                        else {
                            // On failure, the message is read from the result's exception and both
                            // nested parts are null.
                            userIdentification.flag = result.getType().getCode();
                            userIdentification.errorMsg = result.getException().getMessage();
                            userIdentification.userVerificationInfo = null;
                            userIdentification.thirdPartyAgeGroup = null;
                        }
                        if (callback != null) {
                            String msg = UnityMessage.getInstance().toJson(userIdentification);
                            callback.onRequestGoogleUserIdentification(msg);
                        } else {
                            UnityMessage.getInstance().sendToUnity("OnRequestGoogleUserIdentification", userIdentification);
                        }
                    }
                }
        );
    }

    public void setGoogleFakeAgeRangeResult(int verificationStatus, int ageLower, int ageUpper) {
        // Negative bounds become null, the reverse of buildAgeRangeInfo's -1. For example, (1, -1,
        // 12) stores a null minimum and a maximum of 12.
        SdkFacade.setAgeSignalsResult(new AgeGroup(
                verificationStatus,
                ((ageLower >= 0) ? ageLower : null),
                ((ageUpper >= 0) ? ageUpper : null)));
    }

    public void clearGoogleFakeAgeRangeResult() {
        // Passes null to remove the AgeGroup that setGoogleFakeAgeRangeResult stored.
        SdkFacade.setAgeSignalsResult(null);
    }
}
