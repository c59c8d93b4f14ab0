/*
 * Decides billing support by looking up the Play Store package, and logs the reason when the
 * package is missing.
 */
package com.ixtefen.pay.android.helper;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zalsabex.sdk.helper.SdkLogger;

import billing.IapServiceIsSupportedResult;

/** Whether this device can reach the store's billing service: the Play Store app must be installed. */
public final class BillingConnector {
    private BillingConnector() {
    }

    public static IapServiceIsSupportedResult checkIapSupport(Context context) {
        try {
            // Flag 0 asks for no extra package details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            // A null error marks the service as supported.
            return new IapServiceIsSupportedResult(null);
        } catch (PackageManager.NameNotFoundException e) {
            return new IapServiceIsSupportedResult("The Play Store is not installed");
        }
    }

    /**
     * Logs the result's error text as a warning; it does not retry or recover.
     */
    public static void handleError(IapServiceIsSupportedResult result) {
        SdkLogger.warn("In-app purchases are not supported: %s", result.error);
    }
}
