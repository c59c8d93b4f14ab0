/*
 * Converts a dp value to whole pixels using the app's display density.
 */
package com.zalsabex.sdk.exts

import com.zalsabex.sdk.SdkFacade

fun Number.dpToPx(): Int {
    val density = SdkFacade.getAppContext().resources.displayMetrics.density
    // Adding 0.5 before truncating rounds to nearest for positive values: 10 dp at density 2.75
    // gives 27.5 + 0.5, which becomes 28.
    return (toFloat() * density + 0.5f).toInt()
}
