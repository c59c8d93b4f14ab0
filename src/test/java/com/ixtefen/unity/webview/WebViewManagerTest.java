/*
 * Drives WebViewManager's static API the way the game does, once for each value in BOTH: true puts
 * the views in a UnityWebViewActivity that the test builds from the intent the game activity
 * started, and false keeps them inside FFMainActivity behind WebViewManager.api. Each test calls
 * start or open first. It then plays the page and the system by hand: client callbacks, bridge
 * calls, script runs, permission answers and activity results. It idles the main looper so that
 * posted work runs. Results are read from the views, from WebViewManager's getters and from
 * UnityPlayer.messages, which sent scans newest first.
 */
package com.ixtefen.unity.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.webview3.UnityWebChromeClient;
import app.webview3.WebViewHost;

import com.soldanor.freefireth.FFMainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;

import start.Device;
import start.FileChooserParams;
import start.WebEngine;

/**
 * The web view jobs (W1-W15) as the game calls them through WebViewManager, in both back-ends:
 * UnityWebViewActivity (true) and web views inside the game activity FFMainActivity (false), which
 * joins WebViewManager. The tests play the pages and the system: page callbacks, script results,
 * permission and activity results.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewManagerTest {
    /**
     * Every loop runs the web-activity back-end first and the in-game one second within the same
     * test, so the second pass depends on start clearing what the first pass left behind.
     */
    private static final boolean[] BOTH = {true, false};
    /**
     * The page every test opens; getUrl, getLastLoadedUrl, the console message's sourceId and the
     * fetched URL are all compared with it.
     */
    private static final String URL = "https://example.com/a";
    /**
     * Naming the game object "Page" is why answers about a view arrive as "Page:..." from sent.
     * Answers not tied to a view, such as testResult, come from the "WebViewManager" object named
     * in setUp.
     */
    private static final String PAGE = "{\"UnitySendMessageGameObjectName\":\"Page\"}";
    private FFMainActivity game;
    /**
     * Null when the in-game back-end is used or when no intent was started; view and the
     * assertions on finishing branch on it.
     */
    private UnityWebViewActivity web;
    /**
     * The id that the latest WebViewManager.open returned; tests that open two pages save the
     * first id before openPage overwrites it.
     */
    private int id;

    @Before
    public void setUp() {
        // Must match the name that page looks up with getJavascriptInterface and that scripts call
        // as Unity.postMessage.
        WebViewManager.setNameInJavaScript("Unity");
        // Messages not tied to a page go to this object, which is why w10, w11 and the force-close
        // test expect the "WebViewManager:" prefix.
        WebViewManager.setUnitySendMessageGameObjectName("WebViewManager");
        // Console forwarding stays off unless a test such as w7 turns it on before it opens a
        // page.
        WebViewManager.setSendConsoleMessagesToUnity(false);
        WebViewManager.setDebugLog(false);
        // Fixes the process id that w2 checks with ShadowProcess.wasKilled once the web activity's
        // last view is closed.
        ShadowProcess.setPid(4321);
    }

    /** The game activity starts, joining WebViewManager, then the game picks the back-end. */
    private void start(boolean inWebActivity) {
        // A fresh game activity for each pass; setup takes it through create, start and resume.
        game = Robolectric.buildActivity(FFMainActivity.class).setup().get();
        WebViewManager.setUseWebViewActivity(!inWebActivity); // drops the back-end of an earlier test
        WebViewManager.setUseWebViewActivity(inWebActivity);
        // Cleared so that view falls back to the in-game host until launchWebActivity builds a web
        // activity for this pass.
        web = null;
        idle();
        // getNextStartedActivity removes each intent it returns, so this drains the queue and
        // launchWebActivity later sees only intents from this pass.
        while (shadowOf(game).getNextStartedActivity() != null) {
            // started by an earlier back-end
        }
        // Clearing here keeps sent from returning an answer that an earlier pass produced.
        UnityPlayer.messages.clear();
    }

    private WebView open(boolean inWebActivity, String settings) {
        start(inWebActivity);
        return openPage(settings);
    }

    private WebView openPage(String settings) {
        // w1 checks that this rectangle gives a view half as tall as its parent; the settings JSON
        // is passed through unchanged.
        id = WebViewManager.open(URL, 0f, 0f, 1f, 0.5f, settings);
        // In the web-activity back-end, open only asks for an activity, so the view exists only
        // after launchWebActivity builds it.
        launchWebActivity();
        return view(id);
    }

    /** The system starts the activity that the proxy asked for. */
    private void launchWebActivity() {
        Intent started = shadowOf(game).getNextStartedActivity();
        // When nothing was started, web keeps whatever activity it already held, so a second
        // openPage in the same pass reaches the same instance.
        if (started != null) {
            // Building from the started intent gives the activity exactly the extras the game side
            // put in it.
            web = Robolectric.buildActivity(UnityWebViewActivity.class, started).setup().get();
        }
        idle();
    }

    private WebView view(int viewId) {
        // The web activity keeps its views in webViews by id. Otherwise api must be a WebViewHost,
        // or the cast fails.
        return web != null ? web.webViews.get(viewId) : ((WebViewHost) WebViewManager.api).getWebView(viewId);
    }

    private static void idle() {
        // Runs main-looper tasks that fall due within 50 ms; w1 idles for two seconds instead when
        // it needs a later timer to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The game object and text of the last message of that name that reached Unity. */
    private static String sent(String method) {
        // Each message is {object, method, text}. Scanning from the end returns the answer to the
        // latest call even when an earlier call sent the same method, e.g.
        // {"Page","OnFetchWebViewURLResult",URL} gives "Page:" + URL.
        for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
            String[] message = UnityPlayer.messages.get(i);
            if (message[1].equals(method)) {
                return message[0] + ":" + message[2];
            }
        }
        // Null means no such message was sent; w10 and w12 assert exactly that.
        return null;
    }

    /** The page calls its JavaScript bridge. */
    private static void page(WebView view, String method, String... args) throws Exception {
        // The object the view registered under the bridge name set in setUp.
        Object bridge = shadowOf(view).getJavascriptInterface("Unity");
        // Every argument is typed as String, so only bridge methods whose parameters are all
        // strings can be reached, such as postMessage or the no-argument on_HTML5_Video_Ended.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        bridge.getClass().getMethod(method, types).invoke(bridge, (Object[]) args);
        idle();
    }

    /** The page loads. */
    private static void loaded(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        // Fires started and then finished for the URL last loaded, in the order a real load
        // reports them; deferred display waits for the finish.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle();
    }

    private static WebChromeClient chrome(WebView view) {
        return shadowOf(view).getWebChromeClient();
    }

    @Test
    public void w1OpensPageOverGame() {
        for (boolean inWebActivity : BOTH) {
            WebView view = open(inWebActivity, PAGE);
            assertEquals(URL, shadowOf(view).getLastLoadedUrl());
            assertEquals(View.VISIBLE, view.getVisibility());
            View parent = (View) view.getParent();
            // A tolerance of 1 pixel allows for rounding when the parent's height is odd.
            assertEquals(parent.getHeight() / 2, view.getLayoutParams().height, 1);
            loaded(view);
            assertEquals(URL, WebViewManager.getUrl(id));
            assertTrue(WebViewManager.isVisible(id));
            // The game answered the web activity's ping, so it stays.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(web != null && web.isFinishing());
        }
    }

    @Test
    public void w2ClosesOneAndAll() {
        for (boolean inWebActivity : BOTH) {
            WebView first = open(inWebActivity, PAGE);
            int firstId = id;
            // A second page in the same back-end keeps the web activity alive after the first page
            // is closed.
            WebView second = openPage(PAGE);
            WebViewManager.close(firstId);
            idle();
            assertTrue(shadowOf(first).wasDestroyCalled());
            // A closed id reports an empty URL instead of failing.
            assertEquals("", WebViewManager.getUrl(firstId));
            WebViewManager.closeAll();
            idle();
            // id now refers to the second page, which closeAll must also have closed.
            assertFalse(WebViewManager.isVisible(id));
            // The web activity's process is ended with its last view.
            assertTrue(inWebActivity ? ShadowProcess.wasKilled(4321) : shadowOf(second).wasDestroyCalled());
        }
    }

    @Test
    public void w3ShowsAndHides() {
        for (boolean inWebActivity : BOTH) {
            WebView view = open(inWebActivity, PAGE);
            WebViewManager.hide(id);
            idle();
            assertEquals(View.GONE, view.getVisibility());
            assertFalse(WebViewManager.isVisible(id));
            WebViewManager.show(id);
            idle();
            assertEquals(View.VISIBLE, view.getVisibility());
            assertTrue(WebViewManager.isVisible(id));
        }
    }

    @Test
    public void deferredPageShowsOnceLoadedUnlessHidden() {
        for (boolean inWebActivity : BOTH) {
            WebView view = open(inWebActivity, "{\"UnitySendMessageGameObjectName\":\"Page\",\"DeferredDisplay\":true}");
            // With DeferredDisplay the view stays GONE until the page finishes loading.
            assertEquals(View.GONE, view.getVisibility());
            loaded(view);
            assertEquals(View.VISIBLE, view.getVisibility());

            WebView hidden = openPage("{\"UnitySendMessageGameObjectName\":\"Page\",\"DeferredDisplay\":true}");
            WebViewManager.hide(id);
            idle();
            loaded(hidden);
            // Hiding before the load completes wins: finishing the load does not show a hidden
            // view, but a later show does.
            assertEquals(View.GONE, hidden.getVisibility());
            WebViewManager.show(id);
            idle();
            assertEquals(View.VISIBLE, hidden.getVisibility());
        }
    }

    /** A script of the page, run by the web engine; its value as JSON. */
    private static String script(WebView view, String script) {
        // The cast works only because these tests register WebEngine as the WebView shadow through
        // @Config; the value comes back as JSON text.
        String value = ((WebEngine) Shadow.extract(view)).run(script);
        idle();
        return value;
    }

    @Test
    @Config(shadows = WebEngine.class)
    public void w4NavigatesThroughTheHistory() {
        for (boolean inWebActivity : BOTH) {
            open(inWebActivity, PAGE);
            WebViewManager.redirectTo(id, "https://example.com/b");
            idle();
            // isRedirected turns true once redirectTo has moved the view to another page.
            assertTrue(WebViewManager.isRedirected(id));
            WebViewManager.canGoBackward(id);
            idle();
            // canGoBackward answers through a Unity message, not a return value, so the answer is
            // read from sent after idling.
            assertEquals("Page:true", sent("CanGoBackwardResult"));
            WebViewManager.goBackward(id);
            idle();
            assertEquals(URL, WebViewManager.getUrl(id));
            WebViewManager.canGoForward(id);
            idle();
            assertEquals("Page:true", sent("CanGoForwardResult"));
            WebViewManager.goForward(id);
            idle();
            assertEquals("https://example.com/b", WebViewManager.getUrl(id));
        }
    }

    @Test
    @Config(shadows = WebEngine.class)
    public void w5ReportsUrlAndProgress() {
        for (boolean inWebActivity : BOTH) {
            open(inWebActivity, PAGE);
            // getProgress is a fraction, 1.0 for the page that open loaded.
            assertEquals(1.0, WebViewManager.getProgress(id), 1e-9);
            WebViewManager.fetchWebViewURL(id);
            idle();
            assertEquals("Page:" + URL, sent("OnFetchWebViewURLResult"));
        }
    }

    @Test
    @Config(shadows = WebEngine.class)
    public void w6RunsJavaScript() {
        for (boolean inWebActivity : BOTH) {
            open(inWebActivity, PAGE);
            // The reply carries the caller's id and callback name back with the value, so the game
            // can match replies to calls; "6*7" comes back as value "42", a string.
            WebViewManager.runJavaScript(id, "6*7", "onSum", "r1");
            idle();
            assertEquals("Page:{\"id\":\"r1\",\"callback\":\"onSum\",\"value\":\"42\"}", sent("OnJavaScriptResult"));
        }
    }

    @Test
    @Config(shadows = WebEngine.class)
    public void w7PageTalksToGameAndReportsItsErrors() {
        // Set before the loop so that console messages from both passes are forwarded.
        WebViewManager.setSendConsoleMessagesToUnity(true);
        for (boolean inWebActivity : BOTH) {
            WebView view = open(inWebActivity, PAGE);
            // One script both posts through the bridge and logs an error, which produces two
            // separate Unity messages.
            script(view, "Unity.postMessage('hello'); console.error('boom')");
            assertEquals("Page:hello", sent("OnJavaScriptPostMessage"));
            assertEquals("Page:{\"lineNumber\":0,\"message\":\"boom\",\"messageLevel\":\"ERROR\",\"sourceId\":\"" + URL + "\"}",
                    sent("OnConsoleMessage_Android"));
            // Navigating to a closed local port makes the engine report a failed main-frame load;
            // the pattern pins only the leading fields and lets the rest vary.
            script(view, "location.href = 'http://127.0.0.1:1/missing'");
            assertTrue(sent("OnReceivedError").matches("Page:\\{\"webViewId\":" + id
                    + ",\"errorCode\":-6,\"errorMessage\":\"net::ERR_CONNECTION_REFUSED\",\"failingUrl\":\"http://127.0.0.1:1/missing\",\"isMainFrame\":true,.*"));
        }
    }

    @Test
    public void w8UserAgent() {
        for (boolean inWebActivity : BOTH) {
            open(inWebActivity, PAGE);
            // The setter returns nothing; the getter answers through OnGetUserAgentString.
            WebViewManager.setUserAgentString(id, "Game/1.0");
            WebViewManager.getUserAgentString(id);
            idle();
            assertEquals("Page:Game/1.0", sent("OnGetUserAgentString"));
        }
    }

    @Test
    public void w9CapturesScreenshot() {
        for (boolean inWebActivity : BOTH) {
            open(inWebActivity, PAGE);
            // An empty name is refused with false.
            assertFalse(WebViewManager.captureScreenshot(id, ""));
            // The name includes the pass's flag so the two passes write different files; the
            // success message carries an absolute path ending in the name plus ".jpg".
            assertTrue(WebViewManager.captureScreenshot(id, "shot" + inWebActivity));
            idle();
            String path = sent("OnCaptureScreenshotSuccess").substring("Page:".length());
            assertTrue(path.endsWith("shot" + inWebActivity + ".jpg") && new File(path).length() > 0);
        }
    }

    @Test
    public void w10ClearsBrowsingData() {
        for (boolean inWebActivity : BOTH) {
            start(inWebActivity);
            // The cookie is set before clearCache so the null check shows that the call wiped it.
            CookieManager.getInstance().setCookie(URL, "a=1");
            WebViewManager.clearCache();
            // In the web-activity back-end, clearCache starts the web activity to do the work, so
            // the activity must be built before the checks.
            launchWebActivity();
            assertNull(CookieManager.getInstance().getCookie(URL));
            // Only the in-game back-end answers with OnClearCache.
            assertEquals(inWebActivity ? null : "WebViewManager:", sent("OnClearCache"));
            assertTrue(web == null || web.isFinishing()); // no view is left in the web activity
        }
    }

    @Test
    public void w11TestsWebView() {
        for (boolean inWebActivity : BOTH) {
            start(inWebActivity);
            WebViewManager.test();
            // As with clearCache, the web-activity back-end answers only after its activity has
            // been built.
            launchWebActivity();
            assertEquals("WebViewManager:true", sent("testResult"));
        }
    }

    @Test
    public void w12GrantsCameraToPage() {
        for (boolean inWebActivity : BOTH) {
            WebView view = open(inWebActivity, PAGE);
            // Camera is denied at the app level, so the page's video request has to become a
            // runtime permission request.
            shadowOf(game.getApplication()).denyPermissions(Manifest.permission.CAMERA);
            String[] granted = new String[1];
            chrome(view).onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(URL); }
                public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { granted[0] = resources[0]; }
                public void deny() { granted[0] = "denied"; }
            });
            // The request is made on whichever activity holds the view.
            Activity asked = inWebActivity ? web : game;
            assertEquals(8227, shadowOf(asked).getLastRequestedPermission().requestCode);
            assertTrue(Device.answerPermissions(asked, true));
            // Only after the system grants the permission is the page's request granted, and with
            // the video resource it asked for.
            assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
        }
    }

    @Test
    public void w12SettlesCalendarPromiseOfPage() throws Exception {
        // The settings allow reading the calendar but not writing it, so the write request below
        // is settled false at once without asking the system.
        WebView view = open(true, "{\"UnitySendMessageGameObjectName\":\"Page\",\"AllowReadSystemCalendar\":true}");
        page(view, "postMessage", "{\"RequestPermission\":\"WriteCalendar\",\"PromiseId\":\"p0\"}");
        assertEquals("nativePromiseThen('p0', false, false);", shadowOf(view).getLastEvaluatedJavascript());
        page(view, "postMessage", "{\"RequestPermission\":\"ReadCalendar\",\"PromiseId\":\"p1\"}");
        // The read request goes to the system under its own request code; the promise stays open
        // until the answer comes.
        assertEquals(8484, shadowOf(web).getLastRequestedPermission().requestCode);
        assertTrue(Device.answerPermissions(web, true));
        idle();
        assertEquals("nativePromiseThen('p1', true, false);", shadowOf(view).getLastEvaluatedJavascript());
        // Handled permission requests are not also forwarded as plain messages; w15 shows the
        // opposite once processing is turned off.
        assertNull(sent("OnJavaScriptPostMessage"));
    }

    @Test
    @Config(shadows = FileChooserParams.class)
    public void w13UploadsChosenFile() {
        for (boolean inWebActivity : BOTH) {
            WebView view = open(inWebActivity, PAGE);
            Uri[][] chosen = new Uri[1][];
            // Returning true claims the request; the callback stores the Uri array that the chosen
            // activity's result produces.
            assertTrue(chrome(view).onShowFileChooser(view, value -> chosen[0] = (Uri[]) value, chooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))));
            Activity chooser = inWebActivity ? web : game;
            ShadowActivity.IntentForResult started = shadowOf(chooser).getNextStartedActivityForResult();
            assertEquals(8226, started.requestCode);
            // Answering the started activity with a content Uri is what calls the page's callback.
            shadowOf(chooser).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
            assertArrayEquals(new Uri[] {Uri.parse("content://media/1")}, chosen[0]);
        }
    }

    /** The parameters of a page's file chooser whose intent is the one given. */
    private static WebChromeClient.FileChooserParams chooser(Intent intent) {
        // createIntent returns the intent given, so each test controls which activity the chooser
        // starts.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return intent; }
        };
    }

    @Test
    @Config(shadows = FileChooserParams.class)
    public void w13SecondChooserWaitsForTheFirst() {
        for (boolean inWebActivity : BOTH) {
            WebView view = open(inWebActivity, PAGE);
            Uri[][] chosen = new Uri[2][];
            Intent images = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            assertTrue(chrome(view).onShowFileChooser(view, value -> chosen[0] = (Uri[]) value, chooser(images)));
            assertTrue(chrome(view).onShowFileChooser(view, value -> chosen[1] = (Uri[]) value, chooser(images)));
            Activity chooser = inWebActivity ? web : game;
            // Results are answered in order, and result i must reach callback i, so the second
            // chooser cannot take the first one's answer.
            for (int i = 0; i < 2; i++) {
                ShadowActivity.IntentForResult started = shadowOf(chooser).getNextStartedActivityForResult();
                shadowOf(chooser).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/" + i)));
                assertArrayEquals(new Uri[] {Uri.parse("content://media/" + i)}, chosen[i]);
            }
        }
    }

    @Test
    @Config(shadows = {FileChooserParams.class, Device.Activities.class})
    public void w13ChooserThatCannotStartLetsTheNextOneShow() {
        for (boolean inWebActivity : BOTH) {
            WebView view = open(inWebActivity, PAGE);
            // chosen[0] starts non-null so that the assertNull below proves the first callback was
            // called with null.
            Uri[][] chosen = {{Uri.EMPTY}, null};
            // The files app that the first chooser names is not installed.
            Intent files = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").setPackage("com.example.files");
            // The first intent names a package that is not installed, so its callback gets null at
            // once and the next chooser can start.
            assertTrue(chrome(view).onShowFileChooser(view, value -> chosen[0] = (Uri[]) value, chooser(files)));
            assertNull(chosen[0]);
            assertTrue(chrome(view).onShowFileChooser(view, value -> chosen[1] = (Uri[]) value,
                    chooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))));
            Activity chooser = inWebActivity ? web : game;
            ShadowActivity.IntentForResult started = shadowOf(chooser).getNextStartedActivityForResult();
            shadowOf(chooser).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
            assertArrayEquals(new Uri[] {Uri.parse("content://media/1")}, chosen[1]);
        }
    }

    @Test
    public void w14FullscreenVideoKeepsBackKey() throws Exception {
        for (boolean inWebActivity : BOTH) {
            WebView view = open(inWebActivity, PAGE);
            // A fullscreen custom view is shown; while it is up, the back key must not finish the
            // web activity.
            chrome(view).onShowCustomView(new FrameLayout(view.getContext()), () -> { });
            if (inWebActivity) {
                web.onBackPressed();
                assertFalse(web.isFinishing());
            } else {
                assertTrue(WebViewManager.isShowingCustomView());
            }
            // The page reports that the video ended through the bridge, which hides the custom
            // view and lets the back key work again.
            page(view, "on_HTML5_Video_Ended");
            assertFalse(((UnityWebChromeClient) chrome(view)).customViewShowing);
            if (inWebActivity) {
                web.onBackPressed();
                assertTrue(web.isFinishing());
            } else {
                assertFalse(WebViewManager.isShowingCustomView());
            }
        }
    }

    @Test
    public void webActivityAfterPeerProcessStillTellsGameItClosed() {
        open(true, PAGE);
        // This instance gets an intent of another web process, so it finishes.
        web.handleIntent(new Intent("ping_resp").putExtra("activity_pid", 1234));
        // The system creates the activity again in this process, then destroys it.
        Robolectric.buildActivity(UnityWebViewActivity.class, web.getIntent()).setup().destroy();
        idle();
        // Destroying the recreated instance must still tell the game object to close all its
        // views.
        assertEquals("WebViewManager:", sent("ForceCloseAll"));
    }

    @Test
    public void w15FlagsReachWebActivity() throws Exception {
        start(true);
        WebViewManager.setDebugLog(true);
        // An empty flag name is rejected.
        assertFalse(WebViewManager.setBooleanFlag("", true));
        // Both settings are made before the page opens; the web activity started afterwards is
        // checked to carry them.
        assertTrue(WebViewManager.setBooleanFlag("process_permission_requests", false));
        WebView view = openPage(PAGE);
        assertTrue(UnityWebViewActivity.debugLog);
        assertFalse(web.flags.processPermissionRequests);
        // Permission requests are then the page's plain messages.
        page(view, "postMessage", "{\"RequestPermission\":\"ReadCalendar\",\"PromiseId\":\"p1\"}");
        assertEquals("Page:{\"RequestPermission\":\"ReadCalendar\",\"PromiseId\":\"p1\"}", sent("OnJavaScriptPostMessage"));
    }
}
