/*
 * Each controller is asked through isAvailable, which scans the output devices, and through
 * activate, which claims the first matching device. release undoes whichever path activate took
 * and always clears the flags. Devices are matched by the types given to the constructor.
 * monitoring, active and waiting are volatile, so a write on one thread is seen on another.
 */
package audio.route;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

/**
 * An audio route controller: watches one kind of headset and routes voice chat to it. {@link AudioRouteManager}
 * drives its controllers in priority order and hears back through {@link RouteCallback}; each call carries the
 * routing version it belongs to. From Android 12 on a route is the communication device; before, each kind applies
 * its own legacy switch.
 */
public abstract class RouteController {
    public interface RouteCallback {
        void onRouteReady(RouteController controller, String reason, int version);

        void onRouteStatus(RouteController controller, String reason, int version);

        void onRouteFailed(RouteController controller, int version);

        void onRouteLost(RouteController controller, String reason, int version);
    }

    protected final AudioManager audioManager;
    protected final Handler handler;
    protected final RouteCallback callback;
    /**
     * A device matches if its type is any of these; an empty array matches no device.
     */
    private final int[] deviceTypes;
    protected volatile boolean monitoring;
    protected volatile boolean active;
    protected volatile boolean waiting;

    protected RouteController(AudioManager audioManager, Handler handler, RouteCallback callback, int... deviceTypes) {
        this.audioManager = audioManager;
        this.handler = handler;
        this.callback = callback;
        this.deviceTypes = deviceTypes;
    }

    /** Adds the broadcasts this controller follows. */
    public abstract void addFilters(IntentFilter filter);

    /** Handles a broadcast; true when it was this controller's. */
    public abstract boolean handleReceive(Context context, Intent intent, int version);

    /** Routes the legacy way, below Android 12. */
    protected abstract boolean activateLegacy();

    /** Undoes {@link #activateLegacy}. */
    protected abstract void releaseLegacy();

    public boolean isAvailable() {
        // A null AudioManager counts as unavailable. This checks the output devices, not the
        // communication device list that activate uses.
        return audioManager != null && find(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) != null;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void startMonitoring(int version) {
        monitoring = true;
    }

    public void stopMonitoring() {
        monitoring = false;
    }

    public boolean matchesDevices(AudioDeviceInfo[] devices) {
        return find(devices) != null;
    }

    public boolean activate(int version) {
        // Repeated calls while active or waiting return true without touching the route.
        if (active || waiting) return true;
        // Below Android 12 the result comes straight from activateLegacy, and this method leaves
        // active and waiting unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return activateLegacy();
        AudioDeviceInfo device = find(audioManager.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0]));
        // active is true only when a matching device exists and setCommunicationDevice accepted
        // it; a refused switch returns false.
        active = device != null && audioManager.setCommunicationDevice(device);
        return active;
    }

    public void release(int version) {
        // A route that was never taken is not cleared, so releasing an idle controller leaves the
        // device routing as it is.
        if (active || waiting) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            } else {
                releaseLegacy();
            }
        }
        // Runs in every case, so both flags are false after release.
        resetRoute();
    }

    public void resetRoute() {
        active = false;
        waiting = false;
    }

    private AudioDeviceInfo find(AudioDeviceInfo[] devices) {
        if (devices == null) return null;
        for (AudioDeviceInfo device : devices) {
            // Returns the first device, in array order, whose type is in deviceTypes, skipping
            // null entries. Example: with types wired headset and wired headphones and devices
            // [speaker, headphones], the headphones are returned.
            for (int type : deviceTypes) if (device != null && device.getType() == type) return device;
        }
        return null;
    }
}
