/*
 * A single deferred unit of work, run by PendingActions.runAll.
 */
package com.zalsabex.sdk.helper

internal interface PendingAction {
    fun run()
}
