// Stand-in for Google Play Billing's BillingClientStateListener (Billing Library 8.x).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
