/*
 * Declares the operations a web view backend offers. These cover opening views with a URL, four
 * floats and a settings JSON string, and per-id navigation, visibility, JavaScript, user-agent,
 * URL and progress queries. They also cover screenshots, activity lifecycle hooks, permission
 * results, and wiring to an Activity and a Unity messenger.
 */
package app.webview3;

import android.app.Activity;

import com.ixtefen.unity.webview.IUnityMessenger;

public interface WebViewApi {
	void canGoBackward(int webViewId);

	void canGoForward(int webViewId);

	void reload(int webViewId);

	void clearAll();

	void close(int webViewId);

	void closeAll();

	void destroy();

	void fetchUrl(int webViewId);

	void getUserAgent(int webViewId);

	void goForward(int webViewId);

	boolean isActive();

	boolean isRedirected(int webViewId);

	boolean shouldPauseTimers();

	boolean isVisible(int webViewId);

	boolean shouldResumeTimers();

	void onResume();

	void test();

	void onCreate();

	void onDestroy();

	void goBackward(int webViewId);

	void onPause();

	void onStart();

	void onStop();

	/**
	 * Returns an int, while the other per-view methods take an int webViewId.
	 */
	int open(String url, float xRatio, float yRatio, float widthRatio, float heightRatio, String settingsJson);

	void hide(int webViewId);

	void show(int webViewId);

	void redirectTo(int webViewId, String url);

	void runJavascript(int webViewId, String code, String callback, String requestId);

	void setActivity(Activity activity);

	void setMessenger(IUnityMessenger messenger);

	boolean setBooleanFlag(String flag, boolean value);

	void setUserAgent(int webViewId, String userAgent);

	double getProgress(int webViewId);

	String getUrl(int webViewId);

	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results);

	boolean captureScreenshot(int webViewId, String fileName);
}
