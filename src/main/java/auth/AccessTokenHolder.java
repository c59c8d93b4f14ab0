/*
 * Holds one login's token grant. It is filled either by fromJson from the server's data object or
 * by Gson through the serialized names, and it is Serializable so it can be stored whole. fromJson
 * sets both platform and source to the login's platform, and setPlatform and setSource can change
 * them later. isValid checks the token and expiry time against the device clock.
 */
package auth;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/** The SDK's access token for one login: the server's token grant, with the platform it was granted for. */
public class AccessTokenHolder implements java.io.Serializable {
    @SerializedName("open_id")
    private String openId;
    @SerializedName("uid")
    private String uid;
    @SerializedName("access_token")
    private String token;
    @SerializedName("refresh_token")
    private String refreshToken;
    /** Seconds since the epoch; 0 when the server gave none. */
    @SerializedName("expiry_time")
    private long expiryTime;
    @SerializedName("platform")
    private int platform;
    @SerializedName("main_active_platform")
    private int primaryPlatform;
    @SerializedName("source")
    private int source;
    /** 1 when the account may share through the SDK's own app. */
    @SerializedName("share_flag")
    private int shareFlag;

    /** Reads a token grant's data object; the platform is the one the login was made on. Throws without open_id or access_token. */
    public static AccessTokenHolder fromJson(int platform, JSONObject data) throws JSONException {
        AccessTokenHolder holder = new AccessTokenHolder();
        holder.openId = data.getString("open_id");
        // optString and optLong give an empty string or 0 when a key is missing. So uid and
        // refresh_token can come back empty, and a missing expiry reads as 0, which isValid treats
        // as never expiring.
        holder.uid = data.optString("uid");
        holder.token = data.getString("access_token");
        holder.refreshToken = data.optString("refresh_token");
        holder.expiryTime = data.optLong("expiry_time");
        // Falls back to the login's platform: logging in on platform 3 with no
        // main_active_platform gives a primaryPlatform of 3.
        holder.primaryPlatform = data.optInt("main_active_platform", platform);
        holder.platform = platform;
        // source starts out equal to the login's platform; setSource can replace it later.
        holder.source = platform;
        holder.shareFlag = data.optInt("share_flag");
        return holder;
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUid() {
        return uid;
    }

    public int getPrimaryPlatform() {
        return primaryPlatform;
    }

    public int getShareFlag() {
        return shareFlag;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    /** A token that is present and not past its expiry time. */
    public boolean isValid() {
        // Compares seconds with seconds. An expiryTime of 1000 is still valid at 999999 ms (999 s)
        // and invalid from 1000000 ms (1000 s) on. An empty or null token is never valid.
        return !TextUtils.isEmpty(token) && (expiryTime == 0 || expiryTime > System.currentTimeMillis() / 1000);
    }
}
