/*
 * Forwards every call to the current WebViewApi held in api. It keeps the activity and the
 * messenger it was given, so a back-end chosen later can be set up the same way. onActivityCreate
 * hands the activity to api and runs its onCreate, and onActivityDestroy clears the activity
 * again. Messages that belong to no single view go to gameObjectName through the messenger; view
 * calls pass the id that open returned.
 */
package com.ixtefen.unity.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.webview2.PageState;
import app.webview3.UnityWebChromeClient;
import app.webview3.UnityWebViewProxy;
import app.webview3.WebViewApi;
import app.webview3.WebViewHost;

/**
 * The web view plug-in's static entry points: the game activity's lifecycle hooks and the calls of
 * the game's C# side. Calls go to one back-end: UnityWebViewActivity through UnityWebViewProxy
 * (the default), or WebViewHost inside the game activity.
 */
public final class WebViewManager {
    /**
     * Package-private, and replaced by setUseWebViewActivity. The synchronized methods lock the
     * class while they read or swap it; the plain forwarders read it without a lock.
     */
    static WebViewApi api = new UnityWebViewProxy();
    /**
     * Used by setUseWebViewActivity and RunOnUiThread; null before onActivityCreate and after
     * onActivityDestroy.
     */
    private static Activity activity;
    /**
     * Kept so that a newly chosen back-end gets the same messenger.
     */
    private static IUnityMessenger messenger;
    /**
     * This and sendConsoleMessagesToUnity are only stored here, for the back-ends to read through
     * the getters.
     */
    private static String nameInJavaScript;
    private static boolean sendConsoleMessagesToUnity;
    /**
     * The target of send; null until setUnitySendMessageGameObjectName is called.
     */
    private static String gameObjectName;

    private WebViewManager() {
    }

    public static synchronized void onActivityCreate(Activity unityActivity) {
        activity = unityActivity;
        // The back-end gets the activity before its onCreate runs.
        api.setActivity(unityActivity);
        api.onCreate();
    }

    public static synchronized void setUnityMessenger(IUnityMessenger unityMessenger) {
        messenger = unityMessenger;
        api.setMessenger(unityMessenger);
    }

    public static void onActivityStart(Activity unityActivity) {
        api.onStart();
    }

    public static void onActivityResume(Activity unityActivity) {
        api.onResume();
    }

    public static void onActivityPause(Activity unityActivity) {
        api.onPause();
    }

    public static void onActivityStop(Activity unityActivity) {
        api.onStop();
    }

    public static synchronized void onActivityDestroy(Activity unityActivity) {
        api.onDestroy();
        // Cleared after the back-end's onDestroy, so RunOnUiThread falls back to the main looper
        // from then on.
        activity = null;
    }

    /**
     * Code 8226 is the file chooser of a page in the game activity.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored here; the chooser result goes to UnityWebChromeClient
        // whichever back-end is current.
        if (requestCode == 8226) {
            UnityWebChromeClient.onFileChooserResult(resultCode, data);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        api.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * True while a page in the game activity shows fullscreen video; the back key goes to the video then.
     */
    public static boolean isShowingCustomView() {
        // Read once into a local, so a concurrent back-end switch can't change it between the type
        // check and the cast.
        WebViewApi current = api;
        if (current instanceof WebViewHost) {
            // Locks the host itself while walking its pageStates.
            synchronized (current) {
                for (PageState state : ((WebViewHost) current).pageStates.values()) {
                    if (state.chromeClient != null && state.chromeClient.customViewShowing) {
                        return true;
                    }
                }
            }
        }
        // A UnityWebViewProxy back-end always gives false here.
        return false;
    }

    /**
     * True while UnityWebViewActivity covers the game activity.
     */
    public static boolean ignoreActivityWindowFocusChanged() {
        return api.isActive();
    }

    /**
     * Chooses the back-end: true for UnityWebViewActivity, false for web views inside the game
     * activity. The views of the other back-end are closed.
     */
    public static synchronized void setUseWebViewActivity(boolean useActivity) {
        // When the back-end asked for is already in use, nothing is destroyed. E.g. useActivity
        // true while api is a UnityWebViewProxy gives true == true, and the method returns.
        if (useActivity == api instanceof UnityWebViewProxy) {
            return;
        }
        // The old back-end is destroyed before the new one takes its place.
        api.destroy();
        api = useActivity ? new UnityWebViewProxy() : new WebViewHost();
        api.setMessenger(messenger);
        // Without a live activity, the new back-end gets neither setActivity nor onCreate here;
        // onActivityCreate does that later.
        if (activity != null) {
            api.setActivity(activity);
            api.onCreate();
        }
    }

