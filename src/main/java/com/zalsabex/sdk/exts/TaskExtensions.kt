package com.zalsabex.sdk.exts

import async.AsyncContinuation
import async.AsyncResult
import tasks.Task2

fun AsyncResult.continueOnExecutor(continuation: AsyncContinuation): AsyncResult {
    return continueWith(continuation, AsyncResult.mainExecutor)
}

/**
 * This is true unless the task is cancelled or faulted, so a successfully completed task also
 * counts.
 */
val Task2<*>.isPendingState: Boolean
    get() = isCancelled.not() && isFaulted.not()

val AsyncResult.isOpenTask: Boolean
    get() = isDone.not() && isCancelled.not()
