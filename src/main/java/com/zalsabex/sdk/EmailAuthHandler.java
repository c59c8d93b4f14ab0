/*
 * Runs email sign-in for a request whose auth data is EmailAuthData, then turns the activity's
 * answer into an AuthResult for the LoginAttempt host. tryAuthorize starts EmailAuthActivity under
 * the request's request code. onActivityResult later matches that code, checks the pending request
 * id and maps the result code. deliverResult stores any token in the matching Session before
 * completing, or passes control to the next handler when there is no result.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Intent;

import com.zalsabex.sdk.helper.SdkLogger;
import com.ixtefen.pay.android.PaymentResultType;

import emailauth.EmailAuthData;

/**
 * Handler for the EMAIL authentication type. Responsible for launching
 * {@link EmailAuthActivity} and transforming its result back to the
 * common {@link LoginAttempt.AuthResult}.
 */
public class EmailAuthHandler extends BaseAuthHandler {
    protected EmailAuthHandler(LoginAttempt host) {
        super(host);
    }

    /**
     * A null result counts as no outcome, so the host moves on to its next handler instead of
     * completing.
     */
    private void deliverResult(LoginAttempt.AuthResult result) {
        if (result != null) {
            if (result.token != null) {
                Session current = Session.getCurrent();
                // The session is looked up by the pending request's request code, with the current
                // session also passed in; the token is stored only if a session is found.
                Session session = Session.findById(host.getPendingRequest().getRequestCode(), current);
                if (session != null) {
                    session.updateToken(result.token);
                }
            }

            SdkLogger.debug(result.toString());
            host.onAuthComplete(result);
        } else {
            host.tryNextHandler();
        }
    }

    @Override
    boolean onActivityResult(int requestCode, int resultCode, Intent data, LoginAttempt.AuthRequest request) {
        // Returning false leaves a result from another launch to other handlers.
        if (requestCode != request.getRequestCode()) {
            return false;
        }

        // The request code matches but the request id differs, so the result belongs to another
        // request; it is reported as REQUEST_ID_MISMATCH and still consumed.
        if (!host.getPendingRequest().getRequestId().equals(request.getRequestId())) {
            deliverResult(LoginAttempt.AuthResult.createError(PaymentResultType.REQUEST_ID_MISMATCH.getCode()));
            return true;
        }

        LoginAttempt.AuthResult result;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = LoginAttempt.AuthResult.createError(PaymentResultType.USER_CANCELLED.getCode());
        } else if (resultCode == Activity.RESULT_OK) {
            // If the "email_auth_result" extra is absent, getSerializableExtra yields null and
            // deliverResult falls through to the next handler.
            result = (LoginAttempt.AuthResult) data.getSerializableExtra("email_auth_result");
        } else {
            result = LoginAttempt.AuthResult.createError(PaymentResultType.UNKNOWN_ERROR.getCode());
        }

        deliverResult(result);
        return true;
    }

    @Override
    boolean tryAuthorize(LoginAttempt.AuthRequest request) {
        if (request == null) return false;

        // Returning false for non-email auth data lets the host try other handler types.
        if (!(request.getAuthData() instanceof EmailAuthData)) {
            return false;
        }

        SdkLogger.debug("start email auth");
        Intent intent = EmailAuthActivity.createIntent(host.getCaller().getContext(), request);
        // onActivityResult checks this same request code.
        host.getCaller().startActivityForResult(intent, request.getRequestCode());

        return true;
    }
}
