/*
 * A plain field holder; the advertising id lookup fills it and sends it to the game.
 */
package com.soldanor.freefireth;

/** The onGetAdvertisingId JSON (and getGoogleAdvertisingId's answer); Exception is set on failure. */
class GetAdvertisingIdResult {
    public String AdvertisingId;
    public String ProviderPackageName;
    public boolean IsLimitAdTrackingEnabled;
    /**
     * Stays null when the lookup works.
     */
    public String Exception;
}
