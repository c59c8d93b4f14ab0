/*
 * Adds a reconnect attempt number to BaseResult. The code and message start as success because the
 * constructor runs BaseResult's no-argument constructor implicitly.
 */
package com.ixtefen.android.vodka.model.unity;

/** The outcome of one reconnect attempt: its number and the retry limit (-1 = unlimited); success unless a code is set. */
public class ReconnectResult extends BaseResult {
    private final int attempt;

    public ReconnectResult(int attempt, int retryLimit) {
        this.attempt = attempt;
    }

    public int getAttempt() {
        return attempt;
    }
}
