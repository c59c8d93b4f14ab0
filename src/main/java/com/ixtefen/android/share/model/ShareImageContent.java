/*
 * Built only through its Builder: setImage stores the path and build copies it into an immutable
 * object. A path that was never set stays null.
 */
package com.ixtefen.android.share.model;

/** An image to share: the path of its file. */
public class ShareImageContent extends ShareContent {
    private final String image;

    /**
     * Private, so instances come only from Builder.build.
     */
    private ShareImageContent(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }

    public static class Builder {
        private String image;

        public Builder setImage(String image) {
            this.image = image;
            return this;
        }

        public ShareImageContent build() {
            return new ShareImageContent(image);
        }
    }
}
