/*
 * Carries webViewId, code, callback and id, with @SerializedName giving Gson the same JSON keys,
 * and parcels them as one int then three strings; CREATOR is a JsRequestCreator.
 */
package app.webview2;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview3.JsRequestCreator;

import com.google.gson.annotations.SerializedName;

public final class JsRequest implements Parcelable {
  @SerializedName("webViewId")
  public int webViewId;
  @SerializedName("code")
  public String code;
  @SerializedName("callback")
  public String callback;
  @SerializedName("id")
  public String id;

  public JsRequest() {
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.webViewId);
    dest.writeString(this.code);
    dest.writeString(this.callback);
    dest.writeString(this.id);
  }

  public static final Creator<JsRequest> CREATOR = new JsRequestCreator();

  /**
   * Must read in writeToParcel's order; reordering the three strings would swap their values
   * silently.
   */
  public JsRequest(Parcel in) {
    this.webViewId = in.readInt();
    this.code = in.readString();
    this.callback = in.readString();
    this.id = in.readString();
  }
}
