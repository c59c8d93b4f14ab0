package com.ixtefen.pay.android;

import tasks.Continuation;
import tasks.Task2;

/**
 * Purchases that verifyPurchase confirms are acknowledged and kept. Everything else, including a
 * failed or cancelled verification, is consumed.
 */
class AcknowledgeOrConsumeMapper implements Continuation {
    final CommitConsumeMapper parent;

    AcknowledgeOrConsumeMapper(CommitConsumeMapper parent) {
        this.parent = parent;
    }

    @Override
    public Task2 apply(Task2 input) {
        if (!input.isCanceled() && !input.isFaulted()
                && (boolean) input.getResult()) {
            return this.parent.manager.acknowledgePurchaseIfNeeded(
                    this.parent.purchase);
        } else {
            return this.parent.manager.consumePurchase(this.parent.purchase);
        }
    }
}
