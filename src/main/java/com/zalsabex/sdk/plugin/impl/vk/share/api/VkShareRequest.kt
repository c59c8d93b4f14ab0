/*
 * Runs as a VK API command: it uploads each photo to the wall, turns every returned id into a
 * "photo…" attachment string, then posts them with the text and link.
 */
package com.zalsabex.sdk.plugin.impl.vk.share.api

import android.net.Uri
import com.vk.api.sdk.ApiCommand
import com.vk.api.sdk.VKApiManager

/** Photos to attach to a wall post. */
class VKPhotoAttachments(val uris: Array<Uri>)

/** Posts text, photos and a link to the user's VK wall; answers the post id. */
class VkShareRequest(private val text: String, private val photos: VKPhotoAttachments?, private val link: String?) : ApiCommand<Int>() {
    override fun onExecute(manager: VKApiManager): Int {
        // Photos upload one at a time in order; with no photos the list is empty and only text and
        // link are posted.
        val attachments = photos?.uris.orEmpty().map { "photo${manager.uploadWallPhoto(it)}" }
        return manager.wallPost(text, attachments, link)
    }
}
