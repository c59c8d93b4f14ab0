/*
 * Copies the fields of a MotionEvent into an Event and sends it as JSON through
 * FFMainActivity.FFSendToUnity to the object named in FFAPI.UnitySendMessageGameObjectName.
 * Captured-pointer events are sent without a filter; generic motion is sent only when it comes
 * from a mouse.
 */
package com.soldanor.freefireth;

import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Hands the mouse to the game: the GL view's captured-pointer events (X, Y: the relative motion
 * while the pointer is captured) as OnCapturedPointer, and the player's generic motion events from
 * a mouse (X, Y: the pointer's position) as OnGenericMotionEvent, each with the action, the
 * pressed buttons and the scroll as JSON.
 */
final class AndroidMouse {
    /**
     * Built fresh for each event and serialized with FFAPI.gson().
     */
    static class Event {
        public int Action, Buttons;
        public float X, Y, ScrollX, ScrollY;
    }

    static void onCapturedPointer(MotionEvent event) {
        send("OnCapturedPointer", event);
    }

    static void onGenericMotionEvent(MotionEvent event) {
        // Events from other sources are dropped.
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)) send("OnGenericMotionEvent", event);
    }

    private static void send(String method, MotionEvent event) {
        Event sent = new Event();
        // getActionMasked strips the pointer index, so e.g. ACTION_POINTER_DOWN arrives as 5
        // whichever pointer went down.
        sent.Action = event.getActionMasked();
        // A bitmask of the pressed buttons: primary is 1, secondary 2, and both together 3.
        sent.Buttons = event.getButtonState();
        sent.X = event.getX();
        sent.Y = event.getY();
        // Both scroll values are 0 when the event carries no wheel motion.
        sent.ScrollX = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
        sent.ScrollY = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
        FFMainActivity.FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, method, FFAPI.gson().toJson(sent));
    }

    private AndroidMouse() {}
}
