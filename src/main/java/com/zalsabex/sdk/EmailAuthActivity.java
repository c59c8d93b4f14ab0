/*
 * Runs a web login inside the app. createIntent builds the login page URL with the app id, the
 * redirect URI and an optional region, and onCreate loads that URL in a WebView with JavaScript
 * enabled. The WebViewClient looks at each navigation and stops the one that starts with
 * REDIRECT_URI. The code query parameter of that redirect goes to exchange, which calls
 * LoginService off the main thread and hands the outcome back to the caller as this activity's
 * result.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsabex.sdk.networking.service.LoginService;

import bolts.Task;
import emailauth.EmailAuthData;

/**
 * Shows a connect host's login page: the e-mail login page, or the authorize page of the platform under the "platform"
 * extra. When the page redirects back with a code, the code is exchanged for the SDK's token and the activity ends
 * RESULT_OK with the AuthResult under "email_auth_result".
 */
public class EmailAuthActivity extends Activity {
    static final String REDIRECT_URI = "zalsabex-sdk://email-auth";

    static Intent createIntent(Context context, LoginAttempt.AuthRequest request) {
        Uri.Builder url = Uri.parse(SdkConfig.getEmailLoginUrl()).buildUpon()
                .appendQueryParameter("app_id", request.getAppId())
                .appendQueryParameter("redirect_uri", REDIRECT_URI);
        // Precondition: the request's auth data is an EmailAuthData, which LoginAttempt ensures
        // for the e-mail platform. With the placeholder it builds there, region is null and no
        // region parameter is added.
        String region = ((EmailAuthData) request.getAuthData()).region;
        if (region != null) url.appendQueryParameter("region", region);
        // The app id also travels as an extra because exchange needs it after the redirect, and
        // the page URL is never read back for it.
        return new Intent(context, EmailAuthActivity.class).setData(url.build()).putExtra("app_id", request.getAppId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Any other URL returns false, so the WebView loads it itself. The redirect is
                // consumed and is never loaded.
                if (!url.toString().startsWith(REDIRECT_URI)) return false;
                exchange(url.getQueryParameter("code"));
                return true;
            }
        });
        setContentView(page);
        page.loadUrl(getIntent().getDataString());
    }

    private void exchange(String code) {
        String appId = getIntent().getStringExtra("app_id");
        // Without a platform extra, the code is exchanged as an e-mail login. createIntent never
        // sets this extra, so only callers that add it themselves exchange for another platform.
        int platform = getIntent().getIntExtra("platform", Session.PlatformType.EMAIL.getValue());
        Task.callInBackground(() -> LoginService.exchangeCode(platform, code, REDIRECT_URI, appId))
                .continueWith(task -> {
                    // RESULT_OK is set whatever the exchange returned, so the caller must read the
                    // AuthResult's errorCode to tell success from failure.
                    setResult(RESULT_OK, new Intent().putExtra("email_auth_result", task.getResult()));
                    finish();
                    return null;
                }, Task.UI_THREAD_EXECUTOR);
    }
}
