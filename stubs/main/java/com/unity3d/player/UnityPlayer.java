// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), not the engine: it keeps the current activity,
// gives the activity a SurfaceView in place of the game's GL view (its holder's surface is an ImageReader's, nothing is
// drawn), hands that view's generic motion events to the listener set on it, and records and prints every message
// that the Java side sends to the game's C# objects.
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public interface IGenericMotionEventListener {
        void onGenericMotionEvent(MotionEvent event);
    }

    public static Activity currentActivity;

    /** Every UnitySendMessage call as {gameObject, method, message}, in order. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    private final View glView;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
        glView = new GLView(activity);
        glView.setFocusable(true);
        glView.setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] { gameObject, method, message });
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }

    public View GLView() {
        return glView;
    }

    public void SetGenericMotionEventListener(IGenericMotionEventListener listener) {
        glView.setOnGenericMotionListener(listener == null ? null : (view, event) -> {
            listener.onGenericMotionEvent(event);
            return true;
        });
    }

    public void quit() {
        if (currentActivity == glView.getContext()) currentActivity = null;
    }

    /** The game's GL view: a SurfaceView whose holder gives an ImageReader's surface. */
    private static final class GLView extends SurfaceView implements SurfaceHolder {
        private final Surface surface = ImageReader.newInstance(16, 16, PixelFormat.RGBA_8888, 2).getSurface();

        GLView(Activity activity) {
            super(activity);
        }

        @Override
        public SurfaceHolder getHolder() {
            return this;
        }

        public Surface getSurface() { return surface; }
        /**
         * Callbacks are dropped, so surfaceCreated, surfaceChanged and surfaceDestroyed never
         * reach them, unlike with a SurfaceView's own holder.
         */
        public void addCallback(Callback callback) { }
        public void removeCallback(Callback callback) { }
        public boolean isCreating() { return false; }
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        /**
         * Never gives a Canvas, so nothing can draw through this holder.
         */
        public Canvas lockCanvas() { return null; }
        public Canvas lockCanvas(Rect dirty) { return null; }
        public void unlockCanvasAndPost(Canvas canvas) { }
        public Rect getSurfaceFrame() { return new Rect(0, 0, getWidth(), getHeight()); }
    }
}
