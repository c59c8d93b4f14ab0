/*
 * One-shot global layout listener: on the first layout pass it unregisters itself from the
 * layout's tree observer and asks the activity to refresh its layouts.
 */
package app.webview3;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final UnityWebViewActivity activity;
    public final FrameLayout layout;

    public LayoutListener(UnityWebViewActivity activity, FrameLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public final void onGlobalLayout() {
        // Removing the listener first means later layout passes, including any that refreshLayouts
        // causes, do not call back again.
        this.layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        this.activity.refreshLayouts();
    }
}
