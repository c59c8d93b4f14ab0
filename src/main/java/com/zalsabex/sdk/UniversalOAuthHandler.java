/*
 * Starts an authorization-code login for the SDK's own platform. tryAuthorize builds the authorize
 * URL from the configured universal OAuth address and the request's app id, adds the request's
 * extras, and opens EmailAuthActivity for a result under the request's code.
 */
package com.zalsabex.sdk;

import android.content.Intent;
import android.net.Uri;

import com.zalsabex.sdk.helper.SdkLogger;

/**
 * Handler for the SDK's own platform: its /universal/oauth authorize page in {@link EmailAuthActivity}, whose code
 * LoginService exchanges; the result comes back as an e-mail login's does.
 */
class UniversalOAuthHandler extends EmailAuthHandler {
    UniversalOAuthHandler(LoginAttempt host) {
        super(host);
    }

    @Override
    boolean tryAuthorize(LoginAttempt.AuthRequest request) {
        SdkLogger.debug("start universal oauth");
        // The same platform number goes into both the URL and the intent extra, so the page and
        // the activity agree on it.
        int platform = Session.PlatformType.GARENA.getValue();
        Uri.Builder url = Uri.parse(SdkConfig.getUniversalOauthUrl()).buildUpon()
                .appendQueryParameter("client_id", request.getAppId())
                .appendQueryParameter("platform", String.valueOf(platform))
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", EmailAuthActivity.REDIRECT_URI);
        // Extras are appended after the fixed parameters; an extra with a fixed parameter's key
        // adds a second value rather than replacing it.
        for (java.util.Map.Entry<String, String> extra : request.getExtras().entrySet()) {
            url.appendQueryParameter(extra.getKey(), extra.getValue());
        }
        Intent intent = new Intent(host.getCaller().getContext(), EmailAuthActivity.class).setData(url.build())
                .putExtra("app_id", request.getAppId()).putExtra("platform", platform);
        host.getCaller().startActivityForResult(intent, request.getRequestCode());
        // True means the login was started here; its outcome arrives later as an activity result.
        return true;
    }
}
