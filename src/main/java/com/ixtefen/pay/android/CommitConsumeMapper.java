/*
 * Runs after the server commit and decides what comes next. A purchase in state PURCHASED (1) with
 * a non-null, error-free commit response goes through verifyPurchase, then
 * AcknowledgeOrConsumeMapper, then CacheCommitMapper; both mappers read manager, purchase and
 * context from this object. Otherwise the chain ends at once with a ConsumeResult for the purchase
 * and the response, which may be null. Before that, a PENDING_TRANSACTION result code stores the
 * purchase token in PurchaseRecordStore, and that record lets processPurchasesWithResults handle
 * the pending purchase on a later pass.
 */
package com.ixtefen.pay.android;

import android.content.Context;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.cache.PurchaseRecordStore;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.ixtefen.pay.android.data.ConsumeResult;

class CommitConsumeMapper implements Continuation {
    final PurchaseManager manager;
    final Purchase purchase;
    final Context context;

    CommitConsumeMapper(PurchaseManager manager, Purchase purchase,
                        Context context) {
        this.manager = manager;
        this.purchase = purchase;
        this.context = context;
    }

    @Override
    public Task then(Task input) {
        CommitResp commitResp = (CommitResp) input.getResult();
        final Task consumeResult = Task.forResult(new ConsumeResult(this.purchase, commitResp));

        boolean isPurchased = this.purchase.getPurchaseState() == 1;
        // A null response comes from commitPurchase, which turns a failed or cancelled network
        // task into null, so it counts as not normal here.
        boolean isNormal =  commitResp != null && !commitResp.hasError();
        boolean isPending = commitResp != null && ResultCode.PENDING_TRANSACTION.getCode() == commitResp.getResultCode();
        Log.d(PurchaseManager.getTag(), "after doCommit, isPurchased = " + isPurchased  + ", isNormal = " + isNormal + ", isPending = " + isPending + ", rstCode = " + (commitResp != null ? commitResp.getResultCode() : "null"));

        if (isPurchased && isNormal) {
            return this.manager
                    .verifyPurchase(this.purchase)
                    .onSuccessTask(new AcknowledgeOrConsumeMapper(this))
                    .onSuccessTask(new CacheCommitMapper(this, commitResp));
        } else {
            if (isPending) {
                PurchaseRecordStore.getInstance(context)
                        .saveRecord(context, purchase.getPurchaseToken());
            }
            return consumeResult;
        }
    }
}
