/*
 * Records one owned purchase together with either the server's commit reply or the number of the
 * check at which it was skipped. The public constructor builds the commit case and create builds
 * the skip case, so exactly one of commitResp and a skippedReason other than -1 is set.
 */
package com.ixtefen.pay.android.data;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.networking.model.CommitResp;

/**
 * What became of one owned purchase: the server's commit reply, or the check it was skipped at (1 already credited,
 * 2 pending and unknown, 3 no session, 4 no account hash, 5 to 7 no account ids, 8 no user info, 9 and 10 another
 * account); skippedReason is -1 when it was not skipped.
 */
public class ConsumeResult {
    public final Purchase purchase;
    public final CommitResp commitResp;
    public final int skippedReason;

    /**
     * In the commit case, skippedReason is set to -1 to mark that the purchase was not skipped.
     */
    public ConsumeResult(Purchase purchase, CommitResp commitResp) {
        this(purchase, commitResp, -1);
    }

    private ConsumeResult(Purchase purchase, CommitResp commitResp, int skippedReason) {
        this.purchase = purchase;
        this.commitResp = commitResp;
        this.skippedReason = skippedReason;
    }

    /**
     * In the skip case, commitResp is null, so callers can tell the two cases apart by a null
     * commitResp or by skippedReason != -1.
     */
    public static ConsumeResult create(Purchase purchase, int skippedReason) {
        return new ConsumeResult(purchase, null, skippedReason);
    }
}
