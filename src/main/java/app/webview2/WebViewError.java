package app.webview2;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview3.ErrorInfoCreator;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Represents information about a web client error.
 */
public final class WebViewError implements Parcelable {
  /**
   * The WebView ID associated with this error.
   */
  @SerializedName("webViewId")
  public int webViewId;

  /**
   * The error code associated with this error.
   */
  @SerializedName("errorCode")
  public int errorCode;

  /**
   * The error message associated with this error.
   */
  @SerializedName("errorMessage")
  public String errorMessage;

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
   * Creates a new WebViewError instance.
   *
   * @param webViewId    The WebView ID associated with this error
   * @param errorCode    The error code associated with this error
   * @param errorMessage The error message associated with this error
   * @param failingUrl   The URL that failed to load
   * @param isMainFrame  Whether the error occurred in the main frame
   */
  public WebViewError(final int webViewId, final int errorCode, final String errorMessage, final String failingUrl, final boolean isMainFrame) {
    this.webViewId = webViewId;
    this.errorCode = errorCode;
    // Null inputs become empty strings only in this constructor. The fields are public, and the
    // Parcel constructor can still restore null.
    this.errorMessage = errorMessage == null ? "" : errorMessage;
    this.failingUrl = failingUrl == null ? "" : failingUrl;
    this.isMainFrame = isMainFrame;
    // Epoch milliseconds at creation. Parceling carries this value unchanged; it is not restamped.
    this.timestamp = System.currentTimeMillis();
  }

  /**
   * Returns a string representation of this error.
   *
   * @return A string describing this error
   */
  public String toString() {
    // Formatting uses the default locale, so %d values may print with locale-specific digits.
    return String
      .format(Locale.getDefault(), "WebViewClientError{webViewId=%d, errorCode=%d, errorMessage='%s', failingUrl='%s', isMainFrame=%s, timestamp=%d}", this.webViewId, this.errorCode, this.errorMessage, this.failingUrl, this.isMainFrame, this.timestamp);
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
    // Write order is webViewId, errorCode, errorMessage, failingUrl, isMainFrame, timestamp, and
    // the Parcel constructor reads in exactly this order.
    dest.writeInt(this.webViewId);
    dest.writeInt(this.errorCode);
    dest.writeString(this.errorMessage);
    dest.writeString(this.failingUrl);
    // isMainFrame is written as one byte, 1 or 0, and any nonzero byte reads back as true.
    dest.writeByte((byte) (this.isMainFrame ? 1 : 0));
    dest.writeLong(this.timestamp);
  }

  /**
   * Creator for the Parcelable implementation.
   */
  public static final Creator<WebViewError> CREATOR = new ErrorInfoCreator();

  /**
   * Creates a WebViewError from a Parcel.
   *
   * @param in Parcel containing the WebViewError data
   */
  public WebViewError(Parcel in) {
    // No null-to-empty mapping happens here, so a string written as null reads back as null.
    this.webViewId = in.readInt();
    this.errorCode = in.readInt();
    this.errorMessage = in.readString();
    this.failingUrl = in.readString();
    this.isMainFrame = in.readByte() != 0;
    this.timestamp = in.readLong();
  }
}
