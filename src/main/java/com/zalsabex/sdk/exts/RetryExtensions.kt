package com.zalsabex.sdk.exts

import tasks.Task2

/**
 * Replaces any earlier condition and returns the same instance for chaining.
 */
fun <R> RetryTask<R>.withCondition(condition: (Task2<R?>) -> Boolean): RetryTask<R> {
    setCondition(condition)
    return this
}

fun <R> retryTask (
    retryCount: Int,
    taskFactory: () -> Task2<R?>
): RetryTask<R> = RetryTask(retryCount, taskFactory)