    public static void setNameInJavaScript(String name) {
        nameInJavaScript = name;
    }

    public static String getNameInJavaScript() {
        return nameInJavaScript;
    }

    public static void setSendConsoleMessagesToUnity(boolean send) {
        sendConsoleMessagesToUnity = send;
    }

    public static boolean getSendConsoleMessagesToUnity() {
        return sendConsoleMessagesToUnity;
    }

    /**
     * The game object that gets the messages of no single view: testResult, OnClearCache,
     * ForceCloseAll.
     */
    public static void setUnitySendMessageGameObjectName(String name) {
        gameObjectName = name;
    }

    public static void setDebugLog(boolean debugLog) {
        // Sets a static field on UnityWebViewProxy whichever back-end is current; so do the two
        // setters below.
        UnityWebViewProxy.debugLog = debugLog;
    }

    public static void setContentDebugging(boolean contentDebugging) {
        UnityWebViewProxy.contentDebugging = contentDebugging;
    }

    /**
     * 0 draws the view, any other value copies the window's pixels (PixelCopy).
     */
    public static void setCaptureScreenshotImpl(int impl) {
        UnityWebViewProxy.captureScreenshotImpl = impl;
    }

    public static boolean setBooleanFlag(String key, boolean value) {
        return api.setBooleanFlag(key, value);
    }

    public static void send(String method, String parameters) {
        // Read once into a local; with no messenger the message is dropped.
        IUnityMessenger current = messenger;
        if (current != null) {
            current.Send(gameObjectName, method, parameters);
        }
    }

    /**
     * Without a game activity (in UnityWebViewActivity's process) the main looper runs it.
     */
    public static void RunOnUiThread(Runnable runnable) {
        // Read once into a local, because onActivityDestroy may clear the field in the meantime.
        Activity current = activity;
        if (current != null) {
            current.runOnUiThread(runnable);
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Returns the view's id. Position and size are ratios of the screen from its bottom-left
     * corner; settingsJson holds WebViewSettings.
     */
    public static int open(String url, float x, float y, float width, float height, String settingsJson) {
        // E.g. x 0, y 0, width 1 and height 0.5 cover the bottom half of the screen.
        return api.open(url, x, y, width, height, settingsJson);
    }

    public static void close(int webViewId) {
        api.close(webViewId);
    }

    public static void closeAll() {
        api.closeAll();
    }

    public static void show(int webViewId) {
        api.show(webViewId);
    }

    public static void hide(int webViewId) {
        api.hide(webViewId);
    }

    public static boolean isVisible(int webViewId) {
        return api.isVisible(webViewId);
    }

    public static void redirectTo(int webViewId, String url) {
        api.redirectTo(webViewId, url);
    }

    public static boolean isRedirected(int webViewId) {
        return api.isRedirected(webViewId);
    }

    public static void reload(int webViewId) {
        api.reload(webViewId);
    }

    public static void goBackward(int webViewId) {
        api.goBackward(webViewId);
    }

    public static void goForward(int webViewId) {
        api.goForward(webViewId);
    }

    public static void canGoBackward(int webViewId) {
        api.canGoBackward(webViewId);
    }

    public static void canGoForward(int webViewId) {
        api.canGoForward(webViewId);
    }

    public static String getUrl(int webViewId) {
        return api.getUrl(webViewId);
    }

    /**
     * The page's load progress, 0 to 1; -1 for an unknown id.
     */
    public static double getProgress(int webViewId) {
        return api.getProgress(webViewId);
    }

    public static void fetchWebViewURL(int webViewId) {
        api.fetchUrl(webViewId);
    }

    public static void runJavaScript(int webViewId, String code, String callback, String requestId) {
        api.runJavascript(webViewId, code, callback, requestId);
    }

    public static void getUserAgentString(int webViewId) {
        api.getUserAgent(webViewId);
    }

    public static void setUserAgentString(int webViewId, String userAgent) {
        api.setUserAgent(webViewId, userAgent);
    }

    public static boolean captureScreenshot(int webViewId, String fileName) {
        return api.captureScreenshot(webViewId, fileName);
    }

    public static void clearCache() {
        // Exposed to the game as clearCache, but it calls clearAll on the back-end.
        api.clearAll();
    }

    /**
     * Answers testResult "true" or "false": whether WebView works on this device.
     */
    public static void test() {
        api.test();
    }
}
