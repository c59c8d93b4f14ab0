/*
 * A file-private function object that hands a response string and target class to
 * ApiResponse.parseTyped and returns its result unchanged.
 */
package com.zalsabex.sdk.registration.model

import com.zalsabex.sdk.networking.ApiResponse
import results.JsonResult

/**
 * Parser for responses of any type
 */
private object UserRequirementParser :
    (String, Class<Any>) -> JsonResult<*>? {
    override fun invoke(
        response: String,
        clazz: Class<Any>
    ): JsonResult<*>? {
        return ApiResponse.parseTyped(response, clazz)
    }
}
