/*
 * Wraps the receiving result type and a message into a JsonResult failure with an unconstrained
 * value type.
 */
package com.zalsabex.sdk.exts

import com.ixtefen.pay.android.PaymentResultType
import results.JsonResult

fun PaymentResultType.toFailure(message: String): JsonResult.Failure<*> {
    return JsonResult.failure<Any>(this, message)
}
