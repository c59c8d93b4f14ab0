/*
 * Runs the Google billing purchase inside its own activity and returns the outcome as this
 * activity's result. It rebuilds the request and a PaymentSession from the intent extras,
 * purchases the product, packs the task's outcome with PaymentRequest.toIntent, and finishes.
 */
package com.ixtefen.pay.android;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import bolts.Task;

/**
 * Runs the Google Play purchase that PaymentRequest.purchase started it for (request code 4658) and finishes with its
 * result, which the hosting activity hands to PaymentRequest.handleResult.
 */
public class PaymentActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request arrives as a Serializable extra under "request", matching the key that
        // PaymentRequest.purchase writes.
        PaymentRequest request = (PaymentRequest) getIntent().getSerializableExtra("request");
        PaymentSession session = new PaymentSession(request, getIntent().getStringExtra("price_code"));
        new GoogleBillingPayment(this, request.getServerId(), request.getRoleId())
                .purchase(this, session, getIntent().getStringExtra("product_id"))
                .continueWith(task -> {
                    // RESULT_OK is set even for failures and cancellations; the real outcome
                    // travels in the code, message and data extras.
                    setResult(RESULT_OK, PaymentRequest.toIntent(task));
                    // This runs on UI_THREAD_EXECUTOR, so setResult and finish are always called
                    // on the main thread.
                    finish();
                    return null;
                }, Task.UI_THREAD_EXECUTOR);
    }
}
