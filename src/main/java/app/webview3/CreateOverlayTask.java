/*
 * Lazily builds the overlay container that web views are hosted in.
 */
package app.webview3;

import android.view.View;
import android.widget.FrameLayout;

public final class CreateOverlayTask implements Runnable {

    public final WebViewHost manager;

    public CreateOverlayTask(final WebViewHost manager) {

        super();

        this.manager = manager;
    }

    @Override
    public final void run() {
        // The null check makes repeat runs no-ops, so only one overlay is ever added.
        if (manager.rootLayout == null) {
            manager.rootLayout = new FrameLayout(manager.activity);
            // This changes the view hierarchy, so the task belongs on the UI thread.
            manager.activity.addContentView(manager.rootLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // It starts hidden until it is shown elsewhere.
            manager.rootLayout.setVisibility(View.INVISIBLE);
        }
    }
}
