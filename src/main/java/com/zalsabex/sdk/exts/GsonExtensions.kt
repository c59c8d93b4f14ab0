/*
 * Serialises a value to JSON. It falls back to a given string, or to "" in toJsonOrEmpty, when the
 * value is null or Gson throws.
 */
package com.zalsabex.sdk.exts

import com.google.gson.Gson

fun Gson.toJsonOrDefault(value: Any?, default: String): String {
    return value?.let {
        try {
            this.toJson(it)
        } catch (e: Exception) {
            default
        }
    } ?: default
}

fun Gson.toJsonOrEmpty(value: Any?): String = toJsonOrDefault(value, "")
