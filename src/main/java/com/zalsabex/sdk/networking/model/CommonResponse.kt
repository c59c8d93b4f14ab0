/*
 * Adds the result code to BaseResponse's error; Gson sets code directly, and code keeps SUCCESS
 * when the reply has no "result".
 */
package com.zalsabex.sdk.networking.model

import com.google.gson.annotations.SerializedName
import com.zalsabex.sdk.networking.ResultCode

/** A backend reply with a result code: successful when it has no error and the code is SUCCESS. */
open class CommonResponse : BaseResponse() {
    @SerializedName("result")
    var code = ResultCode.SUCCESS.code
        private set

    /**
     * An empty error with result 8 still gives false.
     */
    val isSuccess: Boolean
        get() = error.isEmpty() && code == ResultCode.SUCCESS.code
}
