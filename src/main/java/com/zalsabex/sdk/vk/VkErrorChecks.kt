package com.zalsabex.sdk.vk

import com.vk.id.refresh.VKIDRefreshTokenFail
import bolts.Task

/**
 * Whether the task failed because a token refresh API call failed
 */
val Task<*>.isRefreshApiFailure: Boolean
    get() {
        // False for auth failures, non-refresh errors and the other refresh failures.
        val error = this.error
        return error is VkLoginHelper.AuthException.RefreshFailure && error.rawError is VKIDRefreshTokenFail.FailedApiCall
    }
