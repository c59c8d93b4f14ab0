// Stand-in for Google sign-in (a sign-in service: play-services-auth hands the sign-in to Google Play services). The
// sign-in screen is started for result, for the server client id the options name; its answer carries the account's
// "id" and the id "token" Google issued it for that client. An answer without an id is a cancel.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        // Every failure here, a null intent included, comes back as CommonStatusCodes.CANCELED,
        // whereas Google's sign-in reports a cancel as GoogleSignInStatusCodes.SIGN_IN_CANCELLED.
        if (TextUtils.isEmpty(id)) return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "sign-in cancelled")));
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra("token")));
    }
}
