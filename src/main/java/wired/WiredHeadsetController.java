/*
 * Route controller for headsets: the constructor hands RouteController the device types it covers,
 * addFilters subscribes to the plug broadcast, and handleReceive turns each broadcast into a ready
 * or lost callback posted to the handler.
 */
package wired;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;

import audio.route.RouteController;

/** Routes voice chat to a wired or USB headset; a plug makes the route ready, an unplug loses it. */
public class WiredHeadsetController extends RouteController {
    public WiredHeadsetController(AudioManager audioManager, Handler handler, RouteCallback callback) {
        super(audioManager, handler, callback, AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET);
    }

    @Override
    public void addFilters(IntentFilter filter) {
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
    }

    @Override
    public boolean handleReceive(Context context, Intent intent, int version) {
        // False marks the intent as not a headset broadcast; every plug broadcast returns true,
        // even one ignored while not monitoring.
        if (!AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) return false;
        if (!monitoring) return true;
        // The broadcast's state extra is 1 when a headset is plugged in; an unplug is reported
        // only while this route is active.
        if (intent.getIntExtra("state", 0) == 1) {
            handler.post(() -> callback.onRouteReady(this, "headsetPlugged", version));
        } else if (active) {
            handler.post(() -> callback.onRouteLost(this, "headsetUnplugged", version));
        }
        return true;
    }

    @Override
    protected boolean activateLegacy() {
        // With the speakerphone off, voice audio goes to the plugged headset.
        audioManager.setSpeakerphoneOn(false);
        active = true;
        return true;
    }

    @Override
    protected void releaseLegacy() {
    }
}
