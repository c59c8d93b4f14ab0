/*
 * Each state carries a fixed number from 1 to 3, returned by getValue instead of its ordinal.
 */
package com.ixtefen.android.vodka.model;

/** Media connection state reported in VodkaVoiceConnect events. */
public enum VodkaConnectState {
    CONNECTED(1),
    DISCONNECTED(2),
    FAILED(3);

    private final int value;

    VodkaConnectState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
