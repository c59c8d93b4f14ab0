/*
 * Sends a request through ApiClient and decodes the raw body straight into the requested class
 * with Gson; requestObject is executeRequest with caching and authorization off.
 */
@file:JvmName("RequestExecutorKt")

package com.zalsabex.sdk.networking

import com.ixtefen.pay.android.PaymentResultType
import errors.RegistrationException

@Throws(RegistrationException::class)
internal fun <T> requestObject(
    requestType: ApiClient.HttpMethod,
    url: String,
    params: Map<*, *>,
    clazz: Class<T>
): T {
    return executeRequest(
        requestType,
        url,
        params,
        clazz
    )
}

@Throws(RegistrationException::class)
internal fun <T> executeRequest(
    requestType: ApiClient.HttpMethod = ApiClient.HttpMethod.POST,
    url: String,
    params: Map<*, *>,
    clazz: Class<T>,
    withCache: Boolean = false,
    withAuthorization: Boolean = false
): T {
    // Null keys or values are dropped: {a=1, b=null} sends only a.
    val body = params.filter { it.key != null && it.value != null }
    val res = ApiClient.send(
        requestType,
        url,
        body,
        withCache,
        withAuthorization
    ) ?: ""
    // A null reply became "" above, so null and empty bodies both end here.
    if (res.isEmpty()) {
        throw RegistrationException(PaymentResultType.NETWORK_RESPONSE_PARSE_FAIL)
    }
    return ApiClient.GSON.fromJson(res, clazz)
}
