/*
 * Defines the callback that delivers purchase outcomes as a list of per-item results. Each result
 * holds a status, the item info and an optional message.
 */
package com.ixtefen.pay.android;

import com.ixtefen.pay.android.data.GoogleIapItemInfo;

import java.util.List;

public interface IapResultCallback {

    public enum ItemStatus {
        SUCCEED,
        FAILED,
        SKIPPED
    }

    void onResult(List<ItemResult> results);

    class ItemResult {
        public final boolean succeeded;
        public final String message;
        public final GoogleIapItemInfo itemInfo;
        public final ItemStatus status;

        public static ItemResult ofFailed(GoogleIapItemInfo info, String message) {
            return new ItemResult(ItemStatus.FAILED, info, message);
        }

        /**
         * The skipped reason code is kept only as its decimal string in message, so a reason of 2
         * becomes "2".
         */
        public static ItemResult ofSkipped(GoogleIapItemInfo info, int skippedReason) {
            return new ItemResult(ItemStatus.SKIPPED, info, String.valueOf(skippedReason));
        }

        public static ItemResult ofSucceeded(GoogleIapItemInfo info) {
            return new ItemResult(ItemStatus.SUCCEED, info, null);
        }

        private ItemResult(ItemStatus status, GoogleIapItemInfo info, String message) {
            // succeeded is derived from status, so it is true only for SUCCEED. Results built by
            // ofSucceeded have a null message.
            this.succeeded = status == ItemStatus.SUCCEED;
            this.message = message;
            this.itemInfo = info;
            this.status = status;
        }
    }
}
