/*
 * Lets a BundleHandler ask its host to start an intent sender for a result, pass on a
 * GoogleLoginRequest, or handle an intent.
 */
package app.callback;

import android.content.Intent;

import requests.GoogleLoginRequest;
import androidx.activity.result.IntentSenderRequest;

/** Callbacks passed to a {@link BundleHandler}. */
public interface ActivityCallback {
    void startIntentSenderForResult(IntentSenderRequest request);

    void googleLogin(GoogleLoginRequest request);

    void handleIntent(Intent intent);
}
