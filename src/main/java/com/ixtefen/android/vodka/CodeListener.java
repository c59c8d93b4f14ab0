/*
 * Callback that delivers an integer code together with a message.
 */
package com.ixtefen.android.vodka;

public interface CodeListener {
    void onCodeMessage(int code, String message);
}
