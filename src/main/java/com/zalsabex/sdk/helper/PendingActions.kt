/*
 * Queues distinct actions in insertion order; runAll empties the queue before running them, so
 * actions added meanwhile wait.
 */
package com.zalsabex.sdk.helper

internal class PendingActions {
    private val callbacks = LinkedHashSet<PendingAction>()

    fun runAll() {
        val callbacksCopy = callbacks.toList()
        callbacks.clear()
        for (callback in callbacksCopy) {
            callback.run()
        }
    }

    fun add(callback: PendingAction) {
        callbacks.add(callback)
    }
}
