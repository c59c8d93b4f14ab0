package com.soldanor.freefireth;

import android.view.WindowManager;

/**
 * Window helpers for the main activity's life cycle.
 */
final class LifecycleCallbacksBase {
    /** Asks for a display mode by id (API 23); applied when the attributes are set on the window. */
    static void setPreferredDisplayModeId(WindowManager.LayoutParams params, int modeId) {
        params.preferredDisplayModeId = modeId;
    }

    private LifecycleCallbacksBase() {}
}
