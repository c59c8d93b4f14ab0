// Stand-in for VK ID's token refresh callback, failures and parameters (see com.vk.id.VKID).
package com.vk.id.refresh

import com.vk.id.AccessToken

interface VKIDRefreshTokenCallback {
    fun onSuccess(token: AccessToken)
    fun onFail(fail: VKIDRefreshTokenFail)
}

sealed class VKIDRefreshTokenFail(val description: String) {
    class FailedOAuthState(description: String) : VKIDRefreshTokenFail(description)
    class FailedApiCall(description: String) : VKIDRefreshTokenFail(description)
    class NotAuthenticated(description: String) : VKIDRefreshTokenFail(description)
}

class VKIDRefreshTokenParams private constructor() {
    class Builder {
        fun build() = VKIDRefreshTokenParams()
    }
}
