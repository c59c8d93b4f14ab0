// Stand-in for VK ID's component holder (see com.vk.id.VKID): the client id from the manifest's "VKIDClientID"
// meta-data, and the stored token.
package com.vk.id.internal.di

import android.content.pm.PackageManager
import com.vk.id.VKID
import com.zalsabex.sdk.SdkFacade

class VKComponents {
    val clientId: String
        get() {
            val context = SdkFacade.getAppContext() ?: throw IllegalStateException("VKID needs a context")
            val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            return info.metaData?.get("VKIDClientID")?.toString().orEmpty()
        }

    fun clearToken() {
        VKID.instance.accessToken = null
    }
}
