/*
 * Connects the SDK's social-media profile features (fetching, linking, unlinking and opening
 * profiles) to Unity. Each SnsFacade result is turned into a small Gson-serialisable result class
 * holding an errorCode, an errorMsg and a payload. Every answer follows the same path. If
 * setCallback gave an ICallback, the answer goes to it as a JSON string. Otherwise it goes to
 * Unity through UnityMessage under an "On..." name. getProfileInfo refills profilesByPlatform from
 * each successful listing and openProfile reads its entries from there, so a successful
 * getProfileInfo must come before openProfile can find a profile.
 */
package com.ixtefen.sdkunity;

import results.JsonResult;
import snsprofile.ProfileEntry;
import snsprofile.ProfileListing;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.sns.SnsFacade;
import com.ixtefen.pay.android.PaymentResultType;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

public class SocialMediaProfile {

    /**
     * Each method receives one operation's result as a JSON string; when no callback is set, the
     * same result objects go to Unity as UnityMessage calls instead.
     */
    public interface ICallback {
        void onGetProfileInfo(String jsonResult);
        void onLink(String jsonResult);
        void onUnlink(String jsonResult);
        void onOpenProfile(String jsonResult);
    }

    /**
     * Read when a result arrives, not when the request starts, so changing it in between changes
     * where that pending answer goes.
     */
    private ICallback callback;
    /**
     * Entries from the last successful getProfileInfo, keyed by platform number; link and unlink
     * do not change it, and openProfile depends on it.
     */
    private HashMap<Integer, ProfileEntry> profilesByPlatform = new HashMap<>();

    // Data classes for Unity JSON serialization
    private static class SocialMediaProfileData {
        @SerializedName("name") public String name;
        @SerializedName("platformUID") public String platformUID;
        @SerializedName("platform") public int platform;
        @SerializedName("icon") public String icon;
        @SerializedName("webUrl") public String webUrl;
        @SerializedName("deeplink") public String deeplink;
        @SerializedName("updateTime") public long updateTime;
        @SerializedName("isTokenValid") public boolean isTokenValid;
    }

    /**
     * On failure both arrays stay null, and because the shared Gson is built without
     * serializeNulls, they and a null errorMsg are left out of the JSON.
     */
    private static class ProfileInfoResult {
        @SerializedName("errorCode") public int errorCode;
        @SerializedName("errorMsg") public String errorMsg;
        @SerializedName("availablePlatformsToLink") public int[] availablePlatformsToLink;
        @SerializedName("profiles") public SocialMediaProfileData[] profiles;
    }

    private static class LinkResult {
        @SerializedName("errorCode") public int errorCode;
        @SerializedName("errorMsg") public String errorMsg;
        @SerializedName("profile") public SocialMediaProfileData profile;
    }

    /**
     * platform holds the SDK's value on success and the requested platform on failure, so Unity
     * gets a platform number either way.
     */
    private static class UnlinkResult {
        @SerializedName("errorCode") public int errorCode;
        @SerializedName("errorMsg") public String errorMsg;
        @SerializedName("platform") public int platform;
    }

    /**
     * success is false on every failure path, including the local not-found case and a thrown
     * exception.
     */
    private static class OpenProfileResult {
        @SerializedName("errorCode") public int errorCode;
        @SerializedName("errorMsg") public String errorMsg;
        @SerializedName("success") public boolean success;
    }

    public void setCallback(ICallback callback) {
        this.callback = callback;
    }

