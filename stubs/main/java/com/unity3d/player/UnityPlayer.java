// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), not the engine: it keeps the current activity,
// gives the activity a plain view in place of the game's GL view, hands that view's generic motion events to the listener
// set on it, and records and prints every message that the Java side sends to the game's C# objects.
package com.unity3d.player;

import android.app.Activity;
import android.view.MotionEvent;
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
        glView = new View(activity);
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
}
