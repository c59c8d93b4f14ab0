/*
 * Extends ShareParams with a description, filled in by a builder that sets one instance field by
 * field. build returns that same instance, so later calls on the builder still change the object
 * that build returned.
 */
package com.zalsabex.sdk;

/** A photo share through the SDK's own app: its media type, cover image and texts. */
public class MediaShareParams extends ShareParams {
    protected String description;

    public String getDescription() {
        return description;
    }

    public static class Builder {
        private final MediaShareParams content = new MediaShareParams();

        public Builder(int mediaType, String cover, int appId) {
            content.mediaType = mediaType;
            content.imageUrl = cover;
            // The constructor's appId argument is stored as platformId.
            content.platformId = appId;
        }

        public Builder title(String title) {
            content.title = title;
            return this;
        }

        public Builder caption(String caption) {
            content.caption = caption;
            return this;
        }

        public Builder description(String description) {
            content.description = description;
            return this;
        }

        public MediaShareParams build() {
            return content;
        }
    }
}
