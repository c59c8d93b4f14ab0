// The device's browser: an app offering Custom Tabs, which shows an http(s) page in the device's web engine
// (WebEngine) and hands a link to another scheme to the app whose filter takes it, as a browser does. Installed by the
// start and by the tests that open pages in a browser.
package start;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import static org.robolectric.Shadows.shadowOf;

public class Browser extends Activity {
    public static final String PACKAGE = "com.android.browser";
    private WebView page;

    public static void install(Context context) {
        Device.install(context, PACKAGE, 0);
        ComponentName activity = new ComponentName(PACKAGE, Browser.class.getName());
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, Device.webLinks());
        // Registers the Custom Tabs service by name and action only, which is enough for apps that
        // query for a Custom Tabs provider to find this browser.
        ComponentName tabs = new ComponentName(PACKAGE, PACKAGE + ".CustomTabsService");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(context.getPackageManager()).addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new WebView(this);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String scheme = request.getUrl().getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) return false;
                startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()).addCategory(Intent.CATEGORY_BROWSABLE));
                finish();
                return true;
            }
        });
        setContentView(page);
        page.loadUrl(getIntent().getDataString());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        page.loadUrl(intent.getDataString());
    }
}
