/*
 * Lets Android rebuild JsResponse objects from a parcel, and createFromParcel hands the parcel to
 * JsResponse's own constructor.
 */
package app.webview3;

import app.webview2.JsResponse;

  /**
   * Parcelable creator for JsResponse. Each instance is rebuilt by the JsResponse parcel
   * constructor.
   */
  public final class JsResponseCreator implements android.os.Parcelable.Creator<JsResponse>
  {
    // implement Parcelable.Creator
    @Override
    public final JsResponse createFromParcel(android.os.Parcel parcel)
    {
      return new JsResponse(parcel);
    }

    // implement Parcelable.Creator
    @Override
    public final JsResponse[] newArray(int size)
    {
      // Only sizes the array; every slot stays null until the parcel reader fills it.
      return new JsResponse[size];
    }
  }
