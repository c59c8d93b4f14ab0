/*
 * Returns true if any argument is empty or whitespace-only; with no arguments it returns false.
 */
package com.zalsabex.sdk.exts

fun anyBlank(vararg strings: String): Boolean = strings.any { it.isBlank() }
