/*
 * Callback that delivers a boolean outcome together with a message.
 */
package com.ixtefen.android.vodka;

public interface FlagListener {
    void onFlagMessage(boolean flag, String message);
}
