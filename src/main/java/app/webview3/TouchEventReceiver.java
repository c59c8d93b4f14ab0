/*
 * Replays a MotionEvent received by broadcast on the plugin's activity. When the plugin flags
 * request normalized coordinates, the event is first rescaled by the ratio between the activity's
 * root view size and the sender's "uwv_width" and "uwv_height". A missing activity or event drops
 * the broadcast with a warning. A scaling error delivers the event unscaled. Any other exception
 * is logged, so onReceive never throws.
 */
package app.webview3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

  public final class TouchEventReceiver extends BroadcastReceiver
  {
    public TouchEventReceiver(BroadcastReceiverMap owner)
    {
      this.owner = owner;
    }

    // override BroadcastReceiver
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      try {
        // The class loader must be set before reading the extra so the MotionEvent parcelable can
        // be unparceled.
        intent.setExtrasClassLoader(MotionEvent.class.getClassLoader());
        UnityWebViewProxy.logIntent("recv by UnityPlayerActivity", intent);
        UnityWebViewProxy plugin = owner.plugin;
        Activity parent = plugin.activity;
        if (parent == null) {
          Log.w(TAG, "on_touch: UnityPlayerActivity is null");
          return;
        }
        MotionEvent motionEvent = (MotionEvent)intent.getParcelableExtra("motion_event");
        if (motionEvent == null) {
          Log.w(TAG, "on_touch: motionEvent is null");
          return;
        }
        WebViewFlags flags = plugin.flags;
        if (flags != null && flags.normalizeCoordsOnTouch) {
          // The view stays null when there is no window or decor view; the size reads below then
          // give 0, which disables scaling.
          View view  = null;
          if (parent.getWindow() != null && parent.getWindow().getDecorView() != null) {
            view = parent.getWindow().getDecorView().getRootView();
          }
          int uwv_w  = intent.getIntExtra("uwv_width",  0);
          int uwv_h  = intent.getIntExtra("uwv_height", 0);
          // Laid-out size is preferred, and the measured size is used when the view has not been
          // laid out yet and reports 0.
          int unity_w = view == null ? 0 : view.getWidth();
          if (unity_w <= 0) {
            unity_w = view == null ? 0 : view.getMeasuredWidth();
          }
          int unity_h = view == null ? 0 : view.getHeight();
          if (unity_h <= 0) {
            unity_h = view == null ? 0 : view.getMeasuredHeight();
          }
          if (UnityWebViewProxy.debugLog) {
            if (view != null) {
              Log.i(TAG, String.format("on_touch: scaling motion event: uwv w:%d, h:%d; unity w:%d, h:%d", uwv_w, uwv_h, unity_w, unity_h));
            } else {
              Log.w(TAG, "on_touch: scaling motion event but view is null!!!");
            }
          }
          // Scaling needs all four sizes to be positive, which also keeps both divisions away from
          // zero.
          if (uwv_w > 0 && uwv_h > 0 && unity_w > 0 && unity_h > 0) {
            // For example, a root view 1080 wide and a sender width of 540 give ratio_w 2.0, so x
            // coordinates double.
            float ratio_w = (float)unity_w / (float)uwv_w;
            float ratio_h = (float)unity_h / (float)uwv_h;
            // Ratios within 0.0001 of 1 on both axes leave the event untouched, as do non-positive
            // ratios.
            if (ratio_w <= 0 || ratio_h <= 0 || (Math.abs(ratio_w - 1) < 0.0001f && Math.abs(ratio_h - 1) < 0.0001f)) {
              // no need to scale
            } else {
              try {
                MotionEvent scaledEvent = UnityWebViewProxy.scaleEvent(motionEvent, ratio_w, ratio_h);
                motionEvent = scaledEvent;
              } catch (Throwable error) {
                Log.w(TAG, "scaleMotionEvent", error);
              }
            }
          }
        }
        parent.onTouchEvent(motionEvent);
      } catch (Throwable error) {
        Log.w(TAG, "on_touch", error);
      }
    }

    public final BroadcastReceiverMap owner;
    private static final String TAG = "UWVActivityProxy";
  }
