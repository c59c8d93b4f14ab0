// Stand-in for VK ID's bridge to the VK API SDK: runs an API command with the signed-in VK ID user's token.
package com.vk.id.vksdksupport

import com.vk.api.sdk.ApiCommand
import com.vk.api.sdk.VKApiManager
import com.vk.id.VKID

fun <T> ApiCommand<T>.withVKIDToken(): ApiCommand<T> {
    val command = this
    return object : ApiCommand<T>() {
        override fun onExecute(manager: VKApiManager): T {
            manager.accessToken = VKID.instance.accessToken?.token
            return command.onExecute(manager)
        }
    }
}
