/*
 * Names the two ways a voice channel's streams can be delivered.
 */
package com.ixtefen.android.vodka.model.unity;

/** How the voice server mixes a channel: forwarded streams (SFU) or one mixed stream (MCU). */
public enum ChannelType {
    SFU,
    MCU
}
