/*
 * Lets Android rebuild JsRequest objects from a parcel, and createFromParcel hands the parcel to
 * JsRequest's own constructor.
 */
package app.webview3;

import app.webview2.JsRequest;

  /**
   * Parcelable creator for JsRequest. Each instance is rebuilt by the JsRequest parcel
   * constructor.
   */
  public final class JsRequestCreator implements android.os.Parcelable.Creator<JsRequest>
  {
    // implement Parcelable.Creator
    @Override
    public final JsRequest createFromParcel(android.os.Parcel parcel)
    {
      return new JsRequest(parcel);
    }

    // implement Parcelable.Creator
    @Override
    public final JsRequest[] newArray(int size)
    {
      // Only sizes the array; every slot stays null until the parcel reader fills it.
      return new JsRequest[size];
    }
  }
