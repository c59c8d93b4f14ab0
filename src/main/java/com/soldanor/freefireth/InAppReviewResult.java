/*
 * A plain field holder for the review flow's reply; the two flags tell which step failed, and the
 * exception fields describe why.
 */
package com.soldanor.freefireth;

/** The onInAppReviewCallback JSON: no failure flag set when the review flow finished. */
class InAppReviewResult {
    public boolean RequestFailure;
    public boolean LaunchFailure;
    public String ExceptionType;
    public String ExceptionMessage;
}
