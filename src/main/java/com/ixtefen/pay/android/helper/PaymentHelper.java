/*
 * Two small helpers for payment code: a cancellable timer task built on Bolts, and a Bundle-to-map
 * copy.
 */
package com.ixtefen.pay.android.helper;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import bolts.CancellationTokenSource;
import bolts.Task;

public final class PaymentHelper {
    private PaymentHelper() {
    }

    /** Completes with FALSE once the delay has passed, unless the source is cancelled first. */
    public static Task<Boolean> timeout(long delay, TimeUnit unit, CancellationTokenSource cancellation) {
        // E.g. timeout(5, TimeUnit.SECONDS, source) waits 5000 ms. If the source is cancelled
        // first, the delay task ends cancelled and onSuccess passes that on instead of FALSE.
        return Task.delay(unit.toMillis(delay), cancellation.getToken()).onSuccess(task -> Boolean.FALSE);
    }

    public static Map<String, Object> toMap(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        // A shallow copy: each value is put in as the Bundle holds it, so nested Bundles stay
        // Bundles.
        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }
        return map;
    }
}
