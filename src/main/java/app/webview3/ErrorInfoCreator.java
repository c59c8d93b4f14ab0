/*
 * A Parcelable creator that rebuilds WebViewError objects from a Parcel and allocates typed arrays
 * of them.
 */
package app.webview3;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview2.WebViewError;

public final class ErrorInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return new WebViewError(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new WebViewError[size];
    }
}
