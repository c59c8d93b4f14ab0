/*
 * Turns web view calls into PendingActions and delivers them to UnityWebViewActivity, choosing the
 * route by the status phase. Launching actions start the activity when it is not running. Actions
 * are queued while it starts or finishes. Once onActivityReady has marked it ready and drained the
 * queue, actions are broadcast as package-limited intents. A local PageState per id mirrors what
 * was opened, hidden or closed, so getters such as getUrl and isVisible answer without a round
 * trip. setActivity must come first: while no activity is set, open returns -1 and dispatchAction
 * drops everything. Static helpers rescale touch MotionEvents and write debug logs when debugLog
 * is on.
 */
package app.webview3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import app.webview2.JsRequest;
import app.webview2.PageState;
import app.webview2.ViewState;

import com.ixtefen.unity.webview.IUnityMessenger;
import com.ixtefen.unity.webview.UnityWebViewActivity;
import com.ixtefen.unity.webview.WebViewManager;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public final class UnityWebViewProxy implements WebViewApi {
    /**
     * Shared by all instances and created lazily by getMainHandler; read it through that method
     * rather than directly.
     */
    public static Handler mainHandler;
    /**
     * Each key is used as the intent action for the receiver stored under it. setActivity
     * registers them all and onDestroy unregisters them all.
     */
    public final BroadcastReceiverMap receivers = new BroadcastReceiverMap(this);
    public final Gson gson = new Gson();
    public static volatile UnityWebViewProxy instance = null;
    /**
     * Maps web view id to its last known PageState, and every read or write locks this map.
     */
    public volatile HashMap<Integer, PageState> pageStates = new HashMap();
    /**
     * Raw phase value. It starts at 1, launching sets 2, onActivityReady sets 3, and killing the
     * activity's process sets 4. dispatchAction and isActive pass it through
     * IndexUtils.toZeroBased before comparing.
     */
    public volatile int status = 1;
    /**
     * 0 means no pid is known. onActivityReady sets it only while it is 0, and the kill path in
     * dispatchAction resets it to 0.
     */
    public volatile int activityPid = 0;
    public Activity activity;
    public IUnityMessenger messenger;
    /**
     * FIFO of actions that arrived while the activity was starting or finishing. It is guarded by
     * its own lock and drained in order by onActivityReady.
     */
    public final LinkedList<PendingAction> pendingActions = new LinkedList();
    /**
     * While true, dispatchAction does not finish the activity when no web views are left.
     * test sets it.
     */
    public volatile boolean testing = false;
    /**
     * Copied as-is into every capture_screenshot request.
     */
    public static volatile int captureScreenshotImpl;
    public static boolean debugLog = false;
    /**
     * Looked up once, on the class of the first activity that needs it, then reused by every
     * instance.
     */
    public static volatile Method setUseStartStopMethod = null;
    /**
     * Collects setBooleanFlag values. Each open attaches this bundle and rebuilds flags from it,
     * so a flag set after an open only reaches later opens.
     */
    public final Bundle flagsBundle = new Bundle();
    public WebViewFlags flags;
    public static volatile boolean contentDebugging = false;
    /**
     * Last id handed out. open pre-increments it, so the first id is 1 and 0 is never issued.
     */
    public volatile int nextWebViewId = 0;
    /**
     * Set by clearAll so the empty-map finish check in dispatchAction does not fire while
     * clearing.
     */
    public boolean clearing = false;

    @Override
    public final void setUserAgent(int webViewId, String ua) {
        // Builds its own extras instead of calling sendAction because the request also carries the
        // ua string. It is not a launching action, so it is dropped while the activity is not
        // running.
        Bundle extras = new Bundle();
        extras.putInt("web_view_id", webViewId);
        extras.putString("ua", ua);
        this.dispatchAction(new PendingAction(webViewId, "set_ua", extras, false));
    }

    @Override
    public final void getUserAgent(int webViewId) {
        // Only sends the request; no value comes back from this call.
        this.sendAction(webViewId, "get_ua");
    }

    @Override
    public final void close(int webViewId) {
        this.sendAction(webViewId, "close");
    }

    /**
     * Returns the URL stored in url, or an empty string for an unknown id.
     */
    @Override
    public final String getUrl(int webViewId) {
        PageState pageState = this.getPageState(webViewId);
        return pageState != null ? pageState.url : "";
    }

    /**
     * The load progress, 0 to 1; -1.0 means the id is unknown.
     */
    @Override
    public final double getProgress(int webViewId) {
        PageState pageState = this.getPageState(webViewId);
        return pageState != null ? pageState.progress : -1.0D;
    }

    @Override
    public final boolean isActive() {
        // True for the zero-based states 1 and 2, which dispatchAction treats as "starting, queue"
        // and "ready, broadcast".
        int state = IndexUtils.toZeroBased(this.status);
        return 1 == state || 2 == state;
    }

    @Override
    public final boolean setBooleanFlag(String key, boolean value) {
        if (debugLog) {
            Log.v("UWVActivityProxy", "setBooleanFlag: " + key + ": " + value);
        }

        // A null or empty key stores nothing and returns false. Repeating a key overwrites its
        // earlier value.
        if (key != null && key.length() > 0) {
            this.flagsBundle.putBoolean(key, value);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int open(String url, float xRatio, float yRatio, float widthRatio, float heightRatio, String paramsJson) {
        // Without an activity nothing is dispatched and no id is used up.
        if (this.activity == null) {
            return -1;
        } else {
            int id;
            // Locking makes concurrent opens receive distinct ids.
            synchronized (this) {
                id = ++this.nextWebViewId;
            }

            PageState pageState = new PageState();
            pageState.url = url;
            pageState.visible = true;
            WebViewSettings parsedSettings;
            // Null or empty JSON falls back to a default WebViewSettings.
            if (paramsJson != null && paramsJson.length() > 0) {
                parsedSettings = gson.fromJson(paramsJson, WebViewSettings.class);
            } else {
                parsedSettings = new WebViewSettings();
            }

            pageState.extraLog = parsedSettings.ExtraLog;
            pageState.gameObjectName = parsedSettings.UnitySendMessageGameObjectName;
            // With DeferredDisplay both deferredDisplay and revealPending are set. Otherwise they
            // keep whatever PageState starts with.
            if (parsedSettings.DeferredDisplay) {
                pageState.deferredDisplay = true;
                pageState.revealPending = true;
            }

            // ViewState is the parcel sent to the activity. The PageState stays in this process
            // and is stored only when dispatchAction actually launches or broadcasts the open.
            ViewState viewState = new ViewState(id);
            viewState.url = url;
            viewState.x = xRatio;
            viewState.y = yRatio;
            viewState.width = widthRatio;
            viewState.height = heightRatio;
            viewState.nameInJavaScript = WebViewManager.getNameInJavaScript();
            viewState.scaling = parsedSettings.Scaling;
            viewState.useCookie = parsedSettings.UseCookie;
            viewState.deferredDisplay = parsedSettings.DeferredDisplay;
            viewState.extraLog = parsedSettings.ExtraLog;
            viewState.autoPlayMedia = parsedSettings.AutoPlayMedia;
            viewState.hardwareAcceleration = parsedSettings.HardwareAcceleration;
            viewState.allowAudioCapture = parsedSettings.AllowAudioCapture;
            viewState.allowVideoCapture = parsedSettings.AllowVideoCapture;
            viewState.allowReadSystemCalendar = parsedSettings.AllowReadSystemCalendar;
            viewState.allowWriteSystemCalendar = parsedSettings.AllowWriteSystemCalendar;
            viewState.gameObjectName = parsedSettings.UnitySendMessageGameObjectName;
            Bundle extras = new Bundle();
            extras.putParcelable("web_view_parameters", viewState);
            extras.putBundle("web_view_flags", this.flagsBundle);
            this.flags = new WebViewFlags(this.flagsBundle);
            PendingAction pendingAction = new PendingAction(id, "open", extras, true);
            // The state rides on the action. If the open is queued, getUrl for the new id returns
            // "" until onActivityReady dispatches it.
            pendingAction.pageState = pageState;
            this.dispatchAction(pendingAction);
            // The id is returned at once, even when the open is still queued.
            return id;
        }
    }

    @Override
    public final void hide(int webViewId) {
        // The local hidden flag changes before the request is sent, so isVisible answers
        // immediately. An unknown id is still sent on.
        PageState pageState = this.getPageState(webViewId);
        if (pageState != null) {
            pageState.hidden = true;
            this.setPageState(webViewId, pageState);
        }

        this.sendAction(webViewId, "hide");
    }

    @Override
    public final void show(int webViewId) {
        PageState pageState = this.getPageState(webViewId);
        if (pageState != null) {
            pageState.hidden = false;
            this.setPageState(webViewId, pageState);
        }

        this.sendAction(webViewId, "show");
    }

    @Override
    public final boolean isVisible(int webViewId) {
        PageState pageState = this.getPageState(webViewId);
        // Unknown ids count as not visible.
        return pageState != null ? !pageState.hidden : false;
    }

    @Override
    public final void redirectTo(int webViewId, String url) {
        Bundle extras = new Bundle();
        extras.putInt("web_view_id", webViewId);
        extras.putString("redirect_url", url);
        // A non-launching action, so it is dropped unless the activity has been started.
        this.dispatchAction(new PendingAction(webViewId, "redirect_to", extras, false));
    }

    /**
     * redirected is set on the redirect path; unknown ids give false.
     */
    @Override
    public final boolean isRedirected(int webViewId) {
        PageState state = this.getPageState(webViewId);
        return state != null ? state.redirected : false;
    }

    @Override
    public final void fetchUrl(int webViewId) {
        this.sendAction(webViewId, "fetch_webview_url");
    }

    @Override
    public final void canGoBackward(int webViewId) {
        this.sendAction(webViewId, "can_go_backward");
    }

    @Override
    public final void runJavascript(int webViewId, String code, String callback, String requestId) {
        // The JsRequest parcel bundles the script with the callback name and request id, so the
        // activity can match its reply to this call.
        JsRequest data = new JsRequest();
        data.webViewId = webViewId;
        data.code = code;
        data.callback = callback;
        data.id = requestId;

        Bundle extras = new Bundle();
        extras.putParcelable("javascript_invoke", data);
        this.dispatchAction(new PendingAction(webViewId, "run_javascript", extras, false));
    }

    @Override
    public final void canGoForward(int webViewId) {
        this.sendAction(webViewId, "can_go_forward");
    }

    @Override
    public final void goForward(int webViewId) {
        this.sendAction(webViewId, "go_forward");
    }

    @Override
    public final void goBackward(int webViewId) {
        this.sendAction(webViewId, "go_backward");
    }

    @Override
    public final void reload(int webViewId) {
        this.sendAction(webViewId, "reload");
    }

    @Override
    public final boolean captureScreenshot(int webViewId, String fileName) {
        // A null or empty name returns false and sends nothing. True only means the request
        // reached dispatchAction, which may still drop or queue it.
        if (fileName != null && fileName.length() > 0) {
            Bundle extras = new Bundle();
            extras.putInt("web_view_id", webViewId);
            extras.putString("file_name", fileName);
            extras.putInt("capture_screenshot_impl", captureScreenshotImpl);
            this.dispatchAction(new PendingAction(webViewId, "capture_screenshot", extras, false));
            return true;
        } else {
            return false;
        }
    }

    @Override // app.webview3.WebViewApi
    public final void setMessenger(IUnityMessenger messenger) {
        this.messenger = messenger;
    }

    @Override // app.webview3.WebViewApi
    public final void setActivity(Activity activity) {
        // Receivers are registered only for a non-null activity. The new activity replaces the old
        // reference, and any actions still pending keep using whichever one is set when they run.
        this.activity = activity;
        if (this.activity != null) {
            Iterator<String> it = this.receivers.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                // Flag 4 is RECEIVER_NOT_EXPORTED, enforced from API 33. Before that, a sender must
                // hold the app's own signature permission instead.
                if (Build.VERSION.SDK_INT >= 33) {
                    this.activity.registerReceiver((BroadcastReceiver) this.receivers.get(key), new IntentFilter(key), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.activity.registerReceiver((BroadcastReceiver) this.receivers.get(key), new IntentFilter(key), this.activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
                }
            }
        }
    }

    @Override // app.webview3.WebViewApi
    public final void onResume() {
    }

    @Override // app.webview3.WebViewApi
    public final void onPause() {
    }

    @Override // app.webview3.WebViewApi
    public final void onStart() {
    }

    @Override // app.webview3.WebViewApi
    public final void onStop() {
    }

    @Override // app.webview3.WebViewApi
    public final void onCreate() {
    }

    @Override // app.webview3.WebViewApi
    public final void onDestroy() {
        if (UnityWebViewProxy.debugLog) {
            Log.i("UWVActivityProxy", "UnityPlayerActivity.onDestroy()!!!");
        }
        // Order matters here. closeAll is dispatched while activity is still set, because
        // dispatchAction ignores everything once activity is null. The references are cleared only
        // after that.
        if (this.activity != null) {
            Iterator<String> it = this.receivers.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                this.activity.unregisterReceiver((BroadcastReceiver) this.receivers.get(key));
            }
            this.closeAll();
            this.activity = null;
            this.messenger = null;
        }
    }

    @Override // app.webview3.WebViewApi
    public final boolean shouldPauseTimers() {
        return false;
    }

    @Override // app.webview3.WebViewApi
    public final boolean shouldResumeTimers() {
        return false;
    }

    @Override // app.webview3.WebViewApi
    public final void test() {
        // testing is set before dispatching, so neither the test action nor later empty maps
        // trigger the finish path.
        this.testing = true;
        this.dispatchAction(new PendingAction(-1, "test", null, true));
    }

    @Override // app.webview3.WebViewApi
    public final void destroy() {
        // Same teardown as onDestroy.
        this.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Locks are taken in the order this, then pageStates, matching getPageState and setPageState.
     */
    public final synchronized void clearStates() {
        synchronized (this.pageStates) {
            this.pageStates.clear();
        }
    }

    public final synchronized PageState getPageState(int webViewId) {
        synchronized (this.pageStates) {
            return this.pageStates.get(webViewId);
        }
    }

    /**
     * Null removes the id's entry, and an absent id is left alone. Any other value replaces the
     * stored state.
     */
    public final synchronized void setPageState(int webViewId, PageState pageState) {
        synchronized (this.pageStates) {
            if (pageState == null) {
                if (this.pageStates.containsKey(webViewId)) {
                    this.pageStates.remove(webViewId);
                }
                return;
            }

            this.pageStates.put(webViewId, pageState);
            return;
        }
    }

    /**
     * The extras hold only web_view_id and launch is false. Actions sent this way are dropped in
     * the not-running phase and queued or broadcast otherwise.
     */
    public final void sendAction(int webViewId, String action) {
        synchronized (this) {
            Bundle extras = new Bundle();
            extras.putInt("web_view_id", webViewId);
            this.dispatchAction(new PendingAction(webViewId, action, extras, false));
        }
    }

    @Override
    public final void clearAll() {
        this.clearing = true;
        // clear_all is a launching action, so it can start the activity.
        this.dispatchAction(new PendingAction(-1, "clear_all", null, true));
    }

    @Override
    public final void closeAll() {
        // Not a launching action. When the activity is ready, dispatchAction clears every local
        // state before broadcasting it.
        this.dispatchAction(new PendingAction(-1, "close_all", null, false));
    }

    /**
     * Does nothing without an activity. Otherwise it zeroes the pid and posts a FinishingQueueTask
     * to the main thread 200 ms later.
     */
    public final void resetActivityPidDelayed() {
        synchronized (this) {
            if (this.activity != null) {
                synchronized (this) {
                    this.activityPid = 0;
                    getMainHandler().postDelayed(new FinishingQueueTask(this), 200L);
                }
            }
        }
    }

    /**
     * Asks the activity through reflection to use start/stop instead of pause/resume. true is sent
     * just before launching and false just after killing the process. Any failure, including the
     * method being absent, is swallowed and only logged when debugLog is on.
     */
    public final void applyStartStopMode(boolean useStartStop) {
        if (this.activity != null) {
            try {
                // Double-checked lookup on the class lock. The field is volatile, so other threads
                // see the cached Method once it is written.
                if (setUseStartStopMethod == null) {
                    synchronized (UnityWebViewProxy.class) {
                        if (setUseStartStopMethod == null) {
                            setUseStartStopMethod = this.activity.getClass().getMethod("setUseStartStopInsteadOfPauseResume", new Class[]{Boolean.TYPE});
                        }
                    }
                }

                if (setUseStartStopMethod != null) {
                    setUseStartStopMethod.invoke(this.activity, useStartStop);
                } else if (UnityWebViewProxy.debugLog) {
                    Log.w("UWVActivityProxy", "setUseStartStopInsteadOfPauseResume method not found");
                }
            } catch (Exception e) {
                if (UnityWebViewProxy.debugLog) {
                    Log.w("UWVActivityProxy", "Failed to call setUseStartStopInsteadOfPauseResume via reflection: " + e.getMessage());
                }
            }

        }
    }

    /**
     * Routes one action by phase, under this instance's lock. Nothing happens when activity or the
     * action is null.
     */
    public final void dispatchAction(PendingAction pendingAction) {

        synchronized (this) {
            if (this.activity != null && pendingAction != null) {
                synchronized (this) {
                    if (UnityWebViewProxy.debugLog) {
                        Log.i("UWVActivityProxy", "_sendIntentToWebViewActivity: status: ".concat(ProxyStatusNames.toName(this.status)));
                    }

                    // Case 0 launches, 1 queues while starting, 2 broadcasts while ready, and 3
                    // queues while finishing.
                    int state = IndexUtils.toZeroBased(this.status);
                    switch (state) {
                        case 0:
                            // Activity not running yet: only launching actions start it
                            if (pendingAction.launch) {
                                // open stores its PageState and then falls through, so every
                                // launching action builds the same launch intent, with the action
                                // name as the intent action.
                                switch (pendingAction.action) {
                                    case "open":
                                        this.setPageState(pendingAction.webViewId, pendingAction.pageState);
                                    default:
                                        Intent launchIntent = new Intent(this.activity, UnityWebViewActivity.class);
                                        launchIntent.setPackage(this.activity.getPackageName());
                                        launchIntent.setAction(pendingAction.action);
                                        launchIntent.putExtra("debug_log", UnityWebViewProxy.debugLog);
                                        launchIntent.putExtra("content_debugging", UnityWebViewProxy.contentDebugging);
                                        if (pendingAction.extras != null) {
                                            launchIntent.putExtras(pendingAction.extras);
                                        }

                                        // status changes before startActivity, so calls made
                                        // during startup take the queue in case 1.
                                        this.applyStartStopMode(true);
                                        this.status = 2;
                                        if (UnityWebViewProxy.debugLog) {
                                            Log.i("UWVActivityProxy", "launch setting status to ".concat(ProxyStatusNames.toName(this.status)));
                                        }

                                        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_NO_ANIMATION
                                        launchIntent.setFlags(67174400);
                                        logIntent("starting", launchIntent);
                                        this.activity.startActivity(launchIntent);
                                        // Zero resources disable the transition animation for this
                                        // launch.
                                        this.activity.overridePendingTransition(0, 0);
                                }

                            }
                            break;
                        case 1:
                            synchronized (this.pendingActions) {
                                logPendingAction("queued for starting", pendingAction);
                                this.pendingActions.addLast(pendingAction);
                            }
                            break;
                        case 2:
                            int stateChange;
                            // close_all clears all local states, close removes one id, and open
                            // stores the carried state. Other actions leave the map alone.
                            switch (pendingAction.action) {
                                case "close_all":
                                    stateChange = 0;
                                    break;
                                case "close":
                                    stateChange = 1;
                                    break;
                                case "open":
                                    stateChange = 2;
                                    break;
                                default:
                                    stateChange = -1;
                            }

                            switch (stateChange) {
                                case 0:
                                    this.clearStates();
                                    break;
                                case 1:
                                    this.setPageState(pendingAction.webViewId, (PageState) null);
                                    break;
                                case 2:
                                    this.setPageState(pendingAction.webViewId, pendingAction.pageState);
                            }

                            boolean doFinish = false;
                            // Example: close on the only open id removes the last state, so the
                            // map is empty and the close is not broadcast. If a pid is known, that
                            // process is killed, status becomes 4, and later actions queue under
                            // case 3.
                            if (pageStates.isEmpty() && !testing && !clearing) {
                                doFinish = true;
                                if (activityPid != 0) {
                                    if (debugLog) {
                                        Log.i("UWVActivityProxy", "empty killing process: " + activityPid);
                                    }
                                    android.os.Process.killProcess(activityPid);
                                    activityPid = 0;
                                    status = 4;
                                    applyStartStopMode(false);
                                    resetActivityPidDelayed();
                                }
                            }

                            if (!doFinish) {
                                byte logKind;
                                // logKind only decides whether the present web views are logged
                                // before this broadcast; it does not change what is sent.
                                switch (pendingAction.action) {
                                    case "test":
                                        logKind = 2;
                                        break;
                                    case "clear_all":
                                        logKind = 4;
                                        break;
                                    case "close":
                                        logKind = 1;
                                        break;
                                    case "close_all":
                                        logKind = 3;
                                        break;
                                    case "open":
                                        logKind = 0;
                                        break;
                                    default:
                                        logKind = -1;
                                }

                                switch (logKind) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        logPresentWebViews();
                                }

                                // The intent's action is the pending action's name. It is limited
                                // to this app's package and carries the current activity_pid next
                                // to the action's own extras.
                                Intent targetedIntent = new Intent(pendingAction.action);
                                targetedIntent.setPackage(this.activity.getApplicationContext().getPackageName());
                                targetedIntent.putExtra("debug_log", UnityWebViewProxy.debugLog);
                                targetedIntent.putExtra("content_debugging", UnityWebViewProxy.contentDebugging);
                                targetedIntent.putExtra("activity_pid", this.activityPid);
                                if (pendingAction.extras != null) {
                                    targetedIntent.putExtras(pendingAction.extras);
                                }

                                logIntent("broadcasting", targetedIntent);
                                this.activity.sendBroadcast(targetedIntent);
                            }
                            break;
                        case 3:
                            synchronized (this.pendingActions) {
                                logPendingAction("queued for finishing", pendingAction);
                                this.pendingActions.addLast(pendingAction);
                            }
                            break;
                    }
                }
            }
        }
    }

    // Records the web view activity's pid and sends the actions queued while it was starting.
    public static void onActivityReady(UnityWebViewProxy proxy, int pid) {
        // Returns early without an activity. A pid that is already recorded is kept.
        synchronized (proxy) {
            if (proxy.activity == null) {
                return;
            }
            synchronized (proxy) {
                if (proxy.activityPid == 0) {
                    proxy.activityPid = pid;
                }
                proxy.status = 3;
                if (debugLog) {
                    Log.i("UWVActivityProxy", "ready setting status to ".concat(ProxyStatusNames.toName(proxy.status)));
                }
                synchronized (proxy.pendingActions) {
                    // Draining stops as soon as status leaves 3. For example, a dispatched close
                    // that empties the map kills the process and sets 4, and the rest stay queued.
                    // The monitors are reentrant, so dispatchAction can retake these locks.
                    while (!proxy.pendingActions.isEmpty() && proxy.status == 3) {
                        PendingAction pendingAction = proxy.pendingActions.pollFirst();
                        logPendingAction("processing starting queue", pendingAction);
                        proxy.dispatchAction(pendingAction);
                    }
                }
            }
        }
    }

    /**
     * Static and synchronized, so only one Handler is ever built, bound to the main looper.
     */
    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return mainHandler;
    }

    /**
     * Builds a new event whose coordinates, precisions and touch sizes are scaled, keeping its
     * action, times, buttons and source. With history the samples are replayed in order, so the
     * copy has the same batch as the original.
     */
    public static MotionEvent scaleEvent(MotionEvent event, float scaleX, float scaleY) {
        int pointerCount = event.getPointerCount();
        // With no pointers the same object comes back, so callers cannot assume they got a fresh
        // event.
        if (pointerCount <= 0) {
            return event;
        } else {
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointerCount];

            for (int i = 0; i < pointerCount; ++i) {
                MotionEvent.PointerProperties prop = new MotionEvent.PointerProperties();
                event.getPointerProperties(i, prop);
                properties[i] = prop;
            }

            // Touch and tool sizes have no single axis, so they use the mean scale. For example,
            // scaleX 2 and scaleY 1 give 1.5, and a point at (10, 20) becomes (20, 20).
            float scaleFactor = (scaleX + scaleY) * 0.5F;
            float xPrecision = event.getXPrecision() * scaleX;
            float yPrecision = event.getYPrecision() * scaleY;
            int totalHistory = event.getHistorySize();
            MotionEvent scaledEvent;
            MotionEvent.PointerCoords[] coordsBatch;
            if (totalHistory <= 0) {
                MotionEvent.PointerCoords[] coords = copyPointerCoords(event, -1, scaleX, scaleY, scaleFactor);
                scaledEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), pointerCount, properties, coords, event.getMetaState(), event.getButtonState(), xPrecision, yPrecision, event.getDeviceId(), event.getEdgeFlags(), event.getSource(), event.getFlags());
                return scaledEvent;
            } else {
                // The oldest historical sample seeds the event with its own time. The remaining
                // history is added in order, and the current sample is appended last with the
                // event time.
                coordsBatch = copyPointerCoords(event, 0, scaleX, scaleY, scaleFactor);
                scaledEvent = MotionEvent.obtain(event.getDownTime(), event.getHistoricalEventTime(0), event.getAction(), pointerCount, properties, coordsBatch, event.getMetaState(), event.getButtonState(), xPrecision, yPrecision, event.getDeviceId(), event.getEdgeFlags(), event.getSource(), event.getFlags());

                for (int historyIndex2 = 1; historyIndex2 < totalHistory; ++historyIndex2) {
                    long historyTime = event.getHistoricalEventTime(historyIndex2);
                    coordsBatch = copyPointerCoords(event, historyIndex2, scaleX, scaleY, scaleFactor);
                    scaledEvent.addBatch(historyTime, coordsBatch, event.getMetaState());
                }

                coordsBatch = copyPointerCoords(event, -1, scaleX, scaleY, scaleFactor);
                scaledEvent.addBatch(event.getEventTime(), coordsBatch, event.getMetaState());
                return scaledEvent;
            }
        }
    }

    /**
     * A historyIndex of -1 reads the current sample, and 0 or more reads that historical sample. x
     * and y scale per axis, the four size fields scale by scaleFactor, and every other coordinate
     * field is copied unchanged.
     */
    public static MotionEvent.PointerCoords[] copyPointerCoords(MotionEvent event, int historyIndex, float scaleX, float scaleY, float scaleFactor) {
        int pointerCount = event.getPointerCount();
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointerCount];

        for (int i = 0; i < pointerCount; ++i) {
            MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
            coords[i] = pc;
            if (historyIndex >= 0) {
                event.getHistoricalPointerCoords(i, historyIndex, pc);
            } else {
                event.getPointerCoords(i, pc);
            }

            coords[i].x *= scaleX;
            coords[i].y *= scaleY;
            coords[i].touchMajor *= scaleFactor;
            coords[i].touchMinor *= scaleFactor;
            coords[i].toolMajor *= scaleFactor;
            coords[i].toolMinor *= scaleFactor;
        }

        return coords;
    }

    /**
     * Silent unless debugLog is set. It logs the action, then one line per extra.
     */
    public static void logIntent(String tag, Intent intent) {
        if (UnityWebViewProxy.debugLog) {
            Log.i("UWVActivityProxy", tag + ": action " + intent.getAction());
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Iterator iterator = bundle.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Log.i("UWVActivityProxy", String.format("%s: %s %s", tag, key, bundle.get(key)));
                }
            }

        }
    }

    /**
     * Silent unless debugLog is set. It logs the action name and launch flag, then one line per
     * extra.
     */
    public static void logPendingAction(String tag, PendingAction action) {
        if (UnityWebViewProxy.debugLog) {
            Log.i("UWVActivityProxy", tag + ": action " + action.action + ", launch " + action.launch);
            Bundle bundle = action.extras;
            if (bundle != null) {
                Iterator iterator = bundle.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Log.i("UWVActivityProxy", String.format("%s: %s %s", tag, key, bundle.get(key)));
                }
            }

        }
    }

    public final void logPresentWebViews() {
        if (UnityWebViewProxy.debugLog) {
            // The lock is held for the whole iteration, so the map cannot change while it is being
            // logged.
            synchronized (this.pageStates) {
                String state;
                Integer webViewId;
                // The log call sits in the loop's update clause, so each id is logged after its
                // url, or "null", has been read.
                for (Iterator iterator = this.pageStates.keySet().iterator(); iterator.hasNext(); Log.i("UWVActivityProxy", "broadcasting to present: web view id " + webViewId + ", status " + state)) {
                    webViewId = (Integer) iterator.next();
                    state = this.pageStates.get(webViewId) != null ? this.pageStates.get(webViewId).url : "null";
                }

            }
        }
    }
}
