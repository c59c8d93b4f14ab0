/*
 * Launches VkAuthActivity with the app id and extras, then turns the activity result back into an
 * AuthResult for the host attempt.
 */
package com.zalsabex.sdk;

import android.content.Intent;

import com.ixtefen.pay.android.PaymentResultType;

import java.util.HashMap;

/** Handler for the VK platform: starts {@link VkAuthActivity} and hands its AuthResult back. */
class VkAuthHandler extends BaseAuthHandler {
    VkAuthHandler(LoginAttempt host) {
        super(host);
    }

    @Override
    boolean tryAuthorize(LoginAttempt.AuthRequest request) {
        ActivityHost caller = host.getCaller();
        // The extras are copied into a HashMap so they can travel as a Serializable extra, which
        // VkAuthActivity reads back as a Map.
        caller.startActivityForResult(new Intent(caller.getContext(), VkAuthActivity.class).putExtra("app_id", request.getAppId())
                .putExtra("extras", new HashMap<>(request.getExtras())), request.getRequestCode());
        return true;
    }

    @Override
    boolean onActivityResult(int requestCode, int resultCode, Intent data, LoginAttempt.AuthRequest request) {
        // Returning false leaves results under other request codes to other handlers.
        if (requestCode != request.getRequestCode()) return false;
        // No data, as when the user backs out of the activity, counts as USER_CANCELLED; otherwise
        // the activity's AuthResult is passed on as is.
        host.onAuthComplete(data == null ? LoginAttempt.AuthResult.createError(PaymentResultType.USER_CANCELLED.getCode())
                : (LoginAttempt.AuthResult) data.getSerializableExtra("vk_auth_result"));
        return true;
    }
}
