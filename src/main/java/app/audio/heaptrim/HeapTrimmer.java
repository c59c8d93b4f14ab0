package app.audio.heaptrim;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.ixtefen.android.vodka.diagnostics.VodkaNativeDiagnostics;

import logging.Logger;

/**
 * Trims the native heap through {@link VodkaNativeDiagnostics}, periodically on a
 * dedicated background {@link HandlerThread} and on demand via
 * {@link #onUserLeave(String)}.
 */
public final class HeapTrimmer {
    /**
     * Guards enabled, intervalMs, backendAvailable and the thread fields across configure,
     * disable, onUserLeave and the trim thread.
     */
    private final Object lock = new Object();

    private HandlerThread trimThread;
    private Handler trimHandler;

    private volatile boolean enabled = false;
    private int intervalMs = 0;
    /** When set, each trim is timed and logged. */
    private volatile boolean logTrims = false;

    /**
     * Whether the native backend probe found a usable trim backend. Forced
     * {@code false} whenever the trimmer is disabled.
     */
    private volatile boolean backendAvailable = false;

    /**
     * A periodic trim that reposts itself. Once the re-check under the lock fails, it stops, so a
     * post left queued by an old schedule ends quietly.
     */
    private final Runnable trimTask = new Runnable() {
        @Override
        public void run() {
            int interval;
            Handler handler;
            synchronized (lock) {
                // Stale-runnable guards: re-check under the lock that we are still wanted.
                if (!enabled || intervalMs <= 0 || !backendAvailable) {
                    return;
                }
                interval = intervalMs;
                handler = trimHandler;
            }
            // The native trim runs outside the lock, so a slow trim never holds up configure or
            // disable.
            trimNow("periodic");
            // Reschedule on the handler captured under the lock.
            if (handler != null && interval > 0) {
                // If the thread was quit meanwhile, this post goes to an exiting looper and is
                // dropped, which ends the loop. Under the lock, a schedule that configure posted
                // while the trim ran is replaced, so only one remains.
                synchronized (lock) {
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, interval);
                }
            }
        }
    };

    /**
     * The caller holds the lock. The thread and handler are created at most once until stopThread
     * clears them.
     */
    private void startThread() {
        if (trimThread == null) {
            trimThread = new HandlerThread(
                    "vodka-audio-heap-trim",
                    Process.THREAD_PRIORITY_BACKGROUND);
            trimThread.start();
            trimHandler = new Handler(trimThread.getLooper());
        }
    }

    private void trimNow(String reason) {
        // Without logging, just trim.
        if (!logTrims) {
            VodkaNativeDiagnostics.mallocTrim();
            return;
        }

        // Elapsed time is in microseconds, e.g. 2,500,000 ns becomes 2500.
        long start = System.nanoTime();
        int result = VodkaNativeDiagnostics.mallocTrim();
        long elapsedUs = (System.nanoTime() - start) / 1000L;
        Logger.tag("AudioHeapTrim").debug("malloc_trim(0) reason=%s result=%d elapsedUs=%d", reason, result, elapsedUs);
    }

    private void stopThread() {
        if (trimHandler != null) {
            trimHandler = null;
        }
        if (trimThread != null) {
            // quitSafely still runs messages already due. The re-check in trimTask makes any such
            // trim return early, because enabled, intervalMs or backendAvailable no longer pass.
            trimThread.quitSafely();
            trimThread = null;
        }
    }

    /**
     * Applies the trimmer configuration. Does nothing more than store
     * {@code logTrims} when enabled and interval are unchanged.
     */
    public void configure(boolean enabled, int intervalMs, boolean logTrims) {
        synchronized (lock) {
            // Stored before the unchanged check, so it takes effect even when nothing else
            // changes.
            this.logTrims = logTrims;

            if (enabled == this.enabled && intervalMs == this.intervalMs) {
                // Unchanged configuration; nothing to do.
                return;
            }

            if (trimHandler != null) {
                // Cancels the old schedule before the fields change, so two schedules never run at
                // once.
                trimHandler.removeCallbacks(trimTask);
            }
            this.enabled = enabled;
            this.intervalMs = intervalMs;

            if (!this.enabled) {
                // Disabled: cancel and tear the thread down.
                backendAvailable = false;
                Logger.tag("AudioHeapTrim").info("Audio heap trimmer disabled");
                stopThread();
                return;
            }

            // Probe the native trim backend; 0 means none is usable. The name is only for logging.
            int backend = VodkaNativeDiagnostics.heapTrim(enabled);
            String backendName = VodkaNativeDiagnostics.describeTrimMode(backend);
            backendAvailable = backend != 0;

            if (!backendAvailable) {
                Logger.tag("AudioHeapTrim").warn(
                        "Audio heap trim has no usable native backend on this device; "
                                + "the allocator rejects mallopt(M_PURGE) and bionic does not export "
                                + "malloc_trim. Skipping the periodic schedule entirely \u2014 "
                                + "AUDIO_HEAP_TRIM cannot help here. Note that per-thread allocator "
                                + "state is not reclaimable by any trim; if native heap scales with "
                                + "thread count, reduce or recycle threads instead.");
                stopThread();
                return;
            }

            // A usable backend exists.
            if (this.intervalMs > 0) {
                // Periodic trim.
                startThread();
                // The first periodic trim comes one interval after enabling, not at once.
                trimHandler.postDelayed(trimTask, this.intervalMs);
                Logger.tag("AudioHeapTrim").info("Audio heap trimmer enabled, intervalMs=%d (periodic + on-leave), backend=%s", this.intervalMs, backendName);
            } else {
                // Periodic trim off; only on-leave trims run.
                Logger.tag("AudioHeapTrim").info("Audio heap trimmer enabled, periodic off (on-leave only), backend=%s", backendName);
            }

            // No periodic schedule, so the trim thread is not needed.
            if (this.intervalMs <= 0) {
                stopThread();
            }
        }
    }

    /** Stops the schedule and tears the trim thread down. */
    public void disable() {
        synchronized (lock) {
            enabled = false;
            intervalMs = 0;
            backendAvailable = false;
            if (trimHandler != null) {
                trimHandler.removeCallbacks(trimTask);
            }
            stopThread();
        }
    }

    /**
     * Trims immediately on the calling thread.
     *
     * <p>Skipped when the trimmer is disabled or no usable backend exists.
     */
    public void onUserLeave(String reason) {
        synchronized (lock) {
            // Checked under the lock, but the trim itself runs after release, on the caller's
            // thread.
            if (!enabled || !backendAvailable) {
                return;
            }
        }
        trimNow(reason);
    }
}
