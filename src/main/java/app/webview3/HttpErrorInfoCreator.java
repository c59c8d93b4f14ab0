/*
 * A Parcelable creator that rebuilds WebViewHttpError objects from a Parcel and allocates typed
 * arrays of them.
 */
package app.webview3;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview2.WebViewHttpError;

public final class HttpErrorInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        return new WebViewHttpError(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new WebViewHttpError[size];
    }
}
