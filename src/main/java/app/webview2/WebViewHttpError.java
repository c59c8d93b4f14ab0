package app.webview2;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview3.HttpErrorInfoCreator;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Represents information about a web client HTTP error.
 */
public final class WebViewHttpError implements Parcelable {
  /**
   * The WebView ID associated with this HTTP error.
   */
  @SerializedName("webViewId")
  public int webViewId;

  /**
   * The HTTP status code associated with this error.
   */
  @SerializedName("statusCode")
  public int statusCode;

  /**
   * The reason phrase associated with this error.
   */
  @SerializedName("reasonPhrase")
  public String reasonPhrase;

  /**
   * The URL that failed to load.
   */
  @SerializedName("failingUrl")
  public String failingUrl;

  /**
   * Whether the error occurred in the main frame.
   */
  @SerializedName("isMainFrame")
  public boolean isMainFrame;

  /**
   * The timestamp when this error occurred.
   */
  @SerializedName("timestamp")
  public long timestamp;

  /**
   * Creates a new WebViewHttpError instance.
   *
   * @param webViewId    The WebView ID associated with this HTTP error
   * @param statusCode   The HTTP status code associated with this error
   * @param reasonPhrase The reason phrase associated with this error
   * @param failingUrl   The URL that failed to load
   * @param isMainFrame  Whether the error occurred in the main frame
   */
  public WebViewHttpError(final int webViewId, final int statusCode, final String reasonPhrase, final String failingUrl, final boolean isMainFrame) {
    this.webViewId = webViewId;
    this.statusCode = statusCode;
    // Null reasonPhrase or failingUrl become empty strings only in this constructor. The public
    // fields and the Parcel constructor can still hold null.
    this.reasonPhrase = reasonPhrase == null ? "" : reasonPhrase;
    this.failingUrl = failingUrl == null ? "" : failingUrl;
    this.isMainFrame = isMainFrame;
    // Epoch milliseconds at creation, which survive parceling unchanged rather than being
    // restamped.
    this.timestamp = System.currentTimeMillis();
  }

  /**
   * Returns a string representation of this HTTP error.
   *
   * @return A string describing this HTTP error
   */
  public String toString() {
    // Formatting uses the default locale, so %d fields may use locale-specific digits.
    return String
      .format(Locale.getDefault(), "WebViewClientHttpError{webViewId=%d, statusCode=%d, reasonPhrase='%s', failingUrl='%s', isMainFrame=%s, timestamp=%d}", this.webViewId, this.statusCode, this.reasonPhrase, this.failingUrl, this.isMainFrame, this.timestamp);
  }

  /**
   * Describes the contents of this object.
   * @return Always returns 0
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Writes this object to a Parcel.
   *
   * @param dest Parcel to write to
   * @param flags Additional flags for writing
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Order is webViewId, statusCode, reasonPhrase, failingUrl, isMainFrame, timestamp, and it
    // must match the Parcel constructor field for field.
    dest.writeInt(this.webViewId);
    dest.writeInt(this.statusCode);
    dest.writeString(this.reasonPhrase);
    dest.writeString(this.failingUrl);
    // The flag takes one byte: 1 for true, 0 for false.
    dest.writeByte((byte) (this.isMainFrame ? 1 : 0));
    dest.writeLong(this.timestamp);
  }

  /**
   * Creator for the Parcelable implementation.
   */
  public static final Creator<WebViewHttpError> CREATOR = new HttpErrorInfoCreator();

  /**
   * Creates a WebViewHttpError from a Parcel.
   *
   * @param in Parcel containing the WebViewHttpError data
   */
  public WebViewHttpError(Parcel in) {
    // Strings are restored exactly as written, including null.
    this.webViewId = in.readInt();
    this.statusCode = in.readInt();
    this.reasonPhrase = in.readString();
    this.failingUrl = in.readString();
    this.isMainFrame = in.readByte() != 0;
    this.timestamp = in.readLong();
  }
}
