/*
 * Callback that reports a channel's join progress: started, succeeded or failed.
 */
package com.ixtefen.android.vodka;

public interface JoinStateListener {
    void onJoinStateChanged(JoinState state, String channelId);

    enum JoinState {
        STARTED,
        SUCCESS,
        FAILED
    }
}
