/*
 * Static lookups used across the SDK. All manifest values go through metaData, which reads the
 * app's meta-data bundle and answers null for no context, no bundle or no key. Package checks ask
 * the PackageManager and turn NameNotFoundException into 0 or false. obtainAccessToken reads the
 * in-memory current session; AccountManager puts it in request bodies, and HttpClient puts it in
 * bearer headers.
 */
package com.zalsabex.sdk.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;

/** Facts about the app and the device the SDK asks for: manifest settings, installed packages, network, token. */
public final class AppHelper {
    private AppHelper() {
    }

    /** The app id in the manifest's meta-data "com.zalsabex.sdk.AppId", or null. */
    public static String getAppId(Context context) {
        return metaData(context, "com.zalsabex.sdk.AppId");
    }

    public static String getAppKey() {
        // Uses the SDK's own context, so it is null until the SDK has one.
        return metaData(SdkFacade.getAppContext(), "com.zalsabex.sdk.AppKey");
    }

    public static String getTwitterKey(Context context) {
        return metaData(context, "com.zalsabex.sdk.TwitterConsumerKey");
    }

    public static String getTwitterSecret(Context context) {
        return metaData(context, "com.zalsabex.sdk.TwitterConsumerSecret");
    }

    /** The current session's access token, or null. */
    public static String obtainAccessToken() {
        Session session = Session.getCurrent();
        return session == null || session.getTokenHolder() == null ? null : session.getTokenHolder().getToken();
    }

    /** Whether the device has a connected network; true before the SDK knows its context. */
    public static boolean isNetworkAvailable() {
        Context context = SdkFacade.getAppContext();
        // With no context, answering true lets requests go ahead and fail on their own.
        if (context == null) return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A boxed Integer of the app's own version code; it is 0 only if looking up its own package
     * fails.
     */
    public static Integer getVersionCode(Context context) {
        return getPackageVersionCode(context, context.getPackageName());
    }

    /** The installed package's version code; 0 when it is not installed. */
    public static int getPackageVersionCode(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // getLongVersionCode puts versionCodeMajor in the high 32 bits; the int cast keeps the
            // low 32, the plain versionCode.
            return (int) info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Keeps the web view's inputs above the soft keyboard in the window that shows it. */
    public static void attachToWindow(Window window, WebView webView) {
        // ADJUST_RESIZE shrinks the window's layout while the keyboard shows, and focus lets the
        // web view take input.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        webView.requestFocus();
    }

    private static String metaData(Context context, String name) {
        if (context == null) return null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            Object value = data == null ? null : data.get(name);
            // String.valueOf means a value the manifest parsed as a number, e.g. 12345, still
            // comes back as "12345".
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
