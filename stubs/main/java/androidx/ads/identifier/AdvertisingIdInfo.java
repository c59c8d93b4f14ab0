// Stand-in for AndroidX's advertising id info (androidx.ads:ads-identifier, not served): the fields a provider reports.
package androidx.ads.identifier;

public final class AdvertisingIdInfo {
    private final String id, providerPackageName;
    private final boolean limitAdTrackingEnabled;

    AdvertisingIdInfo(String id, String providerPackageName, boolean limitAdTrackingEnabled) {
        this.id = id;
        this.providerPackageName = providerPackageName;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public String getId() { return id; }

    public String getProviderPackageName() { return providerPackageName; }

    public boolean isLimitAdTrackingEnabled() { return limitAdTrackingEnabled; }
}
