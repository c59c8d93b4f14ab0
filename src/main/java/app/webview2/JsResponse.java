/*
 * Carries four strings, id, callback, error and value, with @SerializedName giving Gson the same
 * JSON keys; CREATOR is a JsResponseCreator.
 */
package app.webview2;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview3.JsResponseCreator;

import com.google.gson.annotations.SerializedName;

public final class JsResponse implements Parcelable {
    @SerializedName("id")
    public String id;
    @SerializedName("callback")
    public String callback;
    @SerializedName("error")
    public String error;
    @SerializedName("value")
    public String value;

    public JsResponse() {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(this.id);
        dest.writeString(this.callback);
        dest.writeString(this.error);
        dest.writeString(this.value);
    }

    public static final Creator<JsResponse> CREATOR = new JsResponseCreator();

    /**
     * Reads in writeToParcel's order; since every field is a string, a reordering would not fail
     * but would swap values, such as error landing in callback.
     */
    public JsResponse(Parcel in) {
        this.id = in.readString();
        this.callback = in.readString();
        this.error = in.readString();
        this.value = in.readString();
    }
}
