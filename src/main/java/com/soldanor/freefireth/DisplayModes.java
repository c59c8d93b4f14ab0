/*
 * Sets a display mode preference on a window's attributes.
 */
package com.soldanor.freefireth;

import android.view.WindowManager;

/**
 * The main activity's display mode request.
 */
final class DisplayModes {
    /** Asks for a display mode by id (API 23); applied when the attributes are set on the window. */
    static void setPreferredDisplayModeId(WindowManager.LayoutParams params, int modeId) {
        // The id must be one of the display's supported modes; 0 means no preference.
        params.preferredDisplayModeId = modeId;
    }

    private DisplayModes() {}
}
