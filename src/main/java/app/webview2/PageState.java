/*
 * Holds a web page's display state: a game object name, visibility and redirect flags, load
 * progress, url, capture and calendar permission flags, and a float rectangle. writeToParcel and
 * the Parcel constructor form a fixed-order pair that stores each boolean as one byte; CREATOR is
 * a PageStateCreator.
 */
package app.webview2;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview3.UnityWebChromeClient;
import app.webview3.PageStateCreator;

import java.util.LinkedList;

/**
 * Only part of the state is parceled. chromeClient and history are skipped, so after unparceling chromeClient is
 * null and history is a new empty list.
 */
public final class PageState implements Parcelable {
  public UnityWebChromeClient chromeClient;
  public String gameObjectName;
  public boolean visible = false;
  public boolean deferredDisplay = false;
  public boolean revealPending = false;
  public boolean hidden = false;
  public boolean redirected = false;
  public double progress = 0.0D;
  /**
   * Because the field is final, the list can only be changed in place, never replaced.
   */
  public final LinkedList history = new LinkedList();
  public String url;
  public boolean extraLog;
  /**
   * Capture flags start allowed and calendar flags start denied; extraLog has no initializer, so
   * it starts false.
   */
  public boolean allowAudioCapture = true;
  public boolean allowVideoCapture = true;
  public boolean allowReadSystemCalendar = false;
  public boolean allowWriteSystemCalendar = false;
  /**
   * Position and size have no initializer, so each starts at 0.0f until assigned.
   */
  public float offsetX;
  public float offsetY;
  public float width;
  public float height;

  public PageState() {
  }

  public int describeContents() {
    return 0;
  }

  /**
   * Layout is one string, five flag bytes, a double, a string, five flag bytes, then four floats;
   * for example, visible=true and hidden=false write bytes 1 and 0.
   */
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.gameObjectName);
    dest.writeByte((byte) (this.visible ? 1 : 0));
    dest.writeByte((byte) (this.deferredDisplay ? 1 : 0));
    dest.writeByte((byte) (this.revealPending ? 1 : 0));
    dest.writeByte((byte) (this.hidden ? 1 : 0));
    dest.writeByte((byte) (this.redirected ? 1 : 0));
    dest.writeDouble(this.progress);
    dest.writeString(this.url);
    dest.writeByte((byte) (this.extraLog ? 1 : 0));
    dest.writeByte((byte) (this.allowAudioCapture ? 1 : 0));
    dest.writeByte((byte) (this.allowVideoCapture ? 1 : 0));
    dest.writeByte((byte) (this.allowReadSystemCalendar ? 1 : 0));
    dest.writeByte((byte) (this.allowWriteSystemCalendar ? 1 : 0));
    dest.writeFloat(this.offsetX);
    dest.writeFloat(this.offsetY);
    dest.writeFloat(this.width);
    dest.writeFloat(this.height);
  }

  public static final Creator<PageState> CREATOR = new PageStateCreator();

  /**
   * Initializers such as allowAudioCapture = true run first and are then overwritten from the parcel.
   */
  public PageState(Parcel in) {
    this.gameObjectName = in.readString();
    // Any nonzero byte reads as true, so byte 1 gives true and 0 gives false, matching
    // writeToParcel.
    this.visible = in.readByte() != 0;
    this.deferredDisplay = in.readByte() != 0;
    this.revealPending = in.readByte() != 0;
    this.hidden = in.readByte() != 0;
    this.redirected = in.readByte() != 0;
    this.progress = in.readDouble();
    this.url = in.readString();
    this.extraLog = in.readByte() != 0;
    this.allowAudioCapture = in.readByte() != 0;
    this.allowVideoCapture = in.readByte() != 0;
    this.allowReadSystemCalendar = in.readByte() != 0;
    this.allowWriteSystemCalendar = in.readByte() != 0;
    this.offsetX = in.readFloat();
    this.offsetY = in.readFloat();
    this.width = in.readFloat();
    this.height = in.readFloat();
  }
}
