/*
 * Forwards each touch on a view to Unity as an on_touch intent that carries the motion event. On
 * Android R and later, unless the flags say to ignore insets, the coordinates are shifted by the
 * left and top system bar insets. When normalization is on, the view's size is attached as
 * uwv_width and uwv_height. The listener always consumes the touch.
 */
package app.webview3;

import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class TouchListener implements View.OnTouchListener {
    public final UnityWebViewActivity activity;

    public TouchListener(UnityWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        UnityWebViewActivity activity = this.activity;
        Intent touch = activity.createIntent("on_touch");
        if (UnityWebViewActivity.debugLog) {
            Log.i("UWVActivity", String.format("onTouch: event: x:% f, y: %f", event.getX(), event.getY()));
        }

        float fixedX = event.getX();
        float fixedY = event.getY();

        // Below Android R the raw coordinates pass through unshifted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Insets systemBarInsets = activity.insets;
            if (systemBarInsets != null) {
                if (UnityWebViewActivity.debugLog) {
                    Log.i("UWVActivity", String.format("onTouch: system bar window insets: <: %d, >: %d, ^: %d, _: %d",
                            systemBarInsets.left, activity.insets.right, activity.insets.top, activity.insets.bottom));

                    if (activity.flags != null && !activity.flags.ignoreInsetsOnTouch) {
                        Log.i("UWVActivity", String.format("onTouch: biasing by insets: x:%f, y: %f; bias: %d, %d",
                                fixedX, fixedY, systemBarInsets.left, systemBarInsets.top));
                    }
                }

                // A null flags object also skips the shift. For example, a touch at x 120, y 300
                // with a left inset of 0 and a top inset of 80 becomes 120, 220.
                if (activity.flags != null && !activity.flags.ignoreInsetsOnTouch) {
                    fixedX -= systemBarInsets.left;
                    fixedY -= systemBarInsets.top;
                }
            }
        }

        // This block only logs; the size lookup that takes effect is repeated below.
        if (activity.flags != null && activity.flags.normalizeCoordsOnTouch) {
            if (UnityWebViewActivity.debugLog) {
                if (view != null) {
                    Integer baseWidth = view.getWidth();
                    if (baseWidth <= 0) {
                        baseWidth = view.getMeasuredWidth();
                    }
                    Integer baseHeight = view.getHeight();
                    if (baseHeight <= 0) {
                        baseHeight = view.getMeasuredHeight();
                    }
                    Log.i("UWVActivity", String.format("onTouch: prepare coords scaling: x:%f, y: %f; base: x:%d, y:%d", fixedX, fixedY, baseWidth, baseHeight));
                } else {
                    Log.w("UWVActivity", "onTouch: prepare coords scaling: view is null!!!");
                }
            }
        }

        if (activity.flags != null && activity.flags.normalizeCoordsOnTouch && view != null) {
            // A width or height of 0 before layout falls back to the measured size. If either is
            // still not positive, no size extras are sent.
            int viewWidth = view.getWidth();
            if (viewWidth <= 0) {
                viewWidth = view.getMeasuredWidth();
            }

            int viewHeight = view.getHeight();
            if (viewHeight <= 0) {
                viewHeight = view.getMeasuredHeight();
            }

            if (viewWidth > 0 && viewHeight > 0) {
                touch.putExtra("uwv_width", viewWidth);
                touch.putExtra("uwv_height", viewHeight);
            }
        }

        // setLocation changes the caller's event in place, so the event put into the intent
        // carries the shifted coordinates.
        event.setLocation(fixedX, fixedY);
        touch.putExtra("motion_event", event);
        activity.sendToUnity(touch);
        // Returning true consumes the touch, so the view does not handle it itself.
        return true;
    }
}
