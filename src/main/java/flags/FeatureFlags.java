/*
 * Holds one process-wide switch in a single shared instance.
 */
package flags;

/** The SDK's logging switch (SdkFacade.setLoggingEnabled): when on, SdkLogger also writes debug and info lines. */
public final class FeatureFlags {
    public static final FeatureFlags instance = new FeatureFlags();

    /**
     * volatile, so a change made on one thread is seen by readers on other threads.
     */
    private volatile boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
