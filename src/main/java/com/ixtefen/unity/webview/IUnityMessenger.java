/*
 * UnityMessenger implements it; WebViewManager keeps one and hands it to its back-end.
 */
package com.ixtefen.unity.webview;

/**
 * Delivers a message to a method of a Unity game object.
 */
public interface IUnityMessenger {
    void Send(String gameObjectName, String methodName, String message);
}
