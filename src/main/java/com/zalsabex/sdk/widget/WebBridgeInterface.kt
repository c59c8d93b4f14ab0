/*
 * Lets each bridge object supply the name it is exposed under.
 */
package com.zalsabex.sdk.widget

/** An object a web page reaches as window.<name>. */
interface WebBridgeInterface {
    fun getName(): String
}
