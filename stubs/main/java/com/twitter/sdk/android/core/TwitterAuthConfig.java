// Stand-in for the Twitter Kit sign-in SDK (not served by the registry): only the members the program calls.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
