/*
 * Runs a task from the factory and, while the condition accepts the finished task and retries
 * remain, runs a fresh one. The last task is then handed to the caller's continuation. With
 * retryCount 2 the factory runs at most three times. With the default condition it runs once, and
 * the default factory yields a cancelled task.
 */
package com.zalsabex.sdk.exts

import bolts.Continuation
import bolts.Task

class RetryTask<R> (
    private val retryCount: Int,
    private var taskFactory: (() -> Task<R?>) = { Task.cancelled() }
) {
    private var condition: (Task<R?>) -> Boolean = { _ -> false }

    private fun attempt(count: Int): Task<R?> {
        return taskFactory().continueWithTask(Continuation<R?, Task<R?>> { task ->
            if (condition(task) && count > 0) {
                attempt(count - 1)
            } else {
                task
            }
        })
    }

    fun continueWith(continuation: Continuation<R?, Task<R?>>): Task<R?> {
        return attempt(retryCount).continueWithTask(continuation)
    }

    fun setCondition(condition: (Task<R?>) -> Boolean) {
        this.condition = condition
    }
}
