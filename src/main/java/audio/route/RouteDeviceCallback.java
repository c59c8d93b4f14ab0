/*
 * Receives platform device additions and removals for one routing version and forwards them to the
 * manager on its main handler. Both are ignored while the microphone is off. An addition activates
 * the first matching controller only when no ready route exists. A removal releases the active
 * controller only when it matches a removed device. The version captured at construction lets the
 * manager discard events from an earlier session.
 */
package audio.route;

import logging.Logger;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

class RouteDeviceCallback extends AudioDeviceCallback {
    final AudioRouteManager manager;
    final int version;

    RouteDeviceCallback(AudioRouteManager manager, int version) {
        this.manager = manager;
        this.version = version;
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        if (!AudioRouteManager.checkMicEnabled(manager)) {
            Logger.withTag(AudioRouteManager.getTag()).info("[Route] ignore audio device added while microphone disabled");
            return;
        }
        // Returns null whenever a ready route already exists, so an added device never replaces
        // the current one.
        RouteController next = AudioRouteManager.findControllerForDevices(manager, addedDevices);
        if (next != null) {
            Logger.withTag(AudioRouteManager.getTag())
                    .info("Audio device added: %s", next.getClass().getSimpleName());
            AudioRouteManager.getMainHandler(manager).post(() -> {
                AudioRouteManager.activateController(manager, next, "audioDeviceAdded", version);
            });
        }
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        if (!AudioRouteManager.checkMicEnabled(manager)) {
            Logger.withTag(AudioRouteManager.getTag()).info("[Route] ignore audio device removed while microphone disabled");
            return;
        }
        RouteController current = AudioRouteManager.peekActiveController(manager);
        if (current != null && current.matchesDevices(removedDevices)) {
            Logger.withTag(AudioRouteManager.getTag())
                    .info("Current audio device removed: %s", current.getClass().getSimpleName());
            // The controller captured here is released even if the route has changed by the time
            // the post runs; onRouteReleased then checks whether it is still current.
            AudioRouteManager.getMainHandler(manager).post(() -> {
                AudioRouteManager.releaseController(manager, current, "audioDeviceRemoved", version);
            });
        }
    }
}
