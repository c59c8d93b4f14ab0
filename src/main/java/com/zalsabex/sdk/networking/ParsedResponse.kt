package com.zalsabex.sdk.networking

/**
 * A parsed value together with the JSON text it was parsed from.
 *
 * @param value the parsed value, may be null
 * @param dataJson the JSON string representation of the value
 */
data class ParsedResponse<T>(val value: T?, val dataJson: String)
