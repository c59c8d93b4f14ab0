/*
 * Adds a helper that runs a continuation on the UI executor, plus two state checks for Bolts
 * tasks.
 */
package com.zalsabex.sdk.exts

import bolts.Continuation
import bolts.Task

fun <T, R> Task<T>.continueOnUiThread(continuation: Continuation<T, R>): Task<R> {
    return continueWith(continuation, Task.UI_THREAD_EXECUTOR)
}

/**
 * Also true for a task that is still running, since it is not yet faulted or cancelled.
 */
val Task<*>.isNotFaultedOrCancelled: Boolean
    get() = isCancelled.not() && isFaulted.not()

/**
 * True only while the task has not finished.
 */
val Task<*>.isOpenTask: Boolean
    get() = isCompleted.not() && isCancelled.not()
