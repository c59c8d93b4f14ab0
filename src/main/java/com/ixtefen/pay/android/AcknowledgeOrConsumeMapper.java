/*
 * Chooses the next billing step after verifyPurchase. A TRUE result, meaning the product id is a
 * known subscription, leads to acknowledgePurchaseIfNeeded. Any other outcome consumes the
 * purchase through the parent's manager.
 */
package com.ixtefen.pay.android;

import bolts.Continuation;
import bolts.Task;

class AcknowledgeOrConsumeMapper implements Continuation {
    final CommitConsumeMapper parent;

    AcknowledgeOrConsumeMapper(CommitConsumeMapper parent) {
        this.parent = parent;
    }

    @Override
    public Task then(Task input) {
        if (!input.isCancelled() && !input.isFaulted()
                && (boolean) input.getResult()) {
            return this.parent.manager.acknowledgePurchaseIfNeeded(
                    this.parent.purchase);
        } else {
            return this.parent.manager.consumePurchase(this.parent.purchase);
        }
    }
}
