/*
 * Hands out one cookie store per backend host, created on first use, so every request to a host
 * shares the cookies that earlier replies from it set.
 */
package com.zalsabex.sdk.networking

import java.net.CookieManager
import java.net.CookieStore
import java.net.URI

/** The cookies each backend host has set, kept for the life of the process. */
object TokenStore {
    private val stores = HashMap<String, CookieStore>()

    /** The cookie store of url's host; reset empties it first. */
    @Synchronized
    fun getCookieStore(url: String, reset: Boolean): CookieStore {
        // Keyed by host alone, so two urls on the same host share a store whatever their path; a
        // url with no host uses the empty key, and text URI cannot parse throws
        // URISyntaxException.
        val store = stores.getOrPut(URI(url).host.orEmpty()) { CookieManager().cookieStore }
        // Empties the same instance rather than replacing it, so a caller already holding this
        // store sees it cleared.
        if (reset) store.removeAll()
        return store
    }
}
