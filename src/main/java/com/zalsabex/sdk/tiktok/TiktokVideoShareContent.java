/*
 * Holds the file path of a video to share. It is built only through its builder, whose build
 * copies the path set so far into an immutable content.
 */
package com.zalsabex.sdk.tiktok;

import com.ixtefen.android.share.model.ShareContent;

/** A video shared to TikTok: the path of its file. */
public class TiktokVideoShareContent extends ShareContent {
    public final String filePath;

    private TiktokVideoShareContent(String filePath) {
        this.filePath = filePath;
    }

    public static class Builder {
        private String filePath;

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        /**
         * The path is not checked: a build with no setFilePath call gives a null path.
         */
        public TiktokVideoShareContent build() {
            return new TiktokVideoShareContent(filePath);
        }
    }
}
