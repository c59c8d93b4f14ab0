// Stand-in for Google Play Billing's PurchasesUpdatedListener (Billing Library 8.x).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
