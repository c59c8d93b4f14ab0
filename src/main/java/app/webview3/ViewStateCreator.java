/*
 * This is a raw Parcelable.Creator, so createFromParcel hands back a plain Object that callers
 * cast to ViewState.
 */
package app.webview3;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview2.ViewState;

/**
 * Parcelable creator that rebuilds ViewState from a parcel and sizes typed ViewState arrays.
 */
public final class ViewStateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        return new ViewState(parcel);
    }

    @Override
    public final Object[] newArray(final int size) {
        // The array is typed ViewState[], so casting the result to ViewState[] succeeds.
        return new ViewState[size];
    }
}
