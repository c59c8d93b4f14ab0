/*
 * Declares an empty internal class with no members or behavior.
 */
package com.zalsabex.sdk.networking

internal class NetworkConstants
