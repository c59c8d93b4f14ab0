/*
 * A stateless singleton that routes IUnityMessenger calls to FFMainActivity.FFSendToUnity, passing
 * the game object, method and message on unchanged.
 */
package com.soldanor.freefireth;

import com.ixtefen.unity.webview.IUnityMessenger;

/**
 * The web view's way to the game: each message goes through FFMainActivity.FFSendToUnity.
 */
final class UnityMessenger implements IUnityMessenger {
    private static final UnityMessenger INSTANCE = new UnityMessenger();

    /**
     * Returns the one shared instance; the private constructor allows no other.
     */
    static UnityMessenger I() {
        return INSTANCE;
    }

    @Override
    public void Send(String gameObjectName, String methodName, String message) {
        FFMainActivity.FFSendToUnity(gameObjectName, methodName, message);
    }

    private UnityMessenger() {}
}
