/*
 * Share content read through getters and filled by the nested Builder; the builder starts title
 * and subtitle as empty strings, while caption, link and imageUrl stay null unless set.
 */
package com.zalsabex.sdk;

public class ShareParams {

    protected String title = "";
    protected String subtitle;
    protected String caption;
    protected int mediaType = 0;
    protected String link;
    protected String imageUrl;
    /**
     * Image bytes and length stay null and 0 unless the photo constructor is used.
     */
    protected byte[] imageData = null;
    protected int platformId = 0;
    protected int imageLength = 0;

    public String getCaption() {
        return this.caption;
    }

    public int getPlatformId() {
        return this.platformId;
    }

    public String getTitle() {
        return title;
    }

    public int getMediaType() {
        return mediaType;
    }

    public int getImageLength() {
        return this.imageLength;
    }

    public byte[] getImageData() {
        return this.imageData;
    }

    public String getLink() {
        return this.link;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    /**
     * Every setter changes the one instance that build returns, so each build call yields the same
     * object and setters called after build still change it.
     */
    public static class Builder {
        private final ShareParams content;

        //for text
        public Builder(int platformId) {
            content = new ShareParams();

            content.mediaType = 0;
            content.platformId = platformId;
            content.subtitle = "";
        }

        //for Photo
        public Builder(byte[] image, int platformId) {
            // imageLength comes from image.length, so a null image throws NullPointerException;
            // mediaType stays 0 as in the text constructor.
            content = new ShareParams();

            content.mediaType = 0;
            content.imageData = image;
            content.platformId = platformId;
            content.imageLength = image.length;
            content.subtitle = "";
        }

        public ShareParams build() {
            return content;
        }

        public Builder subtitle(String val) {
            content.subtitle = val;
            return this;
        }

        public Builder caption(String caption) {
            content.caption = caption;
            return this;
        }

        public Builder title(String caption) {
            content.title = caption;
            return this;
        }

        public Builder mediaType(Integer val) {
            // The Integer is unboxed, so a null argument throws NullPointerException.
            content.mediaType = val;
            return this;
        }

        public Builder link(String val) {
            content.link = val;
            return this;
        }

        public Builder imageUrl(String val) {
            content.imageUrl = val;
            return this;
        }
    }

}
