/*
 * Holds the setup of one web view identified by webViewId: its url, a float rectangle, ten boolean
 * feature and permission flags, and two name strings. writeToParcel and the Parcel constructor
 * share one fixed field order and store each boolean as one byte; CREATOR is a ViewStateCreator.
 */
package app.webview2;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview3.ViewStateCreator;

public final class ViewState implements Parcelable {
  public String url;
  public int webViewId;
  /**
   * Rectangle fields have no initializer, so each is 0.0f until set.
   */
  public float x;
  public float y;
  public float width;
  public float height;
  /**
   * Scaling, deferredDisplay, extraLog and both calendar flags start false; useCookie,
   * autoPlayMedia, hardwareAcceleration and both capture flags start true.
   */
  public boolean scaling = false;
  public boolean useCookie = true;
  public boolean deferredDisplay = false;
  public boolean extraLog = false;
  public boolean autoPlayMedia = true;
  public boolean hardwareAcceleration = true;
  public boolean allowAudioCapture = true;
  public boolean allowVideoCapture = true;
  public boolean allowReadSystemCalendar = false;
  public boolean allowWriteSystemCalendar = false;
  public String gameObjectName;
  public String nameInJavaScript;

  /**
   * Only webViewId is set here; url, gameObjectName and nameInJavaScript stay null until assigned.
   */
  public ViewState(final int webViewId) {
    this.webViewId = webViewId;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(webViewId);
    dest.writeString(url);
    dest.writeFloat(x);
    dest.writeFloat(y);
    dest.writeFloat(width);
    dest.writeFloat(height);
    dest.writeByte((byte) (scaling ? 1 : 0));
    dest.writeByte((byte) (useCookie ? 1 : 0));
    dest.writeByte((byte) (deferredDisplay ? 1 : 0));
    dest.writeByte((byte) (extraLog ? 1 : 0));
    dest.writeByte((byte) (autoPlayMedia ? 1 : 0));
    dest.writeByte((byte) (hardwareAcceleration ? 1 : 0));
    dest.writeByte((byte) (allowAudioCapture ? 1 : 0));
    dest.writeByte((byte) (allowVideoCapture ? 1 : 0));
    dest.writeByte((byte) (allowReadSystemCalendar ? 1 : 0));
    dest.writeByte((byte) (allowWriteSystemCalendar ? 1 : 0));
    dest.writeString(gameObjectName);
    dest.writeString(nameInJavaScript);
  }

  public static final Creator<ViewState> CREATOR = new ViewStateCreator();

  /**
   * Reads every parceled field, so the initializer defaults are overwritten; for example, a
   * parceled useCookie byte of 0 turns the default true into false.
   */
  public ViewState(final Parcel in) {
    this.webViewId = in.readInt();
    this.url = in.readString();
    this.x = in.readFloat();
    this.y = in.readFloat();
    this.width = in.readFloat();
    this.height = in.readFloat();
    this.scaling = in.readByte() != 0;
    this.useCookie = in.readByte() != 0;
    this.deferredDisplay = in.readByte() != 0;
    this.extraLog = in.readByte() != 0;
    this.autoPlayMedia = in.readByte() != 0;
    this.hardwareAcceleration = in.readByte() != 0;
    this.allowAudioCapture = in.readByte() != 0;
    this.allowVideoCapture = in.readByte() != 0;
    this.allowReadSystemCalendar = in.readByte() != 0;
    this.allowWriteSystemCalendar = in.readByte() != 0;
    this.gameObjectName = in.readString();
    this.nameInJavaScript = in.readString();
  }
}
