/*
 * Hosts WebViews stacked over a full-screen activity window and drives them through broadcast
 * intents exchanged with the Unity side of the same app. Intents from onCreate and onNewIntent go
 * through handleIntent: they are queued, and once ready is set they are dispatched in order to a
 * handler chosen by action, with each reply broadcast through sendToUnity, which stamps this
 * process id. Each view is keyed by one integer id in both webViews and pageStates, and layout,
 * show and hide, screenshots and JavaScript calls look up both maps by that id. Lifecycle
 * callbacks pause and resume views that are not hidden, keep the system bars hidden, and report
 * closing, back presses and configuration changes. JavaScript calendar permission requests pass
 * from a JSON message through a pending table keyed by request code to a reply delivered on the UI
 * thread.
 */
package com.ixtefen.unity.webview;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import app.webview2.ViewState;
import app.webview2.PageState;
import app.webview2.JsResponse;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.webview2.JsRequest;

import app.webview3.LayoutListener;
import app.webview3.SystemUiVisibilityListener;
import app.webview3.UnityWebChromeClient;
import app.webview3.FinishCheckTask;
import app.webview3.PermissionRequestTask;
import app.webview3.PermissionReturn;
import app.webview3.TouchListener;
import app.webview3.IntentReceiver;
import app.webview3.WebViewFlags;
import app.webview3.IntentHandler;
import app.webview3.PageMessage;
import app.webview3.IdStringPair;
import app.webview3.ActivityWebViewHost;
import app.webview3.UnityWebViewCallback;
import app.webview3.JsBridge;
import app.webview3.IntentHandlerMap;
import app.webview3.EvaluateJsCallback;
import app.webview3.ScreenshotCallback;
import app.webview3.ReadyRunnable;
import app.webview3.WindowInsetsListener;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Activity holding every WebView of the process; its static fields outlive a single instance and
 * are reset or read across recreation.
 */
public class UnityWebViewActivity extends Activity {

    private static final String TAG = "UWVActivity";

    /**
     * Static, so it persists across instances; set from the debug_log extra in handleIntent and
     * gates every debug Log call, including logIntent.
     */
    public static boolean debugLog = false;
    /**
     * Set from the content_debugging extra and read by createWebView when each view is built,
     * through the app-wide setWebContentsDebuggingEnabled switch.
     */
    public static boolean contentDebugging = false;

    /**
     * Set by finishActivity and reset in onCreate; onDestroy sends close_all with force=true when
     * the activity is destroyed without finishActivity having run.
     */
    public static boolean finishRequested = false;
    /**
     * Set when a dispatched intent carries another process's pid; onDestroy then sends no
     * close_all broadcast.
     */
    public static boolean suiciding = false;

    /**
     * Flags applied before API 30 in onAttachedToWindow, kept so onWindowFocusChanged can reapply
     * the same set when focus returns; stays 0 on API 30 and above.
     */
    public static int systemUiVisibility = 0;

    /**
     * Built from a null bundle until createWebView replaces it with the flags of the latest
     * created view, so these settings are activity-wide and the last creation wins.
     */
    public WebViewFlags flags = new WebViewFlags(null);

    /**
     * Keyed by the web view id; the same id keys pageStates, and loops that need both skip ids
     * missing from either.
     */
    public final HashMap<Integer, WebView> webViews = new HashMap<>();
    /**
     * Keyed by permission request code, one entry per code at a time; added before
     * requestPermissions and removed by handlePermissionResult or on failure.
     */
    public final HashMap<Integer, PageMessage> pendingPermissions = new HashMap<>();
    /**
     * Also the monitor for get, put and the permission result loop, so readers on other threads
     * see whole updates.
     */
    public volatile HashMap<Integer, PageState> pageStates = new HashMap<>();
    /**
     * Ids with a capture underway: add in captureScreenshot refuses a second capture of the same
     * view and remove in finishScreenshot lets the result go out once. onDestroy clears it so late
     * results are dropped.
     */
    public final HashSet<Integer> screenshotsInProgress = new HashSet<>();
    public final Gson gson = new Gson();

    /**
     * System bar insets, read only on API 30 and above by calculateLayoutParams; while null,
     * layout uses the full root size.
     */
    public Insets insets = null;

    /**
     * Until this is true, handleIntent only queues intents and dispatches none of them.
     */
    public volatile boolean ready = false;
    /**
     * FIFO of intents waiting for dispatch; it is also the lock for queue access inside
     * handleIntent.
     */
    public volatile LinkedList<Intent> pendingIntents = new LinkedList<>();

    /**
     * Cleared in onStart right before the ping_req broadcast goes out.
     */
    public boolean pingAnswered = false;

    public final TouchListener touchListener = new TouchListener(this);
    public final IntentReceiver intentReceiver = new IntentReceiver(this);
    public final IntentHandlerMap intentHandlers = new IntentHandlerMap(this);

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        // Apply flags passed to Activity
        Intent intent = getIntent();
        if (intent != null) {
            // The same flag is checked again after setContentView below; makeTransparent26 does
            // nothing unless the device runs API 26.
            Bundle bundleFlags = intent.getBundleExtra("web_view_flags");
            if (bundleFlags != null) {
                if (bundleFlags.getBoolean("enforce_transparent_background_26", false)) {
                    makeTransparent26();
                }
            }
        }

        // Setup touch listener
        FrameLayout rootView =
                (FrameLayout) getWindow().getDecorView().getRootView();
        // Touches on the root view, which also parents every WebView added by createWebView, go to
        // touchListener.
        rootView.setOnTouchListener(touchListener);

        // These statics may still hold values from a previous instance in this process, so each
        // new activity starts from false.
        finishRequested = false;
        suiciding = false;

        if (debugLog) {
            Log.i(TAG, "onCreate");
        }

