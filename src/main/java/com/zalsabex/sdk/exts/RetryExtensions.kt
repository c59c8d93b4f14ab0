/*
 * Builds a RetryTask from a retry count and a task factory. withCondition sets its retry test and
 * returns the same instance, so calls can be chained.
 */
package com.zalsabex.sdk.exts

import bolts.Task

fun <R> RetryTask<R>.withCondition(condition: (Task<R?>) -> Boolean): RetryTask<R> {
    setCondition(condition)
    return this
}

fun <R> retryTask (
    retryCount: Int,
    taskFactory: () -> Task<R?>
): RetryTask<R> = RetryTask(retryCount, taskFactory)
