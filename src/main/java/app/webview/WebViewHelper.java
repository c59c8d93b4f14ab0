package app.webview;

import android.webkit.WebView;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;
import androidx.webkit.internal.WebViewProviderFactory;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.util.WeakHashMap;

/**
 * Utility helpers for checking WebView-related package metadata.
 */
public abstract class WebViewHelper {
  private static final Uri wildcardUri = Uri.parse("*");
  private static final Uri emptyUri = Uri.parse("");

  private static boolean enabled = true;
  private static final WeakHashMap instanceCache = new WeakHashMap();

  public static PackageInfo getWebViewPackageInfo() {
    // From API 26 the public platform call is used. Older releases read the loaded package through
    // the hidden WebViewFactory class instead.
    if (Build.VERSION.SDK_INT >= 26) {
      return WebView.getCurrentWebViewPackage();
    }

    // Any reflective failure, including the class or method being absent, yields null rather than
    // an exception.
    try {
      return loadPackageInfoReflectively();
    } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
      return null;
    }
  }

  private static WebViewProviderFactory getWebViewStatics() {
    return WebViewGlueCommunicator.getFactory();
  }

  private static PackageInfo loadPackageInfoReflectively() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    // invoke receives null because getLoadedPackageInfo is static.
    return (PackageInfo) Class.forName("android.webkit.WebViewFactory")
        .getMethod("getLoadedPackageInfo")
        .invoke(null);
  }

  public static boolean isMultiProcessEnabled2() {
    // An unsupported feature throws instead of returning false, so callers must check support
    // first.
    if (!WebViewFeatureInternal.MULTI_PROCESS.isSupported()) {
      throw WebViewFeatureInternal.getUnsupportedOperationException();
    }

    return getWebViewStatics().getStatics().isMultiProcessEnabled();
  }
}
