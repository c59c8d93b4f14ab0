/*
 * Six session states, each with the fixed int code sent to the game. isClosed groups the three
 * terminal states, counting both error endings as closed.
 */
package com.zalsabex.sdk;

/** Where a Session stands; the code is what the game is told. */
public enum SessionState {
    CREATED(0),
    OPENING(1),
    TOKEN_AVAILABLE(2),
    CLOSED(3),
    CLOSED_WITH_ERROR(4),
    INSPECTION_WITH_ERROR(5);

    private final int code;

    SessionState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isClosed() {
        return this == CLOSED || this == CLOSED_WITH_ERROR || this == INSPECTION_WITH_ERROR;
    }
}
