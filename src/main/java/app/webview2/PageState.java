package app.webview2;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview3.UnityWebChromeClient;
import app.webview3.WebViewStatusCreator;

import java.util.LinkedList;

/**
 * Only part of the state is parceled. style and history are skipped, so after unparceling style is
 * null and history is a new empty list.
 */
public final class PageState implements Parcelable {
  public UnityWebChromeClient style;
  public String url;
  public boolean visible = false;
  public boolean enabled = false;
  public boolean dirty = false;
  public boolean modal = false;
  public boolean pinned = false;
  public double progress = 0.0D;
  /**
   * Raw untyped list that is final, so it can be cleared or filled but never replaced.
   */
  public final LinkedList history = new LinkedList();
  public String html;
  public boolean active;
  public boolean interactive = true;
  public boolean resizable = true;
  public boolean focusable = false;
  public boolean closable = false;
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
   * Field order here must match the Parcel constructor exactly. Booleans take one byte each,
   * progress a double, and the geometry four floats.
   */
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.url);
    dest.writeByte((byte) (this.visible ? 1 : 0));
    dest.writeByte((byte) (this.enabled ? 1 : 0));
    dest.writeByte((byte) (this.dirty ? 1 : 0));
    dest.writeByte((byte) (this.modal ? 1 : 0));
    dest.writeByte((byte) (this.pinned ? 1 : 0));
    dest.writeDouble(this.progress);
    dest.writeString(this.html);
    dest.writeByte((byte) (this.active ? 1 : 0));
    dest.writeByte((byte) (this.interactive ? 1 : 0));
    dest.writeByte((byte) (this.resizable ? 1 : 0));
    dest.writeByte((byte) (this.focusable ? 1 : 0));
    dest.writeByte((byte) (this.closable ? 1 : 0));
    dest.writeFloat(this.offsetX);
    dest.writeFloat(this.offsetY);
    dest.writeFloat(this.width);
    dest.writeFloat(this.height);
  }

  public static final Creator<PageState> CREATOR = new WebViewStatusCreator();

  /**
   * Initializers such as interactive = true run first and are then overwritten from the parcel.
   */
  public PageState(Parcel in) {
    this.url = in.readString();
    this.visible = in.readByte() != 0;
    this.enabled = in.readByte() != 0;
    this.dirty = in.readByte() != 0;
    this.modal = in.readByte() != 0;
    this.pinned = in.readByte() != 0;
    this.progress = in.readDouble();
    this.html = in.readString();
    this.active = in.readByte() != 0;
    this.interactive = in.readByte() != 0;
    this.resizable = in.readByte() != 0;
    this.focusable = in.readByte() != 0;
    this.closable = in.readByte() != 0;
    this.offsetX = in.readFloat();
    this.offsetY = in.readFloat();
    this.width = in.readFloat();
    this.height = in.readFloat();
  }
}