    /**
     * refresh is passed straight to SnsFacade.getProfileInfo.
     */
    public void getProfileInfo(boolean refresh) {
        SdkUnity.Log("@SocialMediaProfile.getProfileInfo: refresh=" + refresh);

        SnsFacade.getProfileInfo(SdkUnity.getGameActivity(), refresh, new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> jsonResult) {
                ProfileInfoResult response = new ProfileInfoResult();

                if (jsonResult.isSuccess()) {
                    // The value is cast to ProfileListing, so a value of any other type throws
                    // ClassCastException inside this callback.
                    ProfileListing profileListing = (ProfileListing) jsonResult.getValue();
                    response.errorCode = PaymentResultType.SUCCESS.getCode();
                    response.errorMsg = null;

                    List<Integer> platforms = profileListing.getAvailablePlatforms();
                    // Each Integer is unboxed into the int array, e.g. a list [3, 5] gives {3, 5};
                    // a null element would throw NullPointerException here.
                    response.availablePlatformsToLink = new int[platforms.size()];
                    for (int i = 0; i < platforms.size(); i++) {
                        response.availablePlatformsToLink[i] = platforms.get(i);
                    }

                    List<ProfileEntry> entries = profileListing.getProfiles();
                    response.profiles = new SocialMediaProfileData[entries.size()];
                    // The map is cleared only on success, so a failed refresh keeps the earlier
                    // entries available to openProfile.
                    profilesByPlatform.clear();

                    for (int i = 0; i < entries.size(); i++) {
                        ProfileEntry entry = entries.get(i);
                        SocialMediaProfileData profileData = new SocialMediaProfileData();
                        profileData.name = entry.getName();
                        profileData.platformUID = entry.getPlatformUid();
                        profileData.platform = entry.getPlatform();
                        profileData.icon = entry.getIcon();
                        profileData.webUrl = entry.getWebUrl();
                        profileData.deeplink = entry.getDeeplink();
                        profileData.updateTime = entry.getUpdateTime();
                        profileData.isTokenValid = entry.isTokenValid();

                        response.profiles[i] = profileData;
                        // If two entries share a platform, both appear in profiles but the map
                        // keeps only the later one.
                        profilesByPlatform.put(entry.getPlatform(), entry);
                    }
                } else {
                    // The failure code comes from the result type, and the message comes from the
                    // exception when there is one, otherwise "Unknown error".
                    response.errorCode = jsonResult.getType().getCode();
                    response.errorMsg = jsonResult.getException() != null
                        ? jsonResult.getException().getMessage()
                        : "Unknown error";
                }

                // The callback receives a string serialised here, while the fallback hands over
                // the object itself; both use the same Gson instance inside UnityMessage.
                if (callback != null) {
                    String json = UnityMessage.getInstance().toJson(response);
                    SdkUnity.Log("@SocialMediaProfile.onGetProfileInfo: " + json);
                    callback.onGetProfileInfo(json);
                } else {
                    SdkUnity.Log("@SocialMediaProfile.onGetProfileInfo: using UnityMessage fallback");
                    UnityMessage.getInstance().sendToUnity("OnGetProfileInfo", response);
                }
            }
        });
    }

    public void link(int platform) {
        SdkUnity.Log("@SocialMediaProfile.link: platform=" + platform);

        SnsFacade.link(SdkUnity.getGameActivity(), platform, new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> jsonResult) {
                LinkResult response = new LinkResult();

                if (jsonResult.isSuccess()) {
                    // The fields are copied as in getProfileInfo, but the new entry is not put
                    // into profilesByPlatform, so opening a newly linked profile still needs
                    // another getProfileInfo.
                    ProfileEntry entry = (ProfileEntry) jsonResult.getValue();
                    response.errorCode = PaymentResultType.SUCCESS.getCode();
                    response.errorMsg = null;

                    SocialMediaProfileData profileData = new SocialMediaProfileData();
                    profileData.name = entry.getName();
                    profileData.platformUID = entry.getPlatformUid();
                    profileData.platform = entry.getPlatform();
                    profileData.icon = entry.getIcon();
                    profileData.webUrl = entry.getWebUrl();
                    profileData.deeplink = entry.getDeeplink();
                    profileData.updateTime = entry.getUpdateTime();
                    profileData.isTokenValid = entry.isTokenValid();

                    response.profile = profileData;
                } else {
                    response.errorCode = jsonResult.getType().getCode();
                    response.errorMsg = jsonResult.getException() != null
                        ? jsonResult.getException().getMessage()
                        : "Unknown error";
                    response.profile = null;
                }

                if (callback != null) {
                    String json = UnityMessage.getInstance().toJson(response);
                    SdkUnity.Log("@SocialMediaProfile.onLink: " + json);
                    callback.onLink(json);
                } else {
                    SdkUnity.Log("@SocialMediaProfile.onLink: using UnityMessage fallback");
                    UnityMessage.getInstance().sendToUnity("OnLink", response);
                }
            }
        });
    }

    public void unlink(int platform) {
        SdkUnity.Log("@SocialMediaProfile.unlink: platform=" + platform);

        SnsFacade.unlink(SdkUnity.getGameActivity(), platform, new SdkFacade.PluginCallback<JsonResult<?>>() {
            @Override
            public void onPluginResult(JsonResult<?> jsonResult) {
                UnlinkResult response = new UnlinkResult();

                if (jsonResult.isSuccess()) {
                    response.errorCode = PaymentResultType.SUCCESS.getCode();
                    response.errorMsg = null;
                    // Casting the Object to int unboxes an Integer; a value of another type throws
                    // ClassCastException.
                    response.platform = (int) jsonResult.getValue();
                } else {
                    response.errorCode = jsonResult.getType().getCode();
                    response.errorMsg = jsonResult.getException() != null
                        ? jsonResult.getException().getMessage()
                        : "Unknown error";
                    response.platform = platform;
                }

                if (callback != null) {
                    String json = UnityMessage.getInstance().toJson(response);
                    SdkUnity.Log("@SocialMediaProfile.onUnlink: " + json);
                    callback.onUnlink(json);
                } else {
                    SdkUnity.Log("@SocialMediaProfile.onUnlink: using UnityMessage fallback");
                    UnityMessage.getInstance().sendToUnity("OnUnlink", response);
                }
            }
        });
    }

    public void openProfile(int platform) {
        SdkUnity.Log("@SocialMediaProfile.openProfile: platform=" + platform);

        // Only the cached entry is used here and the SDK is not asked, which is why the profile
        // must have come from an earlier getProfileInfo.
        ProfileEntry entry = profilesByPlatform.get(platform);
        if (entry == null) {
            String errorMsg = "@SocialMediaProfile.openProfile: Profile not found for platform "
                + platform + ". Call getProfileInfo first.";
            SdkUnity.LogError(errorMsg);

            OpenProfileResult errorResult = new OpenProfileResult();
            // A missing profile is answered at once with code 2999, without calling SnsFacade.
            errorResult.errorCode = 2999;
            errorResult.errorMsg = "Profile not found for platform " + platform + ". Call getProfileInfo first.";
            errorResult.success = false;

            if (callback != null) {
                String json = UnityMessage.getInstance().toJson(errorResult);
                callback.onOpenProfile(json);
            } else {
                UnityMessage.getInstance().sendToUnity("OnOpenProfile", errorResult);
            }
            return;
        }

        // Only exceptions thrown synchronously by SnsFacade.openProfile reach the catch below; a
        // failure reported later through the callback takes the isSuccess-false branch.
        try {
            SnsFacade.openProfile(SdkUnity.getGameActivity(), entry, new SdkFacade.PluginCallback<JsonResult<?>>() {
                @Override
                public void onPluginResult(JsonResult<?> jsonResult) {
                    OpenProfileResult response = new OpenProfileResult();

                    if (jsonResult.isSuccess()) {
                        response.errorCode = PaymentResultType.SUCCESS.getCode();
                        response.errorMsg = null;
                        // The value is unboxed as a Boolean; a different type throws
                        // ClassCastException inside the callback.
                        response.success = (boolean) jsonResult.getValue();
                    } else {
                        response.errorCode = jsonResult.getType().getCode();
                        response.errorMsg = jsonResult.getException() != null
                            ? jsonResult.getException().getMessage()
                            : "Unknown error";
                        response.success = false;
                    }

                    if (callback != null) {
                        String json = UnityMessage.getInstance().toJson(response);
                        SdkUnity.Log("@SocialMediaProfile.onOpenProfile: " + json);
                        callback.onOpenProfile(json);
                    } else {
                        SdkUnity.Log("@SocialMediaProfile.onOpenProfile: using UnityMessage fallback");
                        UnityMessage.getInstance().sendToUnity("OnOpenProfile", response);
                    }
                }
            });
        } catch (Exception e) {
            SdkUnity.LogError("@SocialMediaProfile.openProfile: Failed to open profile - " + e.getMessage());

            OpenProfileResult errorResult = new OpenProfileResult();
            // A thrown exception uses the ERROR result type's code, unlike the fixed code used for
            // a missing profile.
            errorResult.errorCode = PaymentResultType.ERROR.getCode();
            errorResult.errorMsg = "Failed to open profile: " + e.getMessage();
            errorResult.success = false;

            if (callback != null) {
                String json = UnityMessage.getInstance().toJson(errorResult);
                callback.onOpenProfile(json);
            } else {
                UnityMessage.getInstance().sendToUnity("OnOpenProfile", errorResult);
            }
        }
    }
}
