/*
 * Per-request wrapper over the static send, which picks GET or POST on the shared HttpClient.
 * execute blocks the calling thread. executeAsync moves the call to a background thread and
 * delivers the reply there.
 */
package com.zalsabex.sdk.networking

import bolts.Task
import com.google.gson.Gson

/**
 * One request to the SDK's backend: params sent as the query (GET) or a form (POST). A relative url is resolved
 * against the base url.
 */
class ApiClient(private val method: HttpMethod, private val params: Map<*, *>?) {
    enum class HttpMethod { GET, POST }

    fun interface ResponseCallback {
        fun onResponse(json: String?)
    }

    private var baseUrl = ""

    fun withBaseUrl(url: String?): ApiClient {
        // A null url resets the base to empty, so relative urls are then used as given.
        baseUrl = url.orEmpty()
        return this
    }

    /** Blocks; the reply body, or null when no reply came. */
    fun execute(url: String): String? = send(method, if (url.contains("://")) url else baseUrl + url, params, false, false)

    /** Runs [execute] in the background and hands its reply to callback there. */
    fun executeAsync(url: String, callback: ResponseCallback) {
        // The callback runs on the background thread and gets null when no reply came; moving to
        // the UI thread is up to the callback.
        Task.callInBackground { callback.onResponse(execute(url)) }
    }

    companion object {
        @JvmField
        val GSON = Gson()

        /**
         * Sends body to url. withCache keeps the host's cookies between calls (TokenStore), withAuthorization adds
         * the current session's token.
         */
        @JvmStatic
        fun send(method: HttpMethod, url: String, body: Map<*, *>?, withCache: Boolean, withAuthorization: Boolean): String? {
            val http = HttpClient.getInstance()
            return when (method) {
                // GET never sends or keeps cookies.
                HttpMethod.GET -> http.get(url, body, withAuthorization)
                HttpMethod.POST -> http.post(
                    url,
                    data = body,
                    cookieStore = if (withCache) TokenStore.getCookieStore(url, false) else null,
                    requiresAuth = withAuthorization
                )
            }
        }
    }
}
