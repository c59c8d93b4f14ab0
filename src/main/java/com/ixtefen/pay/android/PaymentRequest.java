/*
 * Carries a purchase through an activity round trip. The request itself travels in the intent to
 * PaymentActivity, and the only link back to the caller is the static pendingCallback, which
 * handleResult takes and clears. Every outcome, whether from the activity or from the static sync,
 * restore and price jobs, passes through toResult, so cancellations, registration errors, other
 * errors and empty results map the same way everywhere. Only one purchase can wait at a time: a
 * second purchase call before handleResult replaces the first callback, and the first is never
 * answered.
 */
package com.ixtefen.pay.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.ProductDetails;
import com.zalsabex.sdk.plugin.SdkPlugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bolts.Task;
import errors.RegistrationException;
import results.JsonResult;

/**
 * A purchase the game asks for (the user and game item it is for, the quantity, the game server and role credited,
 * the region, rebate and request type of its price list), and the game's entry to payments. purchase starts
 * PaymentActivity for result with request code 4658; the hosting activity hands that result to handleResult, which
 * answers the purchase's callback. syncPurchases, restorePurchases and queryPrices run the other payment jobs; every
 * callback is answered on the main thread.
 */
public class PaymentRequest implements Serializable {
    /**
     * The hosting activity's onActivityResult receives PaymentActivity's result under this code
     * and should pass its data to handleResult.
     */
    public static final int REQUEST_CODE = 4658;

    /**
     * Static because an activity round trip cannot carry a callback object; it holds at most one
     * callback, set by purchase and cleared by handleResult.
     */
    private static SdkPlugin<JsonResult<?>> pendingCallback;

    private final String userId;
    private final String itemId;
    /**
     * Boxed, so quantity may be null, unlike the int ids.
     */
    private final Integer quantity;
    private final int serverId;
    private final int roleId;
    private final String region;
    private final long rebateId;
    private final int requestType;
    private final boolean offerPersonalized;

    /**
     * Every field is a primitive, String or Integer, so the whole request can travel as a
     * Serializable intent extra.
     */
    public PaymentRequest(String userId, String itemId, Integer quantity, int serverId, int roleId, String region,
                          long rebateId, int requestType, boolean offerPersonalized) {
        this.userId = userId;
        this.itemId = itemId;
        this.quantity = quantity;
        this.serverId = serverId;
        this.roleId = roleId;
        this.region = region;
        this.rebateId = rebateId;
        this.requestType = requestType;
        this.offerPersonalized = offerPersonalized;
    }

    public String getUserId() {
        return userId;
    }

