/*
 * Starts a Google Play billing purchase and turns its outcome into per-item results for an
 * IapResultCallback. startPayment first checks billing support, then creates a
 * GoogleBillingPayment for the given server and role. Its connectAndSync task yields ConsumeResult
 * entries, each pairing a Purchase with an optional server commit response. A continuation on the
 * UI thread maps these entries to succeeded, failed or skipped results. queryPurchases separately
 * restores purchases using the app context and wraps the returned id set in a QueryPurchaseResult.
 */
package com.ixtefen.pay.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import billing.IapServiceIsSupportedResult;
import bolts.Task;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.Session;
import com.ixtefen.pay.android.data.ConsumeResult;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GoogleIapItemInfo;
import com.ixtefen.pay.android.data.QueryPurchaseResult;
import com.ixtefen.pay.android.helper.BillingConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class IapPurchaseHelper {

    static void startPayment(
        @NonNull Context context,
        @NonNull String iapItemId,
        @NonNull String serviceTermsText,
        int serverId,
        int roleId,
        @Nullable String invoiceId,
        int channelId,
        boolean async,
        @NonNull IapResultCallback paymentCallback) {
        // check service is supported
        IapServiceIsSupportedResult result = BillingConnector.checkIapSupport(context);
        // When billing is unavailable, the error goes to BillingConnector.handleError and the
        // callback is still invoked, with an empty list, so the caller gets a result rather than
        // no call at all.
        if (result.hasError()) {
            BillingConnector.handleError(result);
            paymentCallback.onResult(new ArrayList<>());
            return;
        }

        PaymentSession paymentSession = new PaymentSession();
        GGPayment.GGPaymentBuilder builder = new GGPayment.GGPaymentBuilder();
        builder.setIapItemId(iapItemId)
                .setToken(Session.getCurrent().getTokenHolder().getToken())
                .setServiceTermsText(serviceTermsText)
                .setHexDigitsSalt(serverId)
                .setLogicalSpaceBitsSize(roleId)
                .setPlatform(Session.getCurrent().getPlatform());
        // invoiceId is optional, and its setter is called only when one is given, so the builder
        // otherwise keeps its own default.
        if (invoiceId != null) {
            builder.setInvoiceId(invoiceId);
        }
        builder.setChannelId(channelId);
        paymentSession.setPayment(builder.build());
        // serverId and roleId are passed both to the payment builder above and to this billing
        // wrapper.
        GoogleBillingPayment googleBillingPayment = new GoogleBillingPayment(
                context,
                serverId,
                roleId
        );

        // The continuation runs on Task.UI_THREAD_EXECUTOR, so the callback is invoked there
        // rather than on the caller's thread.
        googleBillingPayment.connectAndSync(async)
                .continueWith(t -> {
                    List<IapResultCallback.ItemResult> resultList = new ArrayList<>();
                    // A faulted or cancelled task, or a null result, skips the mapping and falls
                    // through to the empty-list callback at the end.
                    if (!t.isFaulted() && !t.isCancelled() && t.getResult() != null) {
                        List<ConsumeResult> consumeResults = (List<ConsumeResult>) t.getResult();
                        for (ConsumeResult consumeResult : consumeResults) {
                            Purchase purchase = consumeResult.purchase;
                            CommitResp resp = consumeResult.commitResp;
                            // Only the first product id of each purchase is used as the item id in
                            // every result built below.
                            List<String> products = purchase.getProducts();

                            // With no commit response, a skippedReason of -1 marks an unknown
                            // failure with the message "error_unknown". Any other value becomes a
                            // SKIPPED result whose message is that number as text, so 3 gives "3".
                            if (resp == null) {
                                GoogleIapItemInfo info = new GoogleIapItemInfo.Builder()
                                        .setItemId(products.get(0)).build();
                                if (consumeResult.skippedReason == -1) {
                                    resultList.add(IapResultCallback.ItemResult.ofFailed(info, "error_unknown"));
                                } else {
                                    resultList.add(IapResultCallback.ItemResult.ofSkipped(info, consumeResult.skippedReason));
                                }
                                continue;
                            }

                            // A commit response carrying an error fails the item with the server's
                            // message, whatever the purchase state is.
                            if (resp.hasError()) {
                                resultList.add(IapResultCallback.ItemResult.ofFailed(
                                        new GoogleIapItemInfo.Builder()
                                                .setItemId(products.get(0)).build(),
                                        resp.getErrorMessage()));
                                continue;
                            }

                            // Only a PURCHASED purchase with an error-free response succeeds, and
                            // it carries the transaction id, amount, currency and rebate id from
                            // that response. Any other state fails with the response's error
                            // message.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                resultList.add(IapResultCallback.ItemResult.ofSucceeded(
                                        new GoogleIapItemInfo.Builder()
                                                .setItemId(products.get(0))
                                                .setTransactionId(resp.getTransactionId())
                                                .setAmount(resp.getAppPointAmount())
                                                .setCurrency(resp.getCurrency())
                                                .setRebateId(resp.getRebateCardId())
                                                .build()));
                            } else {
                                resultList.add(IapResultCallback.ItemResult.ofFailed(
                                        new GoogleIapItemInfo.Builder()
                                                .setItemId(products.get(0)).build(),
                                        resp.getErrorMessage()));
                            }
                        }
                        // The billing connection is released here, after the callback has received
                        // the mapped list.
                        paymentCallback.onResult(resultList);
                        //release billing connection
                        googleBillingPayment.release();
                        return null;
                    }
                    // This is reached on a fault, a cancellation or a null result, so the callback
                    // gets the empty list.
                    paymentCallback.onResult(resultList);
                    return null;
                }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * This uses the app context from SdkFacade instead of a caller's context, and a
     * GoogleBillingPayment built without a server or role.
     */
    static Task<QueryPurchaseResult> queryPurchases() {
        Context context = SdkFacade.getAppContext();
        GoogleBillingPayment googleBillingPayment = new GoogleBillingPayment(context);
        // onSuccess runs only if restorePurchases succeeds. A faulted or cancelled task passes
        // through unchanged, so callers must check the returned task for errors.
        return googleBillingPayment.restorePurchases().onSuccess(t -> {
            Set<String> ids = (Set<String>) t.getResult();
            return new QueryPurchaseResult(ids);
        });
    }
}
