/*
 * post and get only build an OkHttp Request and hand it to execute. execute adds headers in a
 * fixed order: the caller's headers, then the app id, signature, bearer token and cookies. It then
 * runs the call on the calling thread and stores any Set-Cookie lines the reply carries. Failures
 * to connect or read are logged and answered as null, so callers cannot tell a dead network from
 * an empty body.
 */
package com.zalsabex.sdk.networking

import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.helper.AppHelper
import com.zalsabex.sdk.helper.HashHelper
import com.zalsabex.sdk.helper.SdkLogger
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI

/**
 * The SDK's HTTP transport on OkHttp. Each call blocks and answers the reply body whatever its status (the
 * server puts its errors in the body), or null when no reply came.
 */
class HttpClient private constructor() {
    enum class ContentType { JSON, FORM }

    /**
     * POSTs data as a form or as JSON. With an app key the request carries the app id and an HMAC-SHA256
     * signature of its sorted parameters (of its body for JSON); with requiresAuth, the current session's
     * token as a bearer token; with a cookie store, its cookies, and it keeps the cookies the reply sets.
     */
    @JvmOverloads
    fun post(
        url: String,
        headers: Map<String, String>? = null,
        data: Map<*, *>?,
        sendAppIdHeader: Boolean = false,
        appKey: String? = null,
        cookieStore: CookieStore? = null,
        requiresAuth: Boolean = false,
        contentType: ContentType = ContentType.FORM
    ): String? {
        // Null keys and null values are dropped, so callers can pass optional parameters as null.
        val params = data.orEmpty().filter { it.key != null && it.value != null }
        val body = when (contentType) {
            // JSON sends the filtered map as one object. FORM sends each pair through toString, so
            // the number 5 is sent as "5".
            ContentType.JSON -> ApiClient.GSON.toJson(params).toRequestBody(JSON)
            ContentType.FORM -> FormBody.Builder().apply { params.forEach { (k, v) -> add(k.toString(), v.toString()) } }.build()
        }
        // The body is attached here, because execute reads it back for the signature.
        val request = Request.Builder().url(url).post(body).build()
        return execute(request, headers, sendAppIdHeader, appKey, cookieStore, requiresAuth, contentType == ContentType.JSON)
    }

    /** GETs url with params as its query; the other arguments act as in [post]. */
    @JvmOverloads
    fun get(
        url: String,
        params: Map<*, *>?,
        requiresAuth: Boolean,
        sendAppIdHeader: Boolean = false,
        appKey: String? = null
    ): String? {
        val httpUrl = url.toHttpUrl().newBuilder().apply {
            // Null keys or values are skipped as in post; addQueryParameter encodes the rest.
            params.orEmpty().forEach { (k, v) -> if (k != null && v != null) addQueryParameter(k.toString(), v.toString()) }
        }.build()
        // A GET takes no caller headers or cookie store, and is never treated as JSON, so any
        // signature covers the query string.
        return execute(Request.Builder().url(httpUrl).build(), null, sendAppIdHeader, appKey, null, requiresAuth, false)
    }

    /** What the SDK's web pages add to the WebView's user agent: the SDK's version and the app's id. */
    fun userAgentSuffix(): String = "MSDK/${SdkFacade.getSdkVersion()} (Android; app ${SdkFacade.getAppId()})"

    private fun execute(
        request: Request,
        headers: Map<String, String>?,
        sendAppIdHeader: Boolean,
        appKey: String?,
        cookieStore: CookieStore?,
        requiresAuth: Boolean,
        json: Boolean
    ): String? {
        val builder = request.newBuilder()
        // header() replaces same-named headers, so a caller's Authorization header, for example,
        // is overwritten by the bearer token below.
        headers?.forEach { (k, v) -> builder.header(k, v) }
        if (sendAppIdHeader) builder.header("X-App-Id", SdkFacade.getAppId().orEmpty())
        if (appKey != null) {
            // For JSON the exact body text is signed; otherwise the query string built from the
            // request is signed.
            val signed = if (json) request.bodyToString() else request.buildQueryString()
            builder.header("X-Signature", HashHelper.hmacSha256(appKey, signed))
        }
        // With no current token, no header is added and the request still goes out.
        if (requiresAuth) AppHelper.obtainAccessToken()?.let { builder.header("Authorization", "Bearer $it") }
        // The java.net.URI form of the URL, which is the key the cookie store files and finds
        // cookies by.
        val uri = URI(request.url.toString())
        // An empty list adds no Cookie header; each cookie is sent as name=value, joined by "; ".
        cookieStore?.get(uri)?.takeIf { it.isNotEmpty() }?.let { cookies ->
            builder.header("Cookie", cookies.joinToString("; ") { "${it.name}=${it.value}" })
        }
        return try {
            // execute() blocks, so callers must be off the UI thread, as ApiClient.executeAsync
            // and AsyncHelper are.
            client.newCall(builder.build()).execute().use { response ->
                cookieStore?.let { store ->
                    response.headers("Set-Cookie").forEach { line -> HttpCookie.parse(line).forEach { store.add(uri, it) } }
                }
                // The body is read whatever the status code; use closes the response, and a
                // missing body gives null.
                response.body?.string()
            }
        } catch (e: IOException) {
            // Only IOException is caught here; other exceptions reach the caller.
            SdkLogger.logException(e)
            null
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * One OkHttpClient for all calls, so its connection pool and threads are shared.
         */
        internal val client = OkHttpClient()
        private val INSTANCE = HttpClient()

        @JvmStatic
        fun getInstance(): HttpClient = INSTANCE
    }
}
