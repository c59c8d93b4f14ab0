/*
 * Carries the text, link and optional media of a VK share, builds it from VkShareContent, and
 * posts it through VkApiBridge. fromItem saves any image with ShareImageStore before building the
 * object. shareAsync sends a VkShareRequest carrying the VKID token on a background thread, and
 * the Parcelable members let the object be written to and read back from a Parcel.
 */
package com.zalsabex.sdk.vk

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import bolts.Task
import com.zalsabex.sdk.plugin.impl.vk.share.api.VKPhotoAttachments
import com.zalsabex.sdk.plugin.impl.vk.share.api.VkShareRequest
import com.vk.id.vksdksupport.withVKIDToken
import shareimage.ShareImageStore
import vkapi.VkApiBridge

/**
 * Parameters for VK share dialog
 */
class VkShareDialogParam(
    val text: String,
    val link: String?,
    val imageUri: Uri?,
    private val videoUri: Uri?
) : Parcelable {

    /**
     * Runs on the Bolts background executor, so execute runs off the calling thread; the task
     * holds the Int from VkApiBridge.execute.
     */
    fun shareAsync(): Task<Int> {
        return Task.callInBackground {
            executeShare(this)
        }
    }

    private fun executeShare(param: VkShareDialogParam): Int {
        // With no imageUri the request gets null attachments and carries only text and link.
        val photoAttachments = param.imageUri?.let { uri ->
            VKPhotoAttachments(arrayOf(uri))
        }
        return VkApiBridge.execute(
            VkShareRequest(
                param.text,
                photoAttachments,
                param.link
            ).withVKIDToken()
        )
    }

    /**
     * The write order here must match the reads in ParcelCreator: text, link, imageUri, videoUri.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
        dest.writeString(link)
        dest.writeParcelable(imageUri, flags)
        dest.writeParcelable(videoUri, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VkShareDialogParam> = ParcelCreator()

        /**
         * With no imageContent the list is empty, whenAll completes at once and imageUri ends up
         * null.
         */
        fun fromItem(item: VkShareContent): Task<VkShareDialogParam> {
            // Save the shared image first (if any), then build the parameters once it is ready
            return item.imageContent?.let { ShareImageStore.saveImage(it, "vk_share_image") }.let { imageResult ->
                Task.whenAll(listOfNotNull(imageResult))
                    .continueWith { buildParam(item, imageResult, it) }
            }
        }

        private fun buildParam(
            item: VkShareContent,
            image: Task<Uri>?,
            result: Task<*>
        ): VkShareDialogParam {
            val text = item.title
            val linkText = item.link
            return VkShareDialogParam(
                text,
                linkText,
                image?.result,
                null
            )
        }
    }

    private class ParcelCreator : Parcelable.Creator<VkShareDialogParam> {
        /**
         * text is written as a non-null string, so the !! holds for parcels produced by
         * writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel) = VkShareDialogParam(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readParcelable(VkShareDialogParam::class.java.classLoader),
            parcel.readParcelable(VkShareDialogParam::class.java.classLoader)
        )

        override fun newArray(size: Int) = arrayOfNulls<VkShareDialogParam>(size)
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VkShareDialogParam) return false
        return text == other.text &&
               link == other.link &&
               imageUri == other.imageUri &&
               videoUri == other.videoUri
    }

    /**
     * Nulls add 0. With link, imageUri and videoUri all null the result is text.hashCode() times
     * 29791, which is 31 cubed.
     */
    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + (link?.hashCode() ?: 0)
        result = 31 * result + (imageUri?.hashCode() ?: 0)
        result = 31 * result + (videoUri?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "VkShareDialogParam(text=$text, link=$link, imageUri=$imageUri, videoUri=$videoUri)"
    }
}
