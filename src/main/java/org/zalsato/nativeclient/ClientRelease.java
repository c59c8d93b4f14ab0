/*
 * Builds the per-key native path under a release-versioned prefix and rejects keys not shaped like
 * nk_ plus 43 URL-safe characters.
 */
package org.zalsato.nativeclient;

final class ClientRelease {
    static final long VERSION_CODE = 2019118533L;
    static final String NATIVE_PREFIX = "/native/v" + VERSION_CODE + "/";

    static String nativePath(String nativeKey) {
        if (!nativeKey.matches("nk_[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Invalid saved identity");
        }
        return NATIVE_PREFIX + nativeKey + "/";
    }

    private ClientRelease() {}
}
