package com.ixtefen.android.vodka.model.unity;

/** The outcome of one reconnect attempt: its number and the retry limit (-1 = unlimited); success unless a code is set. */
public class ReconnectResult extends BaseResult {
    private final int attempt;
    private final int retryLimit;

    public ReconnectResult(int attempt, int retryLimit) {
        this.attempt = attempt;
        this.retryLimit = retryLimit;
    }

    public int getAttempt() {
        return attempt;
    }

    public int getRetryLimit() {
        return retryLimit;
    }
}
