// The device's web engine for pages on this machine (Robolectric's WebView loads nothing; no renderer, no scripts): an
// http page on loopback is fetched, and its redirect goes through the client's shouldOverrideUrlLoading, loaded when
// the client does not take it. Registered by the start and by the tests that open login pages.
package start;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

@Implements(WebView.class)
public class LoopbackWebView extends ShadowWebView {
    @RealObject
    private WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        Uri page = Uri.parse(url);
        if (!"http".equals(page.getScheme()) || !"127.0.0.1".equals(page.getHost())) return;
        String location;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            location = connection.getResponseCode() / 100 == 3 ? connection.getHeaderField("Location") : null;
            connection.disconnect();
        } catch (IOException refused) {
            return;
        }
        if (location == null) return;
        WebViewClient client = getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(real, redirect(Uri.parse(location)))) real.loadUrl(location);
    }

    private static WebResourceRequest redirect(Uri url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
