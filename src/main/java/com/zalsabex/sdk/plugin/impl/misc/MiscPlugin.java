/*
 * Groups the data types of miscellaneous plugin calls; the private constructor keeps the holder
 * itself from being created.
 */
package com.zalsabex.sdk.plugin.impl.misc;

/** Data of the SDK's miscellaneous plugins. */
public final class MiscPlugin {
    private MiscPlugin() {
    }

    /** The account a plugin call acts for. */
    public static class MiscPluginBase {
        public String appId;
        public String accountId;
        public String token;
    }
}
