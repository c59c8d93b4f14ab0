/*
 * Lets Android rebuild PageState objects from a parcel, and createFromParcel hands the parcel to
 * PageState's own constructor.
 */
package app.webview3;

import app.webview2.PageState;

  /**
   * Parcelable creator for PageState. Each instance is rebuilt by the PageState parcel
   * constructor.
   */
  public final class PageStateCreator implements android.os.Parcelable.Creator<PageState>
  {
    // implement Parcelable.Creator
    @Override
    public final PageState createFromParcel(android.os.Parcel parcel)
    {
      return new PageState(parcel);
    }

    // implement Parcelable.Creator
    @Override
    public final PageState[] newArray(int size)
    {
      // Only sizes the array; every slot stays null until the parcel reader fills it.
      return new PageState[size];
    }
  }
