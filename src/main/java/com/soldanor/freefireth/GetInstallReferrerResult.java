/*
 * A plain field holder for the install referrer reply; fields left unset keep the Java defaults,
 * null for strings and 0 or false otherwise.
 */
package com.soldanor.freefireth;

/** The onGetInstallReferrer JSON; ResponseCode stays -1 (service disconnected) when no service answered. */
class GetInstallReferrerResult {
    public int ResponseCode = -1;
    public String InstallReferrer;
    public long ReferrerClickTimeSeconds;
    public long AppInstallTimeSeconds;
    public boolean InstantExperienceLaunched;
    public String Exception;
}