        // Make web view data directory unique between processes with suffix
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Gives this process its own WebView data directory named after the process.
                // WebView throws IllegalStateException when it was already initialized in the
                // process, and that case is ignored.
                WebView.setDataDirectorySuffix(Application.getProcessName());
            } catch (IllegalStateException exception) {
                // ignore
            }
        }

        // Create view for Activity
        Context context = getApplicationContext();
        Resources resources = context.getResources();
        // The layout id is looked up by name at run time instead of through a generated resource
        // constant.
        int resource = resources.getIdentifier("activity_unity_web_view", "layout", context.getPackageName());
        setContentView(resource);

        // Apply flags passed to Activity
        intent = getIntent();
        if (intent != null) {
            Bundle flagsBundle = intent.getBundleExtra("web_view_flags");
            if (flagsBundle != null) {
                if (flagsBundle.getBoolean("enforce_transparent_background_26", false)) {
                    makeTransparent26();
                }
            }
        }

        // Register Broadcast receiver
        IntentFilter filters = new IntentFilter();
        filters.addAction("ping_resp");
        filters.addAction("test");
        filters.addAction("clear_all");
        filters.addAction("open");
        filters.addAction("close");
        filters.addAction("close_all");
        filters.addAction("reload");
        filters.addAction("redirect_to");
        filters.addAction("show");
        filters.addAction("hide");
        filters.addAction("run_javascript");
        filters.addAction("can_go_backward");
        filters.addAction("can_go_forward");
        filters.addAction("go_backward");
        filters.addAction("go_forward");
        filters.addAction("capture_screenshot");
        filters.addAction("get_ua");
        filters.addAction("set_ua");
        filters.addAction("fetch_webview_url");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered as not exported, so only this app's broadcasts reach it. createIntent sets
            // the package so replies still arrive.
            registerReceiver(intentReceiver, filters, RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 the flag is not enforced, so a sender must hold the app's own
            // signature permission instead.
            registerReceiver(intentReceiver, filters, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        intent = getIntent();
        // The launching intent goes through the same queue as later ones, so it waits until ready
        // is set.
        handleIntent(intent);

        logIntent("onCreate", intent);

        ((FrameLayout) getWindow().getDecorView().getRootView()).post(new ReadyRunnable(this));
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Any failure while hiding the bars is swallowed so attaching still completes and the
            // insets listener below is installed.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // The layout flags let content draw behind the bars, and immersive sticky shows
                // the bars only briefly after a swipe.
                systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                View decorView = getWindow().getDecorView();
                getWindow()
                        .getDecorView()
                        .setSystemUiVisibility(systemUiVisibility);
                decorView.setOnSystemUiVisibilityChangeListener(
                        new SystemUiVisibilityListener(this));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30 the insets controller is used instead of visibility flags: content
                // is laid out edge to edge and the bars reappear transiently on a swipe.
                getWindow().setDecorFitsSystemWindows(false);
                getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
                getWindow()
                        .getInsetsController()
                        .setSystemBarsBehavior(
                                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } catch (Throwable throwable) {
            // ignore
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Installed outside the try, so it is registered on API 30 and above even when hiding
            // the bars threw.
            getWindow()
                    .getDecorView()
                    .getRootView()
                    .setOnApplyWindowInsetsListener(new WindowInsetsListener(this));
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Passing zero for both animations shows the activity without a transition.
        overridePendingTransition(0, 0);

        if (debugLog) {
            Log.i(TAG, "onStart");
        }

        // Layout is recomputed at each start because the root size may differ from when the views
        // were last placed.
        refreshLayouts();

        // Views hidden by hideWebView stay paused, and only the others resume. resumeTimers
        // acts on every WebView in the process.
        for (Map.Entry<Integer, WebView> entry : webViews.entrySet()) {
            WebView webView = entry.getValue();
            PageState pageState = getPageState(entry.getKey());

            if (webView == null || pageState == null) {
                continue;
            }
            if (pageState.hidden) {
                continue;
            }

            try {
                webView.onResume();
                webView.resumeTimers();
            } catch (Throwable exception) {
                // A failure on one view is reported to Unity and the loop goes on to the next
                // view.
                logError(entry.getKey(), "@onUnityWebViewActivityStart(): " + entry.getKey(), exception);
            }
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // A FinishCheckTask is scheduled on the main looper one second after each start.
        handler.postDelayed(new FinishCheckTask(this), 1000);

        pingAnswered = false;
        // Reset before ping_req is sent; sendToUnity adds this process id to the broadcast.
        sendToUnity(createIntent("ping_req"));
    }

    @Override
    public final void onResume() {
        super.onResume();

        overridePendingTransition(0, 0);

        if (debugLog) {
            Log.i(TAG, "onResume");
        }

        // Layout is refreshed on resume as well as on start and on regaining window focus.
        refreshLayouts();
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (debugLog) {
            Log.i(TAG, "onPause");
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Clearing first makes finishScreenshot drop any capture result that arrives from now on;
        // it also checks isDestroyed.
        screenshotsInProgress.clear();

        if (debugLog) {
            Log.i(TAG, "onDestroy");
        }

        // Unregistering before the views are destroyed stops further broadcasts from reaching this
        // activity while it tears them down.
        unregisterReceiver(intentReceiver);
        destroyWebViews();

        // Skipped when this instance finished because of another process's pid. force is the
        // inverse of finishRequested, so a destroy that did not go through finishActivity reports
        // force=true.
        if (!suiciding) {
            Intent intentFinish = createIntent("close_all");
            intentFinish.putExtra("force", !finishRequested);
            sendToUnity(intentFinish);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (debugLog) {
            // Stays empty for any orientation other than landscape or portrait.
            String orientation = "";
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = "landscape";
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientation = "portrait";
            }
            Log.i(
                    TAG,
                    "onConfigurationChanged: orientation: " + orientation);
            Log.i(
                    TAG,
                    "onConfigurationChanged: screen: "
                            + newConfig.screenWidthDp
                            + " * "
                            + newConfig.screenHeightDp);
        }

        FrameLayout rootView =
                (FrameLayout) getWindow()
                        .getDecorView()
                        .getRootView();

        // A new LayoutListener is added on every configuration change and is called on the root's
        // next global layout pass.
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(
                new LayoutListener(this, rootView));

        // Requests a redraw of the root at the new configuration.
        rootView.invalidate();

        Intent intent = createIntent("on_configuration_changed");
        // The whole Configuration object is sent, since Configuration is Parcelable.
        intent.putExtra("configuration", newConfig);
        sendToUnity(intent);
    }

    @Override
    public final void onBackPressed() {
        boolean customViewShowing = false;
        // Back is consumed while any page's chrome client reports a custom view showing; one such
        // page among all of them is enough.
        if (pageStates != null && pageStates.size() > 0) {
            for (PageState pageState : pageStates.values()) {
                if (pageState == null) {
                    continue;
                }
                UnityWebChromeClient style = pageState.chromeClient;
                if (style == null) {
                    continue;
                }
                if (style.customViewShowing) {
                    customViewShowing = true;
                }
            }
        }
        // super.onBackPressed is never called: the activity closes only through finishActivity,
        // after Unity has been sent back_pressed.
        if (customViewShowing) {
            return;
        }
        Intent intent = createIntent("back_pressed");
        sendToUnity(intent);
        finishActivity();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logIntent("onNewIntent", intent);
        handleIntent(intent);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 8226 is handled, and it goes to the chrome client's static file
        // chooser handler; other codes are ignored.
        switch (requestCode) {
            case 8226: {
                UnityWebChromeClient.onFileChooserResult(resultCode, data);
                break;
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (debugLog) {
            Log.i(TAG, "onStop");
        }

        // Mirror of onStart: only views not hidden are paused here, since hideWebView already
        // paused the hidden ones. pauseTimers is process-wide, so one call halts timers for all
        // views.
        for (Map.Entry<Integer, WebView> entry : webViews.entrySet()) {
            WebView webView = entry.getValue();
            PageState status = getPageState(entry.getKey());
            if (webView == null || status == null) {
                continue;
            }
            if (status.hidden) {
                continue;
            }
            try {
                webView.onPause();
                webView.pauseTimers();
            } catch (Throwable throwable) {
                logError(entry.getKey(), "@onUnityWebViewActivityStop(): " + entry.getKey(), throwable);
            }
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (debugLog) {
            Log.i(TAG, "onWindowFocusChanged: " + hasFocus);
        }

        // The bars may come back while focus is away, so each time focus returns they are hidden
        // again by the same path onAttachedToWindow uses for the API level.
        if (hasFocus) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    getWindow()
                            .getDecorView()
                            .setSystemUiVisibility(systemUiVisibility);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    getWindow().setDecorFitsSystemWindows(false);
                    getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
                    getWindow()
                            .getInsetsController()
                            .setSystemBarsBehavior(
                                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } catch (Throwable throwable) {
                // ignore
            }
        }

        // Window focus returning is also a point where the root may have a new size, so layouts
        // are recomputed.
        if (hasFocus) {
            refreshLayouts();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // With flags present and processing disabled, pending JavaScript requests stay in
        // pendingPermissions and their promises get no reply.
        if (flags != null && !flags.processPermissionRequests) {
            Log.i(TAG, "onRequestPermissionsResult: skip handlePermissionResult because permission request processing is disabled");
        } else {
            try {
                if (handlePermissionResult(requestCode, permissions, grantResults)) {
                    Log.i(TAG, "onRequestPermissionsResult: handled by permission request flow, requestCode=" + requestCode);
                }
            } catch (Throwable t) {
                Log.e(TAG, "onRequestPermissionsResult: handlePermissionResult", t);
            }
        }

        // Independently of the flag above, results for code 8227 go to every page's chrome client
        // while the pageStates lock is held.
        if (requestCode == 8227) {
            synchronized (pageStates) {
                for (PageState s : pageStates.values()) {
                    if (s != null && s.chromeClient != null) {
                        s.chromeClient.onPermissionsResult(permissions, grantResults);
                    }
                }
            }
        }
    }

    public final boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removing up front means each code is answered at most once; an unknown code returns
        // false and nothing is replied.
        PageMessage pendingRequest = pendingPermissions.remove(requestCode);
        if (pendingRequest == null) return false;

        boolean granted = false;
        try {
            String requestedPermission = pendingRequest.permission;
            if (permissions != null && grantResults != null) {
                // Only the entry naming the requested permission counts. If it is absent, such as
                // the empty arrays Android passes when the dialog is interrupted, the answer stays
                // denied.
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if (requestedPermission.equals(permissions[i])) {
                        granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "handlePermissionResult", t);
        }

        // Reached even when matching threw, so a found entry always leads to returnPermission.
        returnPermission(pendingRequest.viewId, pendingRequest.promiseId, granted);
        return true;
    }

    public final void requestPermissionFromJavaScript(int viewId, String promiseId, String permission) {
        try {
            // Maps a JavaScript permission name, compared ignoring case, to a numeric code and
            // manifest permission; only the two calendar names are recognized.
            IdStringPair pair = null;

            // Permission names that come from JavaScript.
            if ("ReadCalendar".equalsIgnoreCase(permission)) {
                pair = new IdStringPair(8484, Manifest.permission.READ_CALENDAR);
            } else if ("WriteCalendar".equalsIgnoreCase(permission)) {
                pair = new IdStringPair(8485, Manifest.permission.WRITE_CALENDAR);
            }

            if (pair == null) {
                Log.w(TAG, "requestPermissionFromJavaScript: unsupported permission=" + permission);
                // An unrecognized name is answered as denied at once, without touching
                // pendingPermissions.
                returnPermission(viewId, promiseId, false);
                return;
            }

            // The request itself is posted to the UI thread as a task carrying the view id,
            // promise id and pair.
            runOnUiThread(new PermissionRequestTask(this, viewId, promiseId, pair));

        } catch (Throwable t) {
            // Any failure settles the promise as denied rather than leaving it open.
            Log.e(TAG, "requestPermissionFromJavaScript", t);
            returnPermission(viewId, promiseId, false);
        }
    }

    public static boolean tryHandlePermissionMessage(UnityWebViewActivity activity, int viewId, String message) {
        // Returns true only for a JSON object with a RequestPermission key; plain text, JSON
        // without that key and parse errors return false. For example
        // {"RequestPermission":"ReadCalendar","PromiseId":"p1"} is handled; a missing PromiseId
        // becomes an empty string, which returnPermission then declines to answer.
        if (message != null && message.length() > 0) {
            try {
                JSONObject object = new JSONObject(message);
                if (object.has("RequestPermission")) {
                    activity.requestPermissionFromJavaScript(
                            viewId,
                            object.optString("PromiseId", ""),
                            object.optString("RequestPermission", ""));
                    return true;
                }
            } catch (Throwable t) {
                Log.w(TAG, "tryHandlePermissionMessage", t);
            }
        }
        return false;
    }

    public final void destroyWebViews() {
        // Each view is detached from its parent before destroy; any exception, such as a null
        // parent, is ignored so the remaining views are still destroyed.
        for (WebView view : webViews.values()) {
            if (view != null) {
                try {
                    ((FrameLayout) view.getParent()).removeView(view);
                    view.destroy();
                } catch (Throwable throwable) {
                    // ignore
                }
            }
        }
        // Both maps are emptied, so later lookups by id find nothing and handleIntent will close
        // the activity after its next drain.
        webViews.clear();
        pageStates.clear();
    }

    public final void finishActivity() {
        if (debugLog) {
            Log.i(TAG, "_finish()\n" + Log.getStackTraceString(new Throwable()));
        }
        // Set before finish so that onDestroy sends close_all with force=false.
        finishRequested = true;
        finish();
        overridePendingTransition(0, 0);
    }

    public final void refreshLayouts() {
        for (Integer id : webViews.keySet()) {
            PageState pageState = getPageState(id);
            if (pageState == null) {
                continue;
            }

            // Ids without a page state are skipped above. The view's existing params object is
            // changed in place and set again, which makes the view request a new layout.
            WebView webView = webViews.get(id);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
            calculateLayoutParams(pageState, layoutParams);

            webView.setLayoutParams(layoutParams);
        }
    }

    public final void calculateLayoutParams(PageState pageState, FrameLayout.LayoutParams layoutParams) {
        FrameLayout rootView = (FrameLayout) getWindow().getDecorView().getRootView();
        // Page geometry is stored as fractions of the root's measured size; before the root's
        // first measure these sizes are zero and so are the results.
        float screenWidth = (float) rootView.getMeasuredWidth();
        float screenHeight = (float) rootView.getMeasuredHeight();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets != null) {
            if (debugLog) {
                Log.i(TAG, "calculateWebViewLayoutParams: " + screenWidth + " * " + screenHeight);
                Log.i(TAG, "calculateWebViewLayoutParams: " + insets.toString());
                Log.i(TAG, "calculateWebViewLayoutParams: ignore insets during layout if windowed: " + flags.ignoreInsetsDuringLayoutIfWindowed);
                Log.i(TAG, "calculateWebViewLayoutParams: isInMultiWindowMode: " + isInMultiWindowMode());
                Log.i(TAG, "calculateWebViewLayoutParams: isInPictureInPictureMode: " + isInPictureInPictureMode());
            }

            // With this flag set and the activity in multi-window or picture-in-picture mode,
            // insets are ignored and the fractions apply to the full root.
            if (flags.ignoreInsetsDuringLayoutIfWindowed && (isInMultiWindowMode() || isInPictureInPictureMode())) {
                layoutParams.leftMargin = (int) (pageState.offsetX * screenWidth);
                layoutParams.bottomMargin = (int) (pageState.offsetY * screenHeight);
                layoutParams.width = (int) (pageState.width * screenWidth);
                layoutParams.height = (int) (pageState.height * screenHeight);
            } else {
                // Otherwise fractions apply to the area inside the insets, shifted by the left and
                // bottom insets. Example: root height 1920, insets top 80 and bottom 120, offsetY
                // 0.1 and height 0.5 give inner height 1720, bottomMargin 172+120=292 and height
                // 860.
                screenWidth = screenWidth - (insets.left + insets.right);
                screenHeight = screenHeight - (insets.top + insets.bottom);

                layoutParams.leftMargin = (int) (pageState.offsetX * screenWidth + insets.left);
                layoutParams.bottomMargin = (int) (pageState.offsetY * screenHeight + insets.bottom);
                layoutParams.width = (int) (pageState.width * screenWidth);
                layoutParams.height = (int) (pageState.height * screenHeight);
            }
        } else {
            // Before API 30, or before insets are known, fractions apply to the whole root:
            // offsetX 0.1 and width 0.5 on a 1080 wide root give leftMargin 108 and width 540.
            // Margins count from the lower-left because views use BOTTOM|LEFT gravity.
            layoutParams.leftMargin = (int) (pageState.offsetX * screenWidth);
            layoutParams.bottomMargin = (int) (pageState.offsetY * screenHeight);
            layoutParams.width = (int) (pageState.width * screenWidth);
            layoutParams.height = (int) (pageState.height * screenHeight);
        }
    }

    public final synchronized void handleIntent(Intent intent) {
        if (intent != null) {
            // Debug switches are taken from any intent that carries them, even one that is only
            // queued this time.
            if (intent.hasExtra("debug_log")) {
                debugLog = intent.getBooleanExtra("debug_log", false);
            }

            if (intent.hasExtra("content_debugging")) {
                contentDebugging = intent.getBooleanExtra("content_debugging", false);
            }
        }

        // Every non-null intent is queued first, so order is the same whether dispatch happens now
        // or on a later call.
        if (intent != null) {
            synchronized (pendingIntents) {
                logIntent("queued intent", intent);
                pendingIntents.addLast(intent);
            }
        }

        // A call made before ready only queues; the next call that finds ready set drains
        // everything queued so far.
        if (ready) {
            synchronized (pendingIntents) {
                while (!pendingIntents.isEmpty()) {
                    Intent pendingIntent = pendingIntents.pollFirst();
                    String pendingAction = pendingIntent.getAction();

                    // A nonzero activity_pid other than this process's id makes this instance
                    // finish and mark itself suiciding, yet the intent is still dispatched below.
                    int pid = pendingIntent.getIntExtra("activity_pid", 0);
                    if (pid != 0) {
                        if (pid != Process.myPid()) {
                            suiciding = true;

                            if (debugLog) {
                                Log.i(
                                        TAG,
                                        String.format(
                                                "%d is suiciding, having peer %d",
                                                Process.myPid(),
                                                pid));
                            }

                            finish();
                        }
                    }

                    if (pendingAction == null) {
                        continue;
                    }
                    // Handlers are chosen by action; null and unknown actions are dropped, and a
                    // handler returning null sends nothing because sendToUnity ignores null.
                    IntentHandler handler = intentHandlers.get(pendingAction);
                    if (handler == null) {
                        continue;
                    }
                    Intent message = handler.execute(pendingIntent);
                    sendToUnity(message);
                }

                // After the drain, an activity with no views left closes itself through
                // finishActivity.
                if (webViews.isEmpty()) {
                    finishActivity();
                }
            }
        }
    }

    public static String saveScreenshot(Context context, String path, Bitmap bitmap) throws IOException {
        FileOutputStream out = null;
        // Writes path plus ".jpg" under the app's external files directory at JPEG quality 100 and
        // returns the absolute path; FileOutputStream fails if a directory in path does not exist.
        try {
            File fileDirectory = context.getExternalFilesDir(null);
            if (fileDirectory == null) {
                throw new IllegalStateException("External files directory is unavailable");
            }
            File file = new File(fileDirectory, path + ".jpg");
            out = new FileOutputStream(file);

            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IllegalStateException("Failed to encode screenshot JPEG");
            }
            out.flush();

            return file.getAbsolutePath();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Locks this activity and then the map; putPageState takes the two locks in the same order.
     */
    public final synchronized PageState getPageState(int viewId) {

        synchronized (pageStates) {
            return pageStates.get(viewId);
        }
    }

    public final synchronized void putPageState(int viewId, PageState status) {
        // Each store also broadcasts update_status with the id and the new state. Field changes
        // made directly on a stored state, such as hidden in showWebView, are not broadcast.
        synchronized (pageStates) {
            pageStates.put(viewId, status);

            Intent intent = createIntent("update_status");
            intent.putExtra("web_view_id", viewId);
            intent.putExtra("web_view_status", status);
            sendToUnity(intent);
        }
    }

    public final void sendToUnity(Intent intent) {
        // Null is ignored, which lets handlers return null for no reply. Every outgoing intent
        // carries this process id as activity_pid, the extra handleIntent compares on incoming
        // intents.
        if (intent != null) {
            intent.putExtra("activity_pid", Process.myPid());
            logIntent("send to UnityPlayerActivity", intent);
            sendBroadcast(intent);
        }
    }

    public final Intent createIntent(String action) {
        Intent intent = new Intent();
        // Limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        intent.setAction(action);
        return intent;
    }

    public final Intent createUnityMessage(int viewId, String method, String parameters) {
        // Wraps a call to a named Unity method with one string argument under the send_to_unity
        // action, tagged with the view id.
        Intent intent = createIntent("send_to_unity");
        intent.putExtra("web_view_id", viewId);
        intent.putExtra("unity_method", method);
        intent.putExtra("unity_method_parameters", parameters);
        return intent;
    }

    public final Intent captureViewBitmap(final int viewId, final String path, WebView webView) {
        try {
            // Drawing errors become a failure message with the exception message, or the class
            // name when that is null, so this method returns an intent in both cases.
            return createUnityMessage(viewId, "OnCaptureScreenshotSuccess", drawScreenshot(this, path, webView));
        } catch (Throwable throwable) {
            return createUnityMessage(viewId, "OnCaptureScreenshotFailure", throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage());
        }
    }

    /**
     * Draws the whole parent, then crops the view's rectangle. The top edge is rebuilt from the
     * bottom margin: a parent height of 1920, height 870 and bottomMargin 254 give y=796. A crop
     * outside the parent throws, and the caller reports it as a failure message. Returns the file.
     */
    public static String drawScreenshot(Context context, final String path, WebView webView) throws IOException {
        Bitmap screenShot = null;
        Bitmap bitmap = null;

        try {
            FrameLayout frameLayout = (FrameLayout) webView.getParent();
            screenShot = Bitmap.createBitmap(frameLayout.getWidth(), frameLayout.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(screenShot);
            frameLayout.draw(canvas);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
            int x = layoutParams.leftMargin;
            int y = frameLayout.getHeight() - layoutParams.height - layoutParams.bottomMargin;
            int w = layoutParams.width;
            int h = layoutParams.height;

            // The crop is a new bitmap, so the full parent drawing can be recycled independently
            // in the finally block.
            bitmap = Bitmap.createBitmap(screenShot, x, y, w, h);

            return saveScreenshot(context, path, bitmap);
        } finally {
            // Both bitmaps are recycled on success too, after the JPEG has been written.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (screenShot != null && !screenShot.isRecycled()) {
                screenShot.recycle();
            }
        }
    }

    public final void captureScreenshotPixelCopy(final int viewId, final String path, final WebView webView) {
        // PixelCopy from a window needs API 26; older devices take the View.draw path and finish
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent intent = captureViewBitmap(viewId, path, webView);
            finishScreenshot(viewId, intent);
            return;
        }

        // A view that has not been laid out has no area to copy, so it takes the View.draw path as
        // well.
        if (webView.getWidth() <= 0 || webView.getHeight() <= 0) {
            logWebViewMessage(viewId, "@captureScreenshot(): PixelCopy has an invalid WebView size, falling back to View.draw");
            Intent intent = captureViewBitmap(viewId, path, webView);
            finishScreenshot(viewId, intent);
            return;
        }

        Bitmap bitmap = null;
        try {
            int[] locationInWindow = new int[2];
            // PixelCopy reads window coordinates, so the source is the view's window position plus
            // its size: a view at (0, 840) sized 1080*1080 gives the rectangle (0, 840, 1080,
            // 1920).
            webView.getLocationInWindow(locationInWindow);
            Rect srcRect = new Rect(
                    locationInWindow[0],
                    locationInWindow[1],
                    locationInWindow[0] + webView.getWidth(),
                    locationInWindow[1] + webView.getHeight()
            );
            bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
            // The copy completes asynchronously on the main looper and the result goes to
            // ScreenshotCallback, which is given the bitmap, path and view; this method returns
            // before it runs.
            PixelCopy.request(
                    getWindow(),
                    srcRect,
                    bitmap,
                    new ScreenshotCallback(this, viewId, path, bitmap, webView),
                    new Handler(Looper.getMainLooper())
            );
        } catch (Throwable throwable) {
            // When the request itself throws, the unused bitmap is released here and the View.draw
            // path produces the result.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

            PageState pageState = getPageState(viewId);
            if (pageState != null && pageState.extraLog) {
                logError(viewId, "@captureScreenshot(): PixelCopy request failed, falling back to View.draw", throwable);
            }
            finishScreenshot(viewId, captureViewBitmap(viewId, path, webView));
        }
    }

    public final void finishScreenshot(final int viewId, final Intent intent) {
        // Removing the id marks the capture finished, so a second call for the same capture, or
        // one after onDestroy cleared the set, returns without sending.
        if (!screenshotsInProgress.remove(viewId)) {
            return;
        }

        // A result arriving while the activity is finishing or destroyed is dropped.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        sendToUnity(intent);
    }

    public final Intent runJavaScript(final JsRequest params) {
        final int viewId = params.webViewId;
        final WebView webView = webViews.get(viewId);

        logWebViewMessage(
                params.webViewId,
                "@runJavaScript(): execute " + params.callback + ": " + params.webViewId);

        // A missing view is answered at once with an error JsResponse that echoes the request's
        // callback and id.
        if (webView == null) {
            JsResponse response = new JsResponse();
            response.error = "WebView is null: " + params.webViewId;
            response.callback = params.callback;
            response.id = params.id;
            return createUnityMessage(
                    params.webViewId,
                    "OnJavaScriptResult",
                    gson.toJson(response));
        }

        try {
            logWebViewMessage(params.webViewId, "?evaluateJavascript()");
            // evaluateJavascript reports its value later through EvaluateJsCallback, so a
            // successful dispatch returns null and nothing is sent now.
            webView.evaluateJavascript(
                    params.code,
                    new EvaluateJsCallback(this, params));
            logWebViewMessage(params.webViewId, "!evaluateJavascript()");
            return null;
        } catch (Throwable e) {
            final PageState pageState = getPageState(params.webViewId);
            if (pageState != null && pageState.extraLog) {
                logError(params.webViewId, "@evaluateJavascript()", e);
            }
            // An exception thrown while dispatching is reported the same way as a missing view,
            // with its message as the error.
            JsResponse response = new JsResponse();
            response.error = e.getMessage();
            response.callback = params.callback;
            response.id = params.id;
            return createUnityMessage(
                    params.webViewId,
                    "OnJavaScriptResult",
                    gson.toJson(response));
        }
    }

    /**
     * Only pages with extraLog set report messages. logError reports regardless of state.
     */
    public final void logWebViewMessage(int viewId, String message) {
        PageState pageState = getPageState(viewId);
        if (pageState == null || !pageState.extraLog) {
            return;
        }
        Intent intent = createUnityMessage(viewId, "OnWebViewMessage_Android", message);
        sendToUnity(intent);
    }

    public final void logError(int viewId, String context, Throwable throwable) {
        // The text is context, exception class and message, for example "@_show():
        // java.lang.IllegalStateException: msg".
        Intent intent = createUnityMessage(
                viewId,
                "OnWebViewMessage_Android",
                context + ": " + throwable.getClass().getName() + ": " + throwable.getMessage());
        sendToUnity(intent);
    }

    public static void logIntent(String prefix, Intent intent) {
        if (!debugLog) {
            return;
        }
        if (intent == null) {
            Log.i(TAG, prefix + ": intent is null");
            return;
        }

        // Each extra is printed through Bundle.get, which reads values of any type.
        Log.i(TAG, prefix + ": action " + intent.getAction());

        Bundle extras = intent.getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                Log.i(TAG, String.format("%s: %s %s", prefix, key, extras.get(key)));
            }
        }
    }

    /**
     * The hidden flag is updated even while revealPending is set. Such a page's view is left hidden and
     * paused.
     */
    public static void showWebView(final UnityWebViewActivity activity, final int viewId) {
        final PageState pageState = activity.getPageState(viewId);
        if (pageState == null) {
            return;
        }
        pageState.hidden = false;

        if (pageState.revealPending) {
            return;
        }
        WebView view = activity.webViews.get(viewId);
        if (view == null) {
            return;
        }
        // The view is resumed before it becomes visible, the reverse of hideWebView, which pauses
        // first and then hides.
        try {
            view.onResume();
            view.resumeTimers();
        } catch (Throwable throwable) {
            activity.logError(viewId, "@_show()", throwable);
        }
        view.setVisibility(View.VISIBLE);
        // Focus moves to the shown view so it receives key input.
        view.requestFocus();
    }

    public static void hideWebView(final UnityWebViewActivity activity, final int viewId) {
        final PageState pageState = activity.getPageState(viewId);
        if (pageState == null) {
            return;
        }
        // Hidden views are skipped by onStart and onStop, so this pause holds across lifecycle
        // changes until showWebView.
        pageState.hidden = true;

        if (pageState.revealPending) {
            return;
        }
        WebView view = activity.webViews.get(viewId);
        if (view == null) {
            return;
        }
        try {
            view.onPause();
            view.pauseTimers();
        } catch (Throwable throwable) {
            activity.logError(viewId, "@_hide()", throwable);
        }
        // GONE rather than INVISIBLE, so the view takes no space in the root and receives no
        // touches.
        view.setVisibility(View.GONE);
    }

    public static Intent captureScreenshot(final UnityWebViewActivity activity, final int viewId, final String path, final int method) {
        // Returns an intent to send now, or null when the result comes later or was already
        // handled.
        final WebView view = activity.webViews.get(viewId);
        if (view == null) {
            return activity.createUnityMessage(viewId, "OnCaptureScreenshotFailure", "WebView is unavailable");
        }
        // Set.add returns false when the id is present, which rejects a second capture of the same
        // view until the first one finishes.
        if (!activity.screenshotsInProgress.add(viewId)) {
            return activity.createUnityMessage(viewId, "OnCaptureScreenshotFailure", "Screenshot capture is already in progress");
        }

        try {
            // Any nonzero method asks for PixelCopy on API 26 and above; method 0 or an older
            // device draws synchronously.
            if (method != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.captureScreenshotPixelCopy(viewId, path, view);
                return null;
            }
            Intent intent = activity.captureViewBitmap(viewId, path, view);
            // The synchronous result is returned only if the id was still marked; if onDestroy
            // cleared it meanwhile, null is returned.
            if (activity.screenshotsInProgress.remove(viewId)) {
                return intent;
            }
            return null;
        } catch (Throwable throwable) {
            Intent intent = activity.createUnityMessage(viewId, "OnCaptureScreenshotFailure", throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage());
            if (activity.screenshotsInProgress.remove(viewId)) {
                return intent;
            }
            return null;
        }
    }

    public static void createWebView(final UnityWebViewActivity activity, ViewState params, Bundle flagsBundle) {
        // Flags are replaced for the whole activity at each view creation, not stored per view.
        activity.flags = new WebViewFlags(flagsBundle);
        if (activity.flags.enforceTransparentBackground26) activity.makeTransparent26();

        // Position and size arrive as fractions of the root and are turned into pixels by
        // calculateLayoutParams.
        PageState pageState = new PageState();
        pageState.url = params.url;
        pageState.offsetX = params.x;
        pageState.offsetY = params.y;
        pageState.width = params.width;
        pageState.height = params.height;

        try {
            // Applies to every WebView in the app, using the value from the latest
            // content_debugging extra.
            WebView.setWebContentsDebuggingEnabled(contentDebugging);

            pageState.extraLog = params.extraLog;
            pageState.allowAudioCapture = params.allowAudioCapture;
            pageState.allowVideoCapture = params.allowVideoCapture;
            pageState.allowReadSystemCalendar = params.allowReadSystemCalendar;
            pageState.allowWriteSystemCalendar = params.allowWriteSystemCalendar;
            pageState.gameObjectName = params.gameObjectName;

            WebView webView = new WebView(activity);
            // The view is registered before setup finishes; if a later step throws, it stays in
            // the map and the page state below is still stored.
            activity.webViews.put(params.webViewId, webView);
            // Without hardware acceleration the view draws into a software layer.
            if (!params.hardwareAcceleration) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // Bottom-left gravity makes leftMargin and bottomMargin the view's offsets from the
            // root's lower-left corner.
            layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;

            FrameLayout frameLayout = (FrameLayout) activity.getWindow().getDecorView().getRootView();
            if (activity.flags.enforceTransparentBackground26) clearBackground(frameLayout);

            activity.calculateLayoutParams(pageState, layoutParams);
            // Views are added to the window's root in creation order, so a later view is drawn
            // above earlier ones.
            frameLayout.addView(webView, layoutParams);

            // A view created with deferredDisplay starts hidden with revealPending set. show and hide then change
            // only its hidden flag.
            if (params.deferredDisplay) {
                pageState.deferredDisplay = true;
                pageState.revealPending = true;
                webView.setVisibility(View.GONE);
            } else {
                frameLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                webView.requestFocus();
            }

            // Cookie acceptance is global to CookieManager, so the latest view's useCookie applies
            // to all; third-party acceptance is set for this view.
            CookieManager.getInstance().setAcceptCookie(params.useCookie);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, params.useCookie);

            // JavaScript and DOM storage are enabled for each created view; zoom follows
            // params.scaling, the on-screen zoom buttons are never shown and text zoom is fixed at
            // 100 percent.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(params.scaling);
            webView.getSettings().setBuiltInZoomControls(params.scaling);
            webView.getSettings().setTextZoom(100);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setMediaPlaybackRequiresUserGesture(!params.autoPlayMedia);

            // The bridge object is exposed to page scripts under the given name only when a
            // non-empty name is supplied.
            if (params.nameInJavaScript != null && params.nameInJavaScript.length() > 0) {
                webView.addJavascriptInterface(new JsBridge(activity, params.webViewId), params.nameInJavaScript);
            }

            webView.setBackgroundColor(Color.TRANSPARENT);
            // With this mode, pages loaded over HTTPS do not load resources over plain HTTP.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            // Force dark is turned off where the WebView supports the setting, so pages render in
            // their own colors.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
            }

            webView.setWebViewClient(new UnityWebViewCallback(activity, params.webViewId));
            // The chrome client is kept in PageState, where onBackPressed and permission results
            // look it up.
            pageState.chromeClient = new ActivityWebViewHost(activity, params.webViewId);
            webView.setWebChromeClient(pageState.chromeClient);

            webView.loadUrl(params.url);

            // The new view is resumed together with process-wide timers, which an earlier hide or
            // stop may have paused.
            webView.onResume();
            webView.resumeTimers();
        } catch (Throwable ignored) {
        }

        // Stored after the try, so the state and its update_status broadcast happen even when
        // setup threw.
        activity.putPageState(params.webViewId, pageState);
    }

    public static void requestPermissionOnUiThread(UnityWebViewActivity activity, int viewId, String promiseId, String name, int requestCode) {
        try {
            // requestCode is the key this request will use in pendingPermissions.
            PageState pageState = activity.getPageState(viewId);
            if (pageState == null) {
                Log.w(TAG, "requestPermissionOnUiThread: missing status for webViewId=" + viewId);
                activity.returnPermission(viewId, promiseId, false);
                return;
            }
            boolean allowed = false;
            // Each calendar permission needs the page's matching allow flag; any other name stays
            // not allowed and is refused.
            if (Manifest.permission.READ_CALENDAR.equals(name)) {
                allowed = pageState.allowReadSystemCalendar;
            } else if (Manifest.permission.WRITE_CALENDAR.equals(name)) {
                allowed = pageState.allowWriteSystemCalendar;
            }
            if (!allowed) {
                Log.w(TAG, "requestPermissionOnUiThread: not allowed for webViewId=" + viewId);
                activity.returnPermission(viewId, promiseId, false);
                return;
            }

            // Before API 23 permissions are granted at install time, so they count as granted.
            boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                activity.returnPermission(viewId, promiseId, true);
                return;
            }
            // Only one outstanding request per code: a second one while the first is pending is
            // denied at once rather than queued.
            if (activity.pendingPermissions.containsKey(requestCode)) {
                Log.w(TAG, "requestPermissionOnUiThread: pending requestCode=" + requestCode);
                activity.returnPermission(viewId, promiseId, false);
                return;
            }

            // The entry goes in before the dialog opens so handlePermissionResult finds it when
            // onRequestPermissionsResult arrives.
            activity.pendingPermissions.put(requestCode, new PageMessage(viewId, promiseId, name));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = new String[] { name };
                activity.requestPermissions(permissions, requestCode);
            } else {
                activity.pendingPermissions.remove(requestCode);
                activity.returnPermission(viewId, promiseId, true);
            }
        } catch (Throwable t) {
            Log.e(TAG, "requestPermissionOnUiThread", t);
            // The entry is removed on failure so the code is free for the next request.
            activity.pendingPermissions.remove(requestCode);
            activity.returnPermission(viewId, promiseId, false);
        }
    }

    public final void returnPermission(int webViewId, String promiseId, boolean granted) {
        // A null or empty promise id gets only a warning and no reply to the page.
        if (promiseId != null && promiseId.length() > 0) {
            try {
                PermissionReturn permissionReturn = new PermissionReturn(this, webViewId, promiseId, granted);
                // Runs at once on the main thread, otherwise it is posted to the UI thread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    permissionReturn.run();
                } else {
                    runOnUiThread(permissionReturn);
                }
            } catch (Throwable t) {
                Log.e(TAG, "returnPermissionToJavaScript: schedule", t);
            }
        } else {
            Log.w(TAG, "returnPermissionToJavaScript: missing promiseId for webViewId=" + webViewId);
        }
    }

    public static String quoteJs(String value) {
        // Produces a single-quoted JavaScript literal; null becomes the empty literal.
        if (value == null) {
            return "''";
        }
        // Backslashes are doubled first so the escapes added afterwards are not doubled again; for
        // example a'b becomes 'a\'b' and a line break becomes \n.
        return "'" + value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r") + "'";
    }

    public final void makeTransparent26() {
        // Acts only on API level 26 exactly: the window becomes translucent with no dimming, and
        // the decor and content view backgrounds are cleared; errors are ignored.
        if (Build.VERSION.SDK_INT == 26) {
            try {
                getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getWindow().setDimAmount(0.0f);
                getWindow().setFormat(PixelFormat.TRANSLUCENT);
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                if (attrs != null) {
                    attrs.dimAmount = 0.0f;
                    attrs.format = PixelFormat.TRANSLUCENT;
                    getWindow().setAttributes(attrs);
                }
                clearBackground(getWindow().getDecorView());
                clearBackground(findViewById(android.R.id.content));
            } catch (Throwable ignored) {
            }
        }
    }

    public static void clearBackground(View v) {
        // Also limited to API 26; a null view is skipped and errors are ignored, so callers may
        // pass views that may not exist.
        if (Build.VERSION.SDK_INT == 26 && v != null) {
            try {
                v.setBackgroundColor(0x00000000);
                v.setBackground(new ColorDrawable(0x00000000));
            } catch (Throwable ignored) {
            }
        }
    }
}
