/*
 * Turns raw speaking and silent updates into debounced changes. A true update reports a start at
 * once. A false update arms one timer that reports a stop after silenceDelayMs unless speech
 * resumes. markSpeaking and reset bump a sequence counter, which makes older timers void. Example
 * with 500 ms: true at 0, then false at 100 and 300, reports the stop at 600. A true at 400 would
 * cancel it and report nothing.
 */
package com.ixtefen.android.vodka.engine;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Debounces speaking state changes.
 * Speaking starts immediately and only switches off after the configured delay elapses.
 */
final class SpeakingDebouncer {

    interface SpeakingCallback {
        void onSpeakingChanged(boolean speaking);
    }

    interface TimerScheduler {
        ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit);
    }

    private static final class PendingTimer {
        final long sequence;
        volatile ScheduledFuture<?> future;

        PendingTimer(long sequence) {
            this.sequence = sequence;
        }
    }

    private final SpeakingCallback callback;
    private final TimerScheduler scheduler;

    private volatile long silenceDelayMs = 500L;

    private final AtomicBoolean speaking = new AtomicBoolean(false);
    private final AtomicReference<PendingTimer> pendingTimer = new AtomicReference<>();
    private final AtomicLong sequence = new AtomicLong();

    SpeakingDebouncer(SpeakingCallback callback, TimerScheduler scheduler) {
        this.callback = callback;
        this.scheduler = scheduler;
    }

    private void cancelPending() {
        PendingTimer timer = pendingTimer.getAndSet(null);
        if (timer != null && timer.future != null) {
            timer.future.cancel(false);
        }
    }

    /**
     * A later false while a timer is armed does not push the deadline, so the stop comes
     * silenceDelayMs after the first false that follows speech.
     */
    private void schedulePendingOff() {
        if (!speaking.get() || pendingTimer.get() != null) {
            return;
        }

        long sequenceId = sequence.incrementAndGet();
        PendingTimer newTimer = new PendingTimer(sequenceId);
        // Publishing happens before scheduling, so a timer that fires at once (a zero or tiny
        // delay) finds itself published. If another thread published first, this timer is
        // dropped.
        if (!pendingTimer.compareAndSet(null, newTimer)) {
            return;
        }
        ScheduledFuture<?> future = scheduler.schedule(
                () -> onTimerFired(newTimer),
                silenceDelayMs,
                TimeUnit.MILLISECONDS
        );
        newTimer.future = future;
        // If the sequence moved while scheduling and this timer is still published, it is
        // withdrawn and cancelled. Otherwise the sequence check in onTimerFired stops a stale
        // timer.
        if (sequence.get() != sequenceId && pendingTimer.compareAndSet(newTimer, null)) {
            future.cancel(false);
        }
    }

    private void markSpeaking() {
        cancelPending();
        sequence.incrementAndGet();

        if (speaking.compareAndSet(false, true)) {
            callback.onSpeakingChanged(true);
        }
    }

    /**
     * Acts only if nothing bumped the sequence since arming and this timer is still the published
     * one. getAndSet ensures the stop is reported once.
     */
    private void onTimerFired(PendingTimer timer) {
        if (sequence.get() != timer.sequence) {
            return;
        }
        if (!pendingTimer.compareAndSet(timer, null)) {
            return;
        }
        if (speaking.getAndSet(false)) {
            callback.onSpeakingChanged(false);
        }
    }

    boolean isSpeaking() {
        return speaking.get();
    }

    /**
     * Clears speaking without calling the callback, so a reset reports no stop.
     */
    void reset() {
        cancelPending();
        sequence.incrementAndGet();
        speaking.set(false);
    }

    void setSilenceDelay(long delayMs) {
        this.silenceDelayMs = delayMs;
    }

    void update(boolean isSpeaking) {
        if (isSpeaking) {
            markSpeaking();
        } else {
            schedulePendingOff();
        }
    }
}
