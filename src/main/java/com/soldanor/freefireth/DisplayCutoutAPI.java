/*
 * Reads the cutout afresh on every call from the current Unity activity's decor view, so each
 * answer reflects the window as it is at that moment. HasDisplayCutout and GetDisplayCutout share
 * cutout() and differ only in what they return.
 */
package com.soldanor.freefireth;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The display cutout (notch) of the game's window, from its insets (API 28 and later). Without a
 * cutout, or before the window is attached, there is none and every inset is 0.
 */
final class DisplayCutoutAPI {
    /**
     * Static and shared by every call; SetDebug changes it for all later reads.
     */
    private static boolean debug;

    /** The cutout as JSON for the game: the safe insets and the cutout's bounding rectangles, in pixels. */
    static class Result {
        public int SafeInsetLeft, SafeInsetTop, SafeInsetRight, SafeInsetBottom;
        /**
         * Starts empty, so without a cutout the game gets an empty list rather than null.
         */
        public List<Rect> BoundingRects = new ArrayList<>();
    }

    /** Logs each cutout read when set. */
    static void SetDebug(boolean on) {
        debug = on;
    }

    static boolean HasDisplayCutout() {
        return cutout() != null;
    }

    static Result GetDisplayCutout() {
        Result result = new Result();
        DisplayCutout cutout = cutout();
        // With no cutout, the Result keeps its zeros and the empty list.
        if (cutout != null) {
            result.SafeInsetLeft = cutout.getSafeInsetLeft();
            result.SafeInsetTop = cutout.getSafeInsetTop();
            result.SafeInsetRight = cutout.getSafeInsetRight();
            result.SafeInsetBottom = cutout.getSafeInsetBottom();
            // Copies the cutout's rectangles into the Result's own list.
            result.BoundingRects.addAll(cutout.getBoundingRects());
        }
        return result;
    }

    private static DisplayCutout cutout() {
        Activity activity = UnityPlayer.currentActivity;
        // DisplayCutout exists only from API 28; a null activity means the Unity player has none
        // yet.
        if (activity == null || Build.VERSION.SDK_INT < 28) return null;
        // getRootWindowInsets is null until the decor view is attached, and that gives no cutout.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (debug) Log.d("FreeFire", "display cutout: " + cutout);
        return cutout;
    }

    private DisplayCutoutAPI() {}
}
