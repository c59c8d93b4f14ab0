/*
 * Declares the three events a registration form reports to whoever opened it.
 */
package com.zalsabex.sdk.registration

import results.JsonResult

/** What the registration form reports: shown, closed (0 closed, 1 cancelled) and its result. */
interface ResultCallback {
    fun onDialogShown()
    fun onDialogClosed(closeType: Int)
    fun onResult(result: JsonResult<*>)
}
