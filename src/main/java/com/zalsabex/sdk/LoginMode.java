/*
 * A single-value enum. Session.Builder compares loginMode with it before taking a cached token.
 */
package com.zalsabex.sdk;

/** How a Session logs in; LEGACY_ENABLED also takes a token cached by an earlier login. */
public enum LoginMode {
    LEGACY_ENABLED
}
