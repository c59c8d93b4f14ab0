// Stand-in for Google Play Billing's BillingClient (Billing Library 8.x): the Play Store's billing service is not
// here. The client connects at once, sells the products listed with listProduct, owns nothing, and a launched purchase
// flow ends with the user cancelling it. Only a test sets payFlows, which makes each launched flow end with a purchase
// of its product carrying the flow's account and profile ids, owned until it is consumed. own is only a test's own
// call: the store then owns just the purchases it is given (bought earlier, so issued), until consumed or until the
// test calls own() with none. issuedPurchase answers the
// game's server (the SDK server stand-in) which purchase a token was issued for, as Play's server does. Every answer
// arrives on the main thread, as the service's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final Map<String, ProductDetails> PRODUCTS = new ConcurrentHashMap<>();
    /** Owned purchases by token. */
    private static final Map<String, Purchase> OWNED = new ConcurrentHashMap<>();
    /** Every purchase issued, consumed or not, as its JSON by token. */
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();
    private static final AtomicInteger ORDERS = new AtomicInteger();
    /** Set by a test only: launched flows end with a purchase. */
    public static volatile boolean payFlows;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Lists a product for sale, as the store's console does. */
    public static void listProduct(ProductDetails details) {
        PRODUCTS.put(details.getProductId(), details);
    }

    /** Called by a test only: the store owns these purchases, bought earlier (so issued), and no others. */
    public static void own(Purchase... purchases) {
        OWNED.clear();
        for (Purchase purchase : purchases) {
            OWNED.put(purchase.getPurchaseToken(), purchase);
            ISSUED.put(purchase.getPurchaseToken(), purchase.getOriginalJson());
        }
    }

    /** Play's server: the purchase (its JSON) issued under the token, or null. */
    public static String issuedPurchase(String purchaseToken) {
        return purchaseToken == null ? null : ISSUED.get(purchaseToken);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * This build never checks its inputs, unlike Play Billing's, which throws
         * IllegalArgumentException when no listener was set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // The connection always succeeds here, and onBillingServiceDisconnected is never called;
        // Play Billing's connection to the Play Store service can fail or drop.
        main.post(() -> stateListener.onBillingSetupFinished(result(0, "")));
    }

    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported as supported here, unlike Play Billing, which answers
        // FEATURE_NOT_SUPPORTED (-2) for one the device lacks.
        return result(0, "");
    }

    private static boolean isOfType(String productId, String type) {
        ProductDetails details = PRODUCTS.get(productId);
        return details != null && details.getProductType().equals(type);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (isOfType(product.productId, product.productType)) found.add(PRODUCTS.get(product.productId));
            else unfetched.add(new UnfetchedProduct(product.productId, 3));
        }
        main.post(() -> detailsListener.onProductDetailsResponse(result(0, ""), QueryProductDetailsResult.create(found, unfetched)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : OWNED.values()) {
            if (isOfType(purchase.getProducts().get(0), params.productType)) owned.add(purchase);
        }
        main.post(() -> purchasesListener.onQueryPurchasesResponse(result(0, ""), owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = OWNED.get(params.purchaseToken);
        if (purchase != null) {
            try {
                OWNED.put(params.purchaseToken, new Purchase(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(), ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(result(purchase == null ? 8 : 0, "")));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean owned = OWNED.remove(params.purchaseToken) != null;
        main.post(() -> consumeListener.onConsumeResponse(result(owned ? 0 : 8, ""), params.purchaseToken));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!payFlows) {
            // The activity is ignored and no purchase screen is shown, unlike Play Billing, which
            // opens its purchase dialog over that activity.
            main.post(() -> listener.onPurchasesUpdated(result(1, "User canceled"), null));
            return result(0, "");
        }
        int order = ORDERS.incrementAndGet();
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Purchase purchase;
        try {
            // The purchase carries an empty signature, unlike Play Billing's purchases, whose JSON
            // comes signed by Google Play.
            purchase = new Purchase(new JSONObject().put("orderId", "GPA.3300-" + order).put("packageName", context.getPackageName())
                    .put("productIds", new JSONArray().put(productId)).put("purchaseToken", "token-" + order + "-" + productId)
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED).put("quantity", 1)
                    .put("obfuscatedAccountId", params.obfuscatedAccountId).put("obfuscatedProfileId", params.obfuscatedProfileId)
                    .toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        OWNED.put(purchase.getPurchaseToken(), purchase);
        ISSUED.put(purchase.getPurchaseToken(), purchase.getOriginalJson());
        main.post(() -> listener.onPurchasesUpdated(result(0, ""), Collections.singletonList(purchase)));
        return result(0, "");
    }
}
