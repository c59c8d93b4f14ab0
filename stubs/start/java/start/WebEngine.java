// The device's web engine (Robolectric's WebView loads nothing and runs no script; no renderer here): each page load
// adds to the history (back and forward move through it) and runs the client's page-load callbacks, and a reload loads
// the page again (its history as it is); an http page on loopback is fetched with the view's user agent: its redirect goes
// through the client's shouldOverrideUrlLoading (and loads when not taken), an HTTP error reaches onReceivedHttpError, a
// refused connection onReceivedError. Scripts run in Rhino, in one global scope per page, with the page's JavascriptInterface objects bound under their
// names, console.* reaching the chrome client, and location.href loading its URL; evaluateJavascript answers as JSON.
// Registered by the start and by the tests that open web pages.
package start;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
    /** What a page's scripts see besides its interfaces: console, location (href, assign) and window. */
    private static final String PRELUDE = "var window = this;"
            + "var console = {};"
            + "['log', 'debug', 'info', 'warn', 'error'].forEach(function (level) {"
            + "  console[level] = function () { __page.console(level, Array.prototype.join.call(arguments, ' ')); };"
            + "});"
            + "var location = { assign: function (url) { __page.load(String(url)); } };"
            + "Object.defineProperty(location, 'href', { get: function () { return String(__page.url()); },"
            + "  set: function (url) { __page.load(String(url)); } });";

    @RealObject
    private WebView real;
    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    /** The page's global scope, kept from script to script until another page loads. */
    private ScriptableObject scope;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        // Interfaces are bound into the page's scope on every script run, so one added now is
        // visible to the current page at once, unlike Android, where it appears only after the
        // next page load.
        interfaces.put(name, object);
    }

    @Implementation
    @Override
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        interfaces.remove(name);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        load(url, headers, false);
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        load(getUrl(), null, true);
    }

    /** Loads url (a reload keeps the history as it is). */
    private void load(String url, Map<String, String> headers, boolean reload) {
        Uri page = Uri.parse(url);
        int status = 200;
        String reason = "OK";
        boolean refused = false;
        if ("http".equals(page.getScheme()) && "127.0.0.1".equals(page.getHost())) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", real.getSettings().getUserAgentString());
                status = connection.getResponseCode();
                reason = connection.getResponseMessage();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (status / 100 == 3 && location != null) {
                    WebViewClient client = getWebViewClient();
                    String next = resolve(url, location);
                    if (client == null || !client.shouldOverrideUrlLoading(real, request(next, true))) real.loadUrl(next);
                    return;
                }
            } catch (IOException e) {
                refused = true;
            }
        }
        if (!reload) pushEntryToHistory(url);
        scope = null;
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url, headers);
        WebViewClient client = getWebViewClient();
        if (client == null) return;
        if (refused) {
            // Any IOException, a timeout included, is reported as a refused connection with this
            // fixed code and description, unlike Android, which reports the actual failure.
            main.post(() -> client.onReceivedError(real, request(url, false), new WebResourceError() {
                public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
                public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
            }));
        } else if (status >= 400) {
            // The response has a fixed text/html type, no headers and no body, where Android
            // passes the server's own.
            WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", status, reason, Map.of(), null);
            main.post(() -> client.onReceivedHttpError(real, request(url, false), response));
        }
    }

    /** Back and forward show the history's page again, with its page-load callbacks. */
    @Implementation
    @Override
    protected void goBack() {
        super.goBack();
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(getUrl(), null);
    }

    @Implementation
    @Override
    protected void goForward() {
        super.goForward();
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(getUrl(), null);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // The script runs at once on the calling thread, before this method returns, whereas
        // Android evaluates it asynchronously; only the callback is posted.
        String result = run(script);
        if (callback != null) main.post(() -> callback.onReceiveValue(result));
    }

    /** The engine of the page on top: the last shown web view of the newest window that has one; null when none shows. */
    public static WebEngine onTop() {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        WebView view = null;
        for (int i = windows.size() - 1; i >= 0 && view == null; i--) view = shownWebView(windows.get(i));
        return view == null ? null : (WebEngine) Shadow.extract(view);
    }

    private static WebView shownWebView(View view) {
        WebView found = view instanceof WebView && view.isShown() ? (WebView) view : null;
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView child = shownWebView(((ViewGroup) view).getChildAt(i));
                if (child != null) found = child;
            }
        }
        return found;
    }

    /** Runs script in the page; its value as JSON ("null" for none, and when it throws: the console then tells why). */
    public String run(String script) {
        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            if (scope == null) {
                scope = context.initStandardObjects();
                ScriptableObject.putProperty(scope, "__page", Context.javaToJS(new Page(), scope));
                context.evaluateString(scope, PRELUDE, "prelude", 1, null);
            }
            for (Map.Entry<String, Object> bound : interfaces.entrySet()) {
                ScriptableObject.putProperty(scope, bound.getKey(), bridge(scope, bound.getValue()));
            }
            Object value = context.evaluateString(scope, script, String.valueOf(real.getUrl()), 1, null);
            if (value == null || value instanceof Undefined) return "null";
            Object json = NativeJSON.stringify(context, scope, value, null, null);
            return json instanceof String ? (String) json : "null";
        } catch (RhinoException e) {
            console(ConsoleMessage.MessageLevel.ERROR, "Uncaught " + e.details(), e.lineNumber());
            return "null";
        } finally {
            Context.exit();
        }
    }

    /** The page's view of a JavascriptInterface object: only its annotated methods, by name. */
    private static Scriptable bridge(ScriptableObject scope, Object target) {
        NativeObject object = new NativeObject();
        for (Method method : target.getClass().getMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
            object.put(method.getName(), object, new BaseFunction() {
                @Override
                public Object call(Context context, Scriptable callScope, Scriptable thisObject, Object[] arguments) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        values[i] = i < arguments.length ? Context.jsToJava(arguments[i], types[i]) : null;
                    }
                    try {
                        // Interface methods run on the thread running the script, whereas Android
                        // calls them on a background thread of its own.
                        return Context.javaToJS(method.invoke(target, values), scope);
                    } catch (ReflectiveOperationException e) {
                        throw Context.throwAsScriptRuntimeEx(e);
                    }
                }
            });
        }
        return object;
    }

    private void console(ConsoleMessage.MessageLevel level, String message, int line) {
        if (getWebChromeClient() != null) {
            getWebChromeClient().onConsoleMessage(new ConsoleMessage(message, String.valueOf(real.getUrl()), line, level));
        }
    }

    /** What the prelude calls back: the page's console, URL and navigation. */
    public final class Page {
        public void console(String level, String message) {
            WebEngine.this.console(level.equals("warn") ? ConsoleMessage.MessageLevel.WARNING : level.equals("error") ? ConsoleMessage.MessageLevel.ERROR
                    : level.equals("debug") ? ConsoleMessage.MessageLevel.DEBUG : ConsoleMessage.MessageLevel.LOG, message, 0);
        }

        public String url() {
            return String.valueOf(real.getUrl());
        }

        public void load(String url) {
            String target = resolve(url(), url);
            main.post(() -> real.loadUrl(target));
        }
    }

    private static String resolve(String base, String url) {
        try {
            return java.net.URI.create(base).resolve(url).toString();
        } catch (IllegalArgumentException e) {
            return url;
        }
    }

    private static WebResourceRequest request(String url, boolean redirect) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
