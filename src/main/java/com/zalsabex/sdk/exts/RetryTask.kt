package com.zalsabex.sdk.exts

import tasks.Continuation
import tasks.Task2

class RetryTask<R> (
    private val retryCount: Int,
    private var taskFactory: (() -> Task2<R?>) = { Task2.cancelled() }
) {
    // By default it never retries, and the default factory yields a cancelled task.
    private var condition: (Task2<R?>) -> Boolean = { _ -> false }

    // The factory runs at most count + 1 times while the condition holds; for example, retryCount
    // 2 allows three attempts.
    private fun attempt(count: Int): Task2<R?> {
        return taskFactory().continueWithTask(Continuation<R?, Task2<R?>> { task ->
            if (condition(task) && count > 0) {
                attempt(count - 1)
            } else {
                task
            }
        })
    }

    fun continueWith(continuation: Continuation<R?, Task2<R?>>): Task2<R?> {
        return attempt(retryCount).continueWithTask(continuation)
    }

    fun setCondition(condition: (Task2<R?>) -> Boolean) {
        this.condition = condition
    }
}
