// Stand-in for VK ID's logout callback, failure and parameters (see com.vk.id.VKID).
package com.vk.id.logout

interface VKIDLogoutCallback {
    fun onSuccess()
    fun onFail(fail: VKIDLogoutFail)
}

class VKIDLogoutFail(val description: String)

class VKIDLogoutParams private constructor() {
    class Builder {
        fun build() = VKIDLogoutParams()
    }
}
