/*
 * Formats a byte as two lowercase hex digits, where masking with 0xFF turns -1 into ff.
 */
package com.zalsabex.sdk.helper

internal fun Byte.toHex() = "%02x".format(toInt() and 0xFF)
