/*
 * Chrome client base for the web views; subclasses supply the page state, progress sink, Unity
 * sink, web view, root layout and activity through the abstract getters. It forwards console
 * messages to Unity as JSON, stores load progress as a fraction and shows full-screen custom views
 * over the root layout, restoring window state on hide. It brokers camera and microphone requests
 * between the page and Android runtime permissions, parking requests until onPermissionsResult
 * answers them. File choosers from all instances go through one static queue and run one at a
 * time, advanced by onFileChooserResult.
 */
package app.webview3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import app.webview2.PageState;

import com.ixtefen.unity.webview.WebViewManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class UnityWebChromeClient extends WebChromeClient {
    public final int webViewId;
    /**
     * True from a successful onShowCustomView until onHideCustomView; hiding does nothing while it
     * is false.
     */
    public boolean customViewShowing = false;
    /**
     * Window flags and system UI visibility saved on show and put back on hide.
     */
    public int savedWindowFlags;
    public int savedSystemUiFlags;
    /**
     * The callback and container are set only when the custom view is a FrameLayout.
     */
    public WebChromeClient.CustomViewCallback customViewCallback = null;
    public FrameLayout customViewContainer = null;
    /**
     * Kept so the listener attached to a full-screen VideoView stays referenced; cleared on hide.
     */
    public MediaPlayerListener videoListener;
    /**
     * Page permission requests waiting for a runtime permission result; every access synchronizes
     * on the set itself.
     */
    public final HashSet pendingPermissionRequests;
    public static final Gson gson = new Gson();
    /**
     * FIFO of FileChooserState shared by every instance; the head is the chooser currently
     * launched. All access synchronizes on the list.
     */
    public static final LinkedList fileChooserQueue = new LinkedList();

    public UnityWebChromeClient(int id) {
        this.pendingPermissionRequests = new HashSet();
        this.webViewId = id;
    }

    /**
     * Answers the head entry with the URIs parsed from the activity result, removes it and
     * launches the next. Nothing happens on an empty queue. Errors from parsing or the callback
     * are swallowed, so the entry is still removed and the queue still advances.
     */
    public static void onFileChooserResult(int resultCode, Intent resultData) {
        LinkedList linkedList = UnityWebChromeClient.fileChooserQueue;
        synchronized (linkedList) {
            if (linkedList.isEmpty()) {
                return;
            }
            FileChooserState state = (FileChooserState) linkedList.pollFirst();
            if (state != null) {
                try {
                    Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, resultData);
                    state.filePathCallback.onReceiveValue(uris);
                } catch (Throwable unused) {
                }
            }
        }
        // Called after the lock is released; showNextFileChooser takes the lock again itself.
        showNextFileChooser();
    }

    /**
     * Launches the chooser for the head entry without removing it. The entry stays queued until
     * its result arrives. When the launch throws, the entry is removed and answered with no file,
     * and the next one is launched. Returns false when no chooser could be launched.
     */
    public static boolean showNextFileChooser() {
        try {
            LinkedList linkedList = UnityWebChromeClient.fileChooserQueue;
            synchronized (linkedList) {
                if (!linkedList.isEmpty()) {
                    // peekFirst leaves the entry at the head, so onFileChooserResult later pops
                    // this same entry.
                    Intent intent = ((FileChooserState) linkedList.peekFirst()).fileChooserParams.createIntent();
                    // 8226: request code of the file chooser result
                    ((FileChooserState) linkedList.peekFirst()).owner.getActivity().startActivityForResult(intent, 8226);
                    return true;
                }
                return false;
            }
        } catch (Throwable unused) {
            // Whatever failed, the head is removed and answered with null so the page is not left
            // waiting. The recursion repeats until a launch succeeds or the queue is empty.
            FileChooserState state;
            synchronized (UnityWebChromeClient.fileChooserQueue) {
                state = (FileChooserState) UnityWebChromeClient.fileChooserQueue.pollFirst();
            }
            if (state != null) {
                state.filePathCallback.onReceiveValue(null);
            }
            return showNextFileChooser();
        }
    }

    /**
     * Logs only when the page's state.extraLog is set. OpenWebViewTask sets it from ExtraLog.
     */
    public final void logDebug(String message) {
        PageState state = getWebViewState();
        if (state != null && state.extraLog) {
            Log.i("UWVChromeClient", message);
        }
    }

    /**
     * Takes runtime permission results and re-decides every parked request. It first maps each
     * permission to granted, pairing the arrays by index and ignoring extra entries when their
     * lengths differ. Example: permissions [RECORD_AUDIO, CAMERA] with results [0, -1] give
     * {RECORD_AUDIO=true, CAMERA=false}.
     */
    public final void onPermissionsResult(String[] permissions, int[] grantResults) {
        HashMap resultMap = new HashMap();
        int i = 0;
        while (i < permissions.length && i < grantResults.length) {
            resultMap.put(permissions[i], Boolean.valueOf(grantResults[i] == PackageManager.PERMISSION_GRANTED));
            i++;
        }
        logDebug(String.format("[%d] onRequestedPermission: results=%s", this.webViewId, resultMap.toString()));
        synchronized (this.pendingPermissionRequests) {
            // Every parked request is checked, not only the one that asked, and a request stays
            // parked if any of its resources still lacks OS permission.
            Iterator it = this.pendingPermissionRequests.iterator();
            requests:
            while (it.hasNext()) {
                PermissionRequest request = (PermissionRequest) it.next();
                ArrayList grantedResources = new ArrayList();
                // Audio capture maps to RECORD_AUDIO and video capture to CAMERA; any other
                // resource maps to none and is never granted.
                for (String resource : request.getResources()) {
                    String permission = null;
                    if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource)) {
                        permission = "android.permission.RECORD_AUDIO";
                    } else if ("android.webkit.resource.VIDEO_CAPTURE".equals(resource)) {
                        permission = "android.permission.CAMERA";
                    }
                    if (permission != null) {
                        Boolean granted = (Boolean) resultMap.get(permission);
                        // A permission present in the result grants its resource only when
                        // granted; a denial just leaves the resource out.
                        if (granted != null) {
                            if (granted.booleanValue()) {
                                grantedResources.add(resource);
                            }
                        } else {
                            // The permission is absent from this result. It is granted if the page
                            // allows it and the OS check already passes, and the request keeps
                            // waiting otherwise.
                            boolean shouldGrant = true;
                            PageState state = getWebViewState();
                            if (state == null) {
                                shouldGrant = false;
                            } else if ("android.permission.RECORD_AUDIO".equals(permission)) {
                                shouldGrant = state.allowAudioCapture;
                            } else if ("android.permission.CAMERA".equals(permission)) {
                                shouldGrant = state.allowVideoCapture;
                            }
                            // When the page does not allow this capture the resource is left out
                            // and does not keep the request waiting.
                            if (shouldGrant) {
                                boolean osGranted;
                                Activity activity = getActivity();
                                if (activity == null || androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                                    osGranted = false;
                                } else {
                                    osGranted = true;
                                }
                                if (osGranted) {
                                    grantedResources.add(resource);
                                } else {
                                    // leave the request pending
                                    continue requests;
                                }
                            }
                        }
                    }
                }
                // Reached once every resource is decided: the request leaves the set and is
                // granted the collected subset, or denied when that subset is empty. Example:
                // audio and video requested, CAMERA denied, RECORD_AUDIO granted, so only audio is
                // granted.
                it.remove();
                if (!grantedResources.isEmpty()) {
                    logDebug(String.format("[%d] onRequestedPermission: grant resources=%s", this.webViewId, grantedResources.toString()));
                    request.grant((String[]) grantedResources.toArray(new String[0]));
                } else {
                    logDebug(String.format("[%d] onRequestedPermission: deny resources=%s", this.webViewId, Arrays.toString(request.getResources())));
                    request.deny();
                }
            }
        }
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (WebViewManager.getSendConsoleMessagesToUnity()) {
            ConsoleMessagePayload payload = new ConsoleMessagePayload();
            payload.message = consoleMessage.message();
            payload.messageLevel = consoleMessage.messageLevel().toString();
            payload.lineNumber = consoleMessage.lineNumber();
            payload.sourceId = consoleMessage.sourceId();
            sendToUnity(gson.toJson(payload));
            return true;
        }
        return false;
    }

    @Override // android.webkit.WebChromeClient
    public final void onHideCustomView() {
        try {
            if (this.customViewShowing) {
                if (this.customViewContainer != null) {
                    getRootLayout().removeView(this.customViewContainer);
                }
                this.customViewShowing = false;
                WebChromeClient.CustomViewCallback callback = this.customViewCallback;
                // Callbacks whose class name contains ".chromium." are not told the view was
                // hidden; all others are.
                if (callback != null && !callback.getClass().getName().contains(".chromium.")) {
                    this.customViewCallback.onCustomViewHidden();
                }
                this.customViewContainer = null;
                this.customViewCallback = null;
                this.videoListener = null;
                // Only reached while customViewShowing was true, so a second hide is a no-op.
                WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
                attributes.flags = this.savedWindowFlags;
                getActivity().getWindow().setAttributes(attributes);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(this.savedSystemUiFlags);
            }
        } catch (Exception unused) {
        }
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequest(PermissionRequest request) {
        if (getActivity() == null) {
            request.deny();
            return;
        }
        logDebug(String.format("[%d] onPermissionRequest: resources=%s", this.webViewId, Arrays.toString(request.getResources())));
        ArrayList permissionsToRequest = new ArrayList();
        ArrayList grantedResources = new ArrayList();
        for (String resource : request.getResources()) {
            String permission = null;
            if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource)) {
                permission = "android.permission.RECORD_AUDIO";
            } else if ("android.webkit.resource.VIDEO_CAPTURE".equals(resource)) {
                permission = "android.permission.CAMERA";
            }
            if (permission != null) {
                boolean shouldRequest = true;
                PageState state = getWebViewState();
                if (state == null) {
                    shouldRequest = false;
                } else if ("android.permission.RECORD_AUDIO".equals(permission)) {
                    shouldRequest = state.allowAudioCapture;
                } else if ("android.permission.CAMERA".equals(permission)) {
                    shouldRequest = state.allowVideoCapture;
                }
                if (shouldRequest) {
                    Activity activity = getActivity();
                    boolean osGranted = true;
                    if (activity == null || androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                        osGranted = false;
                    }
                    if (!osGranted) {
                        permissionsToRequest.add(permission);
                    } else {
                        grantedResources.add(resource);
                    }
                }
            }
        }
        // Example: audio allowed and already granted, video allowed without CAMERA. The request
        // list is [CAMERA], so the request is parked, and audio is granted later along with the
        // camera result.
        if (permissionsToRequest.isEmpty()) {
            if (grantedResources.isEmpty()) {
                logDebug(String.format("[%d] onPermissionRequest: deny (no grantable resources) resources=%s", this.webViewId, Arrays.toString(request.getResources())));
                request.deny();
                return;
            }
            logDebug(String.format("[%d] onPermissionRequest: grant already-granted resources=%s", this.webViewId, grantedResources.toString()));
            request.grant((String[]) grantedResources.toArray(new String[0]));
            return;
        }
        logDebug(String.format("[%d] onPermissionRequest: requesting permissions=%s", this.webViewId, permissionsToRequest.toString()));
        synchronized (this.pendingPermissionRequests) {
            // Parked before asking, so both the immediate answers below and a later result find it
            // in the set.
            this.pendingPermissionRequests.add(request);
        }
        String[] permissions = (String[]) permissionsToRequest.toArray(new String[0]);
        Activity activity = getActivity();
        if (activity == null) {
            logDebug(String.format("[%d] onRequestPermission: activity null, auto-deny permissions=%s", this.webViewId, Arrays.toString(permissions)));
            // Every permission is reported as denied, so the resources that need them are
            // refused and the request is answered now.
            int[] results = new int[permissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            onPermissionsResult(permissions, results);
            return;
        }
        // From API 23 the activity asks the user and the answer comes back later. Below that,
        // runtime permissions do not exist and every permission is reported granted at once.
        if (Build.VERSION.SDK_INT >= 23) {
            logDebug(String.format("[%d] onRequestPermission: calling activity.requestPermissions permissions=%s", this.webViewId, Arrays.toString(permissions)));
            // 8227: request code of the runtime permission result
            activity.requestPermissions(permissions, 8227);
            return;
        }
        logDebug(String.format("[%d] onRequestPermission: API<M, auto-grant permissions=%s", this.webViewId, Arrays.toString(permissions)));
        int[] results2 = new int[permissions.length];
        // 0 is PackageManager.PERMISSION_GRANTED.
        Arrays.fill(results2, 0);
        onPermissionsResult(permissions, results2);
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequestCanceled(PermissionRequest request) {
        logDebug(String.format("[%d] onPermissionRequestCanceled: resources=%s", this.webViewId, Arrays.toString(request.getResources())));
        synchronized (this.pendingPermissionRequests) {
            this.pendingPermissionRequests.remove(request);
        }
    }

    @Override // android.webkit.WebChromeClient
    public final void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        PageState state = getWebViewState();
        if (state != null) {
            state.progress = newProgress / 100.0d;
            updateProgress(state);
        }
    }

    @Override // android.webkit.WebChromeClient
    public final void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // A queued chooser's callback is always answered: by its result, or with no file when it
        // cannot be launched.
        boolean showNextFileChooser = true;
        if (fileChooserParams == null) {
            return false;
        }
        if (filePathCallback == null) {
            return false;
        }
        LinkedList linkedList = UnityWebChromeClient.fileChooserQueue;
        boolean isEmpty;
        synchronized (linkedList) {
            isEmpty = linkedList.isEmpty();
            FileChooserState fileChooserState = new FileChooserState();
            fileChooserState.owner = this;
            fileChooserState.fileChooserParams = fileChooserParams;
            fileChooserState.filePathCallback = filePathCallback;
            linkedList.addLast(fileChooserState);
        }
        // Emptiness is read under the same lock as the append, so only the caller that found the
        // queue empty launches; later entries are started by onFileChooserResult.
        if (isEmpty) {
            UnityWebChromeClient.showNextFileChooser();
        }
        return showNextFileChooser;
    }

    @Override // android.webkit.WebChromeClient
    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        try {
            WebView webView = getWebView();
            if (webView != null) {
                PageState state = getWebViewState();
                if (state != null && !state.hidden) {
                    WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
                    // Saved before anything changes, so hiding restores the state from before this
                    // show.
                    this.savedWindowFlags = attributes.flags;
                    this.savedSystemUiFlags = getActivity().getWindow().getDecorView().getSystemUiVisibility();
                    // A view that is not a FrameLayout still gets the fullscreen flags but is
                    // never attached. It still counts as showing, so hiding restores the flags.
                    this.customViewShowing = true;
                    if (view instanceof FrameLayout) {
                        this.customViewShowing = true;
                        this.customViewContainer = (FrameLayout) view;
                        this.customViewCallback = callback;
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        getRootLayout().addView(this.customViewContainer, layoutParams);
                        this.customViewContainer.setVisibility(View.VISIBLE);
                        View focusedChild = ((FrameLayout) view).getFocusedChild();
                        // A VideoView child gets one MediaPlayerListener for prepare, completion
                        // and error events.
                        if (focusedChild instanceof VideoView) {
                            MediaPlayerListener listener = new MediaPlayerListener(this);
                            this.videoListener = listener;
                            VideoView videoView = (VideoView) focusedChild;
                            videoView.setOnPreparedListener(listener);
                            videoView.setOnCompletionListener(this.videoListener);
                            videoView.setOnErrorListener(this.videoListener);
                        } else if (webView.getSettings().getJavaScriptEnabled() && (focusedChild instanceof SurfaceView)) {
                            // Notify the bridge when the HTML5 video ends
                            String bridgeName = WebViewManager.getNameInJavaScript();
                            if (bridgeName != null && bridgeName.length() > 0) {
                                String script = "javascript:var _uwv_h5_video_last;var _uwv_h5_video = document.getElementsByTagName('video')[0];if (_uwv_h5_video != undefined && _uwv_h5_video != _uwv_h5_video_last) {_uwv_h5_video_last = _uwv_h5_video;function _uwv_h5_video_ended() {" + bridgeName + ".on_HTML5_Video_Ended();";
                                // Loaded as a javascript: URL, the script attaches an ended
                                // listener to the first video element, once per element, calling
                                // the bridge's on_HTML5_Video_Ended.
                                webView.loadUrl(((script + "}") + "_uwv_h5_video.addEventListener('ended', _uwv_h5_video_ended);") + "}");
                            }
                        }
                    }
                    // The two flags are OR'd in, so the other window flags stay as they were.
                    attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().getWindow().setAttributes(attributes);
                    // Hides the status bar.
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    WebViewManager.RunOnUiThread(new LayoutRunnable(this));
                    return;
                }
            }
        } catch (Exception unused) {
            onHideCustomView();
        }
    }

    /**
     * Page state for webViewId, possibly null; the permission paths treat null as capture not
     * allowed, and logDebug and onProgressChanged skip it.
     */
    public abstract PageState getWebViewState();
    public abstract void updateProgress(PageState pageState);
    public abstract void sendToUnity(String data);
    public abstract WebView getWebView();
    public abstract FrameLayout getRootLayout();
    public abstract Activity getActivity();
}
