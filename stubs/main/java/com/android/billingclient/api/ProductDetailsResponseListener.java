// Stand-in for Google Play Billing's ProductDetailsResponseListener (Billing Library 8.x).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
