/*
 * Three states of channel membership: idle, joining and joined.
 */
package com.ixtefen.android.vodka.model;

/** Where the client stands with its channel. */
public enum ChannelState {
    CHANNEL_STATE_IDLE,
    CHANNEL_STATE_JOINING,
    CHANNEL_STATE_JOINED
}
