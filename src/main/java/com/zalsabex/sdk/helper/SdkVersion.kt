/*
 * Wraps the running API level so callers can test for Oreo (API 26) or later.
 */
package com.zalsabex.sdk.helper

import android.os.Build

object SdkVersion {
    object Checks {
        fun getSdkInt(): Int {
            return Build.VERSION.SDK_INT
        }

        fun isOreoOrLater(): Boolean =
            getSdkInt() >= Build.VERSION_CODES.O
    }
}