    public String getItemId() {
        return itemId;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public int getServerId() {
        return serverId;
    }

    public int getRoleId() {
        return roleId;
    }

    public String getRegion() {
        return region;
    }

    public long getRebateId() {
        return rebateId;
    }

    public int getRequestType() {
        return requestType;
    }

    public boolean isOfferPersonalized() {
        return offerPersonalized;
    }

    /**
     * Buys the store product for this request; priceCode is the currency the game showed its price in. The callback
     * gets the credited purchase (app_point_amount, txn_id, item_name, rebate_card_id, remaining_days, quantity) or
     * the failure, once the activity's result reaches handleResult.
     */
    public void purchase(Activity activity, String productId, String priceCode, SdkPlugin<JsonResult<?>> callback) {
        // Stored before the activity starts, because the result can arrive only after this method
        // has returned.
        pendingCallback = callback;
        // The keys request, product_id and price_code must match what PaymentActivity.onCreate
        // reads.
        activity.startActivityForResult(new Intent(activity, PaymentActivity.class).putExtra("request", this)
                .putExtra("product_id", productId).putExtra("price_code", priceCode), REQUEST_CODE);
    }

    /** The result of PaymentActivity (request code 4658); no data means the user left it. */
    public static void handleResult(Intent data) {
        // Taking the callback and clearing it before answering means a repeated delivery cannot
        // answer the same callback twice.
        SdkPlugin<JsonResult<?>> callback = pendingCallback;
        pendingCallback = null;
        // A result that arrives with no purchase waiting is dropped without an answer.
        if (callback == null) {
            return;
        }
        // Data is null when the activity ends without PaymentActivity's setResult, for example
        // when back is pressed before the purchase finishes; this is reported as
        // PAYMENT_USER_CANCELLED.
        if (data == null) {
            callback.onPluginResult(JsonResult.failure(PaymentResultType.PAYMENT_USER_CANCELLED, "Cancelled"));
            return;
        }
        // A missing code reads as ERROR (1), and a number no type has, for example 99, becomes
        // UNKNOWN_ERROR through fromCode.
        PaymentResultType type = PaymentResultType.fromCode(data.getIntExtra("code", PaymentResultType.ERROR.getCode()));
        // Only SUCCESS passes on the data extra; every other type sends its type and the message
        // extra.
        callback.onPluginResult(type == PaymentResultType.SUCCESS ? JsonResult.success(data.getSerializableExtra("data"))
                : JsonResult.failure(type, data.getStringExtra("message")));
    }

    /**
     * getCode returns Integer, so the cast to int selects the int overload of putExtra. The result
     * value must be Serializable or null, or the cast throws ClassCastException.
     */
    static Intent toIntent(Task<?> task) {
        JsonResult<?> result = toResult(task);
        return new Intent().putExtra("code", (int) result.getType().getCode()).putExtra("message", result.getMessage())
                .putExtra("data", (Serializable) result.getValue());
    }

    /** A payment task's outcome as the game gets it. */
    private static JsonResult<?> toResult(Task<?> task) {
        Exception error = task.getError();
        // Cancellation is checked first, so a cancelled task always maps to PAYMENT_USER_CANCELLED
        // (54) with the message "Cancelled".
        if (task.isCancelled()) {
            return JsonResult.failure(PaymentResultType.PAYMENT_USER_CANCELLED, "Cancelled");
        } else if (error instanceof RegistrationException) {
            return JsonResult.fromException(((RegistrationException) error).getErrorCode(), error);
        } else if (error != null || task.getResult() == null) {
            return JsonResult.fromException(PaymentResultType.PAYMENT_GENERAL_ERROR, error != null ? error : new Exception("No result"));
        }
        // A JsonResult the task produced is passed through unchanged; any other value, for example
        // queryPrices' list of ProductItem, is wrapped as a success.
        return task.getResult() instanceof JsonResult ? (JsonResult<?>) task.getResult() : JsonResult.success(task.getResult());
    }

    /**
     * Returns Void so it can be the final step of a continueWith chain.
     */
    private static Void answer(SdkPlugin<JsonResult<?>> callback, Task<?> task) {
        callback.onPluginResult(toResult(task));
        return null;
    }

    /** Commits the purchases the store says are owned and not yet credited; the callback gets one result per purchase. */
    public static void syncPurchases(Context context, String iapItemId, String serviceTermsText, int serverId, int roleId,
                                     String invoiceId, int channelId, boolean async, IapResultCallback callback) {
        // startPayment runs on the main thread whatever thread calls this, and its outcomes go to
        // the IapResultCallback rather than to a JsonResult.
        Task.UI_THREAD_EXECUTOR.execute(() -> IapPurchaseHelper.startPayment(context, iapItemId, serviceTermsText,
                serverId, roleId, invoiceId, channelId, async, callback));
    }

    /** The ids of the products the store says are owned (a QueryPurchaseResult). */
    public static void restorePurchases(SdkPlugin<JsonResult<?>> callback) {
        // The query starts on the main thread, and its answer is posted back there through answer.
        Task.UI_THREAD_EXECUTOR.execute(() -> IapPurchaseHelper.queryPurchases()
                .continueWith(task -> answer(callback, task), Task.UI_THREAD_EXECUTOR));
    }

    /** The store's prices of these in-app products and subscriptions: a list of ProductItem, unavailable ones left out. */
    public static void queryPrices(Context context, String[] inAppIds, String[] subscriptionIds, SdkPlugin<JsonResult<?>> callback) {
        Task.UI_THREAD_EXECUTOR.execute(() -> {
            // Each call opens a new billing connection, which the final step releases whether the
            // query succeeded, failed or was cancelled.
            GoogleBillingPayment payment = new GoogleBillingPayment(context);
            // onSuccess skips this mapping when the task fails or is cancelled, so the failure
            // reaches continueWith and toResult unchanged.
            payment.queryAllProductDetails(Arrays.asList(inAppIds), Arrays.asList(subscriptionIds)).onSuccess(task -> {
                List<ProductItem> items = new ArrayList<>();
                for (Object details : ((GoogleBillingPayment.ProductDetailsResult) task.getResult()).getProductDetails()) {
                    ProductItem item = ProductItem.create((ProductDetails) details);
                    // A null from create is skipped, so the list can be shorter than the ids that
                    // were asked for.
                    if (item != null) {
                        items.add(item);
                    }
                }
                return items;
            }).continueWith(task -> {
                // The connection is released before the callback runs, so it is freed even if the
                // callback throws.
                payment.release();
                return answer(callback, task);
            }, Task.UI_THREAD_EXECUTOR);
        });
    }
}
