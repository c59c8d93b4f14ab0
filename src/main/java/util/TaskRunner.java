/*
 * Three static executors that all callers share and that are never shut down; their daemon
 * threads, all named VodkaTask, don't keep the process alive.
 */
package util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Background work of the voice client on daemon threads: {@link #execute} runs at once on a pool, {@link #submit}
 * runs tasks one after another in the order given (signaling sends), {@link #schedule} runs later.
 */
public final class TaskRunner {
    private static final ThreadFactory DAEMON = runnable -> {
        Thread thread = new Thread(runnable, "VodkaTask");
        thread.setDaemon(true);
        return thread;
    };
    /**
     * Idle threads are reused, and a new thread starts whenever none is free, so the thread count
     * has no upper bound.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(DAEMON);
    /**
     * A single thread in FIFO order, so one task that blocks holds up every later submit.
     */
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(DAEMON);
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(DAEMON);

    private TaskRunner() {
    }

    public static void execute(Runnable task) {
        POOL.execute(task);
    }

    public static void submit(Runnable task) {
        SERIAL.execute(task);
    }

    public static ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        // The one timer thread runs due tasks one at a time; the returned future can cancel a task
        // that hasn't run yet.
        return TIMER.schedule(task, delay, unit);
    }
}
