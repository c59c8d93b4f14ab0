/*
 * The cancelled flag is checked when each job starts on Task.BACKGROUND_EXECUTOR, so work already
 * running finishes; the flag is never cleared, so cancelAll is final for this instance.
 */
package tasks

import bolts.Task
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Runs requests in the background until cancelAll: from then on, work not yet started is dropped. */
class RequestExecutor {
    private val cancelled = AtomicBoolean()

    fun executor(): Executor = Executor { work -> Task.BACKGROUND_EXECUTOR.execute { if (!cancelled.get()) work.run() } }

    fun cancelAll() = cancelled.set(true)
}
