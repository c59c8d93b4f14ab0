package com.zalsabex.sdk;

public class SdkListeners {

    /**
     * Package-private, so only types in com.zalsabex.sdk can refer to it.
     */
    interface InternalListener {
    }

    public interface ErrorListener {
    }
}
