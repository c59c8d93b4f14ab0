/*
 * Turns broadcast intents into route callbacks for RouteController, whose waiting, active and
 * monitoring flags decide what each event means. addFilters registers the two actions that
 * handleReceive understands. activateLegacy starts SCO and sets waiting, and the SCO state
 * broadcast that follows settles the result. Every callback is posted to the handler, so listeners
 * run on the handler's thread rather than inside the receiver.
 */
package bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;

import audio.route.RouteController;

/**
 * Routes voice chat to a Bluetooth headset over SCO (or LE audio). Below Android 12 it starts SCO and waits for the
 * SCO audio state: connected makes the route ready, disconnected fails a pending route or loses an active one. A
 * headset connecting makes the route ready; one disconnecting loses it.
 */
public class BluetoothScoController extends RouteController {
    public BluetoothScoController(Context context, AudioManager audioManager, Handler handler, RouteCallback callback) {
        // Hands the SCO and BLE headset device types to RouteController; the context argument is
        // not kept.
        super(audioManager, handler, callback, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    @Override
    public void addFilters(IntentFilter filter) {
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    }

    @Override
    public boolean handleReceive(Context context, Intent intent, int version) {
        String action = intent.getAction();
        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            // A missing extra reads as SCO_AUDIO_STATE_ERROR. That state, like CONNECTING, matches
            // no branch, so the broadcast is claimed without any callback.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED && waiting) {
                waiting = false;
                active = true;
                handler.post(() -> callback.onRouteReady(this, "scoConnected", version));
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && waiting) {
                waiting = false;
                handler.post(() -> callback.onRouteFailed(this, version));
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && active) {
                handler.post(() -> callback.onRouteLost(this, "scoDisconnected", version));
            }
            return true;
        }
        if (!BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) return false;
        // Returns true below even when not monitoring, so headset broadcasts are claimed without
        // being acted on. A connect is reported as ready whatever the waiting state.
        if (monitoring) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                handler.post(() -> callback.onRouteReady(this, "headsetConnected", version));
            } else if (state == BluetoothProfile.STATE_DISCONNECTED && (active || waiting)) {
                handler.post(() -> callback.onRouteLost(this, "headsetDisconnected", version));
            }
        }
        return true;
    }

    @Override
    protected boolean activateLegacy() {
        // waiting is set before SCO starts, so the CONNECTED broadcast that follows is taken as
        // this start's result.
        waiting = true;
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        return true;
    }

    @Override
    protected void releaseLegacy() {
        // Stops routing audio to SCO before stopping the SCO link itself.
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }
}
