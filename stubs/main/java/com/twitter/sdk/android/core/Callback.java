// Stand-in for the Twitter Kit sign-in SDK (not served by the registry): only the members the program calls.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
