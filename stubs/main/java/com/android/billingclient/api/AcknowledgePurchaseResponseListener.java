// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (Billing Library 8.x).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
