/*
 * Describes a VK post as an immutable ShareContent that can only be created through its builder.
 */
package com.zalsabex.sdk.vk

import com.ixtefen.android.share.model.ShareContent
import com.ixtefen.android.share.model.ShareImageContent

/** A post to share to VK: its text, a link and an image. */
class VkShareContent private constructor(val title: String, val link: String?, val imageContent: ShareImageContent?) : ShareContent() {
    class Builder {
        private var title = ""
        private var link: String? = null
        private var imageContent: ShareImageContent? = null

        /**
         * A null title is stored as an empty string, so a built content's title is never null;
         * link and image stay null when unset.
         */
        fun setTitle(title: String?) = apply { this.title = title.orEmpty() }
        fun setLink(link: String?) = apply { this.link = link }
        fun setImageContent(imageContent: ShareImageContent?) = apply { this.imageContent = imageContent }
        /**
         * Each build makes a new content from the current values, so one builder can yield several
         * contents.
         */
        fun build() = VkShareContent(title, link, imageContent)
    }
}
