/*
 * Names the channel environment kind, which has a single constant.
 */
package com.ixtefen.android.vodka.model.unity;

/** The kind of channel environment; only the simple one exists. */
public enum ChannelEnvType {
    SIMPLE
}
