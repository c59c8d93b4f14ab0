// Stand-in for Google Play Billing's ConsumeResponseListener (Billing Library 8.x).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
