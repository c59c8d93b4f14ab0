/*
 * Turns a VK login into an activity result. onCreate starts the helper's login. Its callback
 * either ends at once with the VK error, or exchanges the VK token in the background and then ends
 * on the UI thread with whatever AuthResult the exchange returns. The app id and extras come from
 * the launching intent.
 */
package com.zalsabex.sdk;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.vk.id.AccessToken;
import com.zalsabex.sdk.networking.service.LoginService;
import com.zalsabex.sdk.vk.VkLoginHelper;

import java.util.Map;

import bolts.Task;

/**
 * Signs the user in to VK ID through VkLoginHelper, which needs an AppCompatActivity, and exchanges the VK token for
 * the SDK's token, with the login's "extras"; the activity ends RESULT_OK with the AuthResult under "vk_auth_result".
 */
public class VkAuthActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VkLoginHelper helper = new VkLoginHelper(this);
        helper.setCallback(result -> {
            if (!result.isSuccess()) {
                // A failed VK result keeps its own type code and message.
                finishWith(LoginAttempt.AuthResult.createErrorWithMessage(result.getType().getCode(), result.getMessage()));
                return;
            }
            String token = ((AccessToken) result.getValue()).getToken();
            @SuppressWarnings("unchecked")
            Map<String, String> extras = (Map<String, String>) getIntent().getSerializableExtra("extras");
            // The exchange is network work, so it runs off the UI thread, and finishWith runs back
            // on it. If the exchange throws, getResult() holds no AuthResult, and null is put in
            // the reply.
            Task.callInBackground(() -> LoginService.exchangeToken(Session.PlatformType.VK, SdkConfig.getVkExchangeUrl(), token,
                            getIntent().getStringExtra("app_id"), extras))
                    .continueWith(task -> finishWith(task.getResult()), Task.UI_THREAD_EXECUTOR);
        });
        helper.login();
    }

    /**
     * Returns Void so it can serve as the continueWith continuation. The result code is always
     * RESULT_OK; success or failure is carried inside the AuthResult.
     */
    private Void finishWith(LoginAttempt.AuthResult result) {
        setResult(RESULT_OK, new Intent().putExtra("vk_auth_result", result));
        finish();
        return null;
    }
}
