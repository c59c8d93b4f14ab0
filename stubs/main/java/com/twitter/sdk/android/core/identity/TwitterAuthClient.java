// Stand-in for the Twitter Kit sign-in SDK (not served by the registry): only the members the program calls.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Signs in through the Twitter app: authorize starts its authorize screen for result; the answer carries the
 * user's token and secret as the extras "token" and "secret", and anything else is a cancel.
 */
public class TwitterAuthClient {
    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.AUTHORIZE";
    private static final int REQUEST_CODE = 140;
    private Callback<TwitterSession> callback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        // Only the app's authorize screen is tried here, while Twitter Kit falls back to its own
        // web sign-in when the Twitter app is missing.
        activity.startActivityForResult(new Intent(ACTION_AUTHORIZE), REQUEST_CODE);
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) return;
        String token = data == null ? null : data.getStringExtra("token");
        String secret = data == null ? null : data.getStringExtra("secret");
        if (resultCode == Activity.RESULT_OK && token != null && secret != null) {
            TwitterSession session = new TwitterSession(new TwitterAuthToken(token, secret));
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            callback.success(new Result<>(session));
        } else {
            callback.failure(new TwitterException("Authorize canceled."));
        }
    }
}
