/*
 * Last step of the commit chain. It caches the purchase in CommitCache only when the acknowledge
 * or consume before it resolved TRUE and the server commit response has no error, so
 * processPurchasesWithResults skips that purchase on later passes. Whatever happens, it resolves
 * to a ConsumeResult that pairs the parent's purchase with the commit response, and the result
 * list collects it.
 */
package com.ixtefen.pay.android;

import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.zalsabex.sdk.cache.CommitCache;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.ixtefen.pay.android.data.ConsumeResult;

class CacheCommitMapper implements Continuation {
    final CommitConsumeMapper parent;
    final CommitResp commitResp;

    CacheCommitMapper(CommitConsumeMapper parent,
                      CommitResp commitResp) {
        this.parent = parent;
        this.commitResp = commitResp;
    }

    @Override
    public Task then(Task input) {
        if (!input.isCancelled() && !input.isFaulted()
                && input.isCompleted()
                && (boolean) input.getResult()
                && !this.commitResp.hasError()) {
            Log.d(PurchaseManager.getTag(),
                    "no commitResp.hasError(), before cache, result code = " + commitResp.getResultCode());
            CommitCache.cachePurchase(this.parent.context, this.parent.purchase);
        }

        return Task.forResult(new ConsumeResult(this.parent.purchase, this.commitResp));
    }
}
