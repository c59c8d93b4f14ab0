package com.zalsabex.sdk.vk

import com.vk.id.logout.VKIDLogoutCallback
import com.vk.id.logout.VKIDLogoutFail

/**
 * The logout outcome is ignored. VkSdkManager.logout neither waits for it nor reacts to it.
 */
class VkLogoutCallback : VKIDLogoutCallback {
    override fun onSuccess() {
        // Nothing to do
    }

    override fun onFail(fail: VKIDLogoutFail) {
        // Nothing to do
    }
}
