/*
 * The start time is taken when the object is built, so join durations are measured from then.
 */
package com.ixtefen.android.vodka;

/** The join in progress: whether the microphone starts open, and when the join began. */
class JoinContext {
    final boolean microphoneOn;
    final long startMs = System.currentTimeMillis();

    JoinContext(boolean microphoneOn) {
        this.microphoneOn = microphoneOn;
    }
}
