/*
 * Extension helpers on OkHttp requests and responses that turn bodies and parameters into strings
 * or maps, returning empty results for a null receiver or a missing body. For methods that permit
 * a body, parameters come from the body text as read by bodyToString; for other methods they come
 * from the URL query. buildQueryString sorts the output of parseQueryParams by key.
 * decodeResponseBody buffers the whole response, gunzips it when the headers declare gzip, and
 * reads from a copy.
 */
package com.zalsabex.sdk.networking

import android.net.Uri
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http.HttpMethod
import okhttp3.internal.http.promisesBody
import okio.Buffer
import okio.GzipSource
import java.io.IOException

/** Reads the request body as a UTF-8 string; "" if there is none or it cannot be written. */
internal fun Request?.bodyToString(): String {
    if (this == null) {
        return ""
    }
    if (!HttpMethod.permitsRequestBody(method)) {
        return ""
    }
    val body = body ?: return ""
    return try {
        Buffer().use { buffer ->
            body.writeTo(buffer)
            buffer.readUtf8()
        }
    } catch (e: IOException) {
        ""
    }
}

internal fun Response?.decodeResponseBody(): String {
    if (this == null || !promisesBody()) return ""
    val body = body ?: return ""
    // Asks for every byte so the full body sits in the source's buffer without being consumed,
    // leaving the response readable afterwards.
    val source = body.source().apply { request(Long.MAX_VALUE) }
    var buffer = source.buffer

    // Decompress the body
    if ("gzip".equals(headers["Content-Encoding"], true)) {
        // Decompresses a clone, so the original buffered bytes stay intact while buffer is
        // repointed to a fresh decompressed Buffer.
        GzipSource(buffer.clone()).use { gzippedResponseBody ->
            buffer = Buffer()
            buffer.writeAll(gzippedResponseBody)
        }
    }
    val charset = body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
    // Read from a copy so the source's own buffer stays intact
    if (buffer == source.buffer) {
        buffer = buffer.clone()
    }
    return buffer.use { it.readString(charset) }
}

internal fun Request?.parseQueryParams(decode: Boolean = true): Map<String, String> {
    if (this == null) {
        return emptyMap()
    }
    return if (HttpMethod.permitsRequestBody(method)) {
        bodyToString().let {
            if (it.isEmpty()) return@let emptyMap()
            // Only the first two pieces after splitting on '=' are kept, so "a=b=c" yields a to b;
            // "flag" is dropped; with repeated keys toMap keeps the last one.
            it.split("&").mapNotNull { v ->
                val pair = v.split("=")
                return@mapNotNull if (pair.size > 1) {
                    val key = pair[0]
                    val value = pair[1].let { value -> if (decode) Uri.decode(value) else value }
                    key to value
                } else {
                    // entries without a value are skipped
                    null
                }
            }.toMap()
        }
    } else {
        // Each query name maps to its first value, or "" when the name has no value.
        url.queryParameterNames.associateWith { url.queryParameter(it) ?: "" }
    }
}

/** Joins the parameters, sorted by key, as "key=value" pairs separated by '&'. */
internal fun Request?.buildQueryString(decode: Boolean = true): String {
    // Example: body "b=2&a=1" gives "a=1&b=2"; values are decoded by default and are not
    // re-encoded here.
    return parseQueryParams(decode).toSortedMap().entries.asSequence()
        .map { it.key to it.value }
        .joinToString("&", transform = { "${it.first}=${it.second}" })
}

internal fun Request?.encodeFormParams(): String {
    if (this == null) {
        return ""
    }
    return if (HttpMethod.permitsRequestBody(method)) {
        bodyToString()
    } else {
        // Keeps URL order, with an absent value written as empty text.
        url
            .queryParameterNames
            .asSequence()
            .map { it to url.queryParameter(it) }
            .joinToString("&", transform = { "${it.first}=${it.second ?: ""}" })
    }
}
