/*
 * Result codes that each carry a fixed number, returned by getCode, so the number does not depend
 * on the order of the constants. The numbers are grouped by hundreds: 0 to 2 general, 1xx joining,
 * 2xx TCP and signaling, 3xx account.
 */
package com.ixtefen.android.vodka.model;

/** Result and error codes of the voice client, reported to the game through CodeListener. */
public enum ErrorCode {
    SUCCESS(0),
    INVALID_PARAMETER(1),
    MAJOR_LOGIN_FAILED(2),
    JOIN_CHANNEL_FULL(100),
    JOIN_CHANNEL_FAILED(101),
    JOIN_CHANNEL_ALREADY_CONNECTED(102),
    JOIN_CHANNEL_REMOTE_TRICKLE_NOT_RECEIVED(103),
    JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED(104),
    JOIN_CHANNEL_RECEIVED_TRICKLE_ERROR(105),
    TCP_CONNECT_FAILED(200),
    TCP_MESSAGE_RECEIVE_FAILED(201),
    TCP_MESSAGE_PARSE_FAILED(202),
    TCP_MESSAGE_SEND_FAILED(203),
    TCP_RECONNECT_FAIL_AGAIN(204),
    TCP_ClOSE_FAILED(205),
    SIGNALING_STREAM_INIT_FAILED(206),
    ACCOUNT_MULTI_LOGIN(300),
    ACCOUNT_INVALID_CLIENT(301),
    ACCOUNT_IN_BLACKLIST(302),
    ACCOUNT_LEVEL_UP(303),
    ACCOUNT_ROLE_CHANGED(304);

    /**
     * Set once per constant and never changed.
     */
    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
