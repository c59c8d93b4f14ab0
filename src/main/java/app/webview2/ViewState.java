package app.webview2;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview3.ViewStateCreator;

/**
 * Parcelable view snapshot. writeToParcel and the Parcel constructor must list fields in identical
 * order and types, since any mismatch shifts every later read.
 */
public final class ViewState implements Parcelable {
  public String label;
  public int kind;
  public float x;
  public float y;
  public float width;
  public float height;
  public boolean visible = false;
  public boolean enabled = true;
  public boolean selected = false;
  public boolean focused = false;
  public boolean clickable = true;
  public boolean scrollable = true;
  public boolean dismissable = true;
  public boolean movable = true;
  public boolean modal = false;
  public boolean transparent = false;
  public String title;
  public String message;

  /**
   * Only kind is set here; label, title and message stay null until assigned.
   */
  public ViewState(final int kind) {
    this.kind = kind;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(kind);
    dest.writeString(label);
    dest.writeFloat(x);
    dest.writeFloat(y);
    dest.writeFloat(width);
    dest.writeFloat(height);
    // Each boolean travels as one byte, and the reader treats any nonzero byte as true.
    dest.writeByte((byte) (visible ? 1 : 0));
    dest.writeByte((byte) (enabled ? 1 : 0));
    dest.writeByte((byte) (selected ? 1 : 0));
    dest.writeByte((byte) (focused ? 1 : 0));
    dest.writeByte((byte) (clickable ? 1 : 0));
    dest.writeByte((byte) (scrollable ? 1 : 0));
    dest.writeByte((byte) (dismissable ? 1 : 0));
    dest.writeByte((byte) (movable ? 1 : 0));
    dest.writeByte((byte) (modal ? 1 : 0));
    dest.writeByte((byte) (transparent ? 1 : 0));
    dest.writeString(title);
    dest.writeString(message);
  }

  public static final Creator<ViewState> CREATOR = new ViewStateCreator();

  /**
   * Field initializers run first, so every default above is overwritten by the parcel value.
   */
  public ViewState(final Parcel in) {
    this.kind = in.readInt();
    this.label = in.readString();
    this.x = in.readFloat();
    this.y = in.readFloat();
    this.width = in.readFloat();
    this.height = in.readFloat();
    this.visible = in.readByte() != 0;
    this.enabled = in.readByte() != 0;
    this.selected = in.readByte() != 0;
    this.focused = in.readByte() != 0;
    this.clickable = in.readByte() != 0;
    this.scrollable = in.readByte() != 0;
    this.dismissable = in.readByte() != 0;
    this.movable = in.readByte() != 0;
    this.modal = in.readByte() != 0;
    this.transparent = in.readByte() != 0;
    this.title = in.readString();
    this.message = in.readString();
  }
}
