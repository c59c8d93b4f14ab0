/*
 * Keeps Android audio routing in step with a channel session and its microphone state. Joining
 * sets the audio mode and registers a broadcast receiver and a device callback; while the
 * microphone is on, output goes to one headset route controller or falls back to the desired
 * speakerphone state. Controller events reach activateRoute and onRouteReleased through one shared
 * callback, and each event carries the routingVersion it was created under, so events from before
 * a join or leave are dropped. Microphone updates from setMicrophoneRoute run on a private handler
 * thread, ordered by requestCounter.
 */
package audio.route;

import bluetooth.BluetoothScoController;

import wired.WiredHeadsetController;

import logging.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android 音频路由核心管理器（纯 Java）。
 * <p>
 * 收口系统 audio route 真源：
 * <ul>
 *     <li>原生 Android 音频模式切换（setMode）</li>
 *     <li>扬声器切换（setSpeakerphoneOn）</li>
 *     <li>麦启闭相关的 audio route 切换入口</li>
 *     <li>通信模式下的蓝牙 SCO 路由</li>
 * </ul>
 */
public class AudioRouteManager {

    private static final String TAG = "AudioRouteManager";
    private final Context context;
    /**
     * Main-looper handler that receives the audio device callback and is passed to the default
     * controllers; onChannelLeft clears every message posted through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AudioManager audioManager;
    /**
     * Dedicated looper thread on which setMicrophoneRoute tasks run one at a time, in posting
     * order.
     */
    private final HandlerThread routeThread;
    private final Handler routeHandler;
    /**
     * Single callback instance shared by all default controllers; it must exist before
     * createRouteControllers runs because each controller receives it at construction.
     */
    private final RouteController.RouteCallback controllerCallback;
    /**
     * Unmodifiable list; its order is the priority order, because findAvailableController,
     * findMatchingController and the receiver fallback all take the first matching controller.
     */
    private final List routeControllers;
    /**
     * Sequence number of the latest setMicrophoneRoute request; a queued task applies only while
     * its id still equals this value.
     */
    private final AtomicInteger requestCounter = new AtomicInteger(0);

    private AudioDeviceCallback deviceCallback;
    /**
     * At most one controller owns the route at a time; null means the speaker or default route is
     * in use, or a controller is still pending.
     */
    private volatile RouteController activeController;
    private BroadcastReceiver audioReceiver;
    private HeadsetRouteListener routeListener;
    private volatile boolean channelJoined = false;
    private volatile boolean micEnabled = false;
    /**
     * Desired speaker state applied whenever no headset route holds the output; onChannelJoined
     * resets it to true.
     */
    private volatile boolean speakerphoneOn = true;
    /**
     * Last mode this class passed to setMode, not a platform reading; applyCommunicationMode
     * compares against it to skip redundant setMode calls.
     */
    private volatile int communicationMode = AudioManager.MODE_NORMAL;
    /**
     * Bumped on each join and leave; receivers, device callbacks and controller events capture it,
     * and isCurrentRoutingVersion rejects any older value.
     */
    private volatile int routingVersion = 0;
    /**
     * True only while at least one controller was started by activateHeadsetRoutes and has not
     * since been stopped.
     */
    private volatile boolean headsetRouteActive = false;

    /**
     * 创建 app 进程级音频路由入口。
     */
    public AudioRouteManager(Context context) {
        // A null list makes the main constructor build the default wired and Bluetooth SCO
        // controllers.
        this(context, null);
    }

    private int getAudioMode() {
        try {
            return audioManager.getMode();
        } catch (RuntimeException e) {
            Logger.withTag(TAG).error(e, "Failed to query audio mode");
            // Integer.MIN_VALUE is not a valid audio mode, so after a failed query the
            // mode-mismatch check in applyCommunicationMode logs a warning instead of passing
            // silently.
            return Integer.MIN_VALUE;
        }
    }

    // 释放当前耳机路由并停止各 controller 的监听。
    // Synchronized with routeToController, so an activation that passed its microphone check
    // before the microphone went off is finished first and then released here.
    private synchronized void releaseHeadsetAndMediaRoutes(String reason) {
        // Nothing was routed or monitored, so there is nothing to release.
        if (activeController == null && !headsetRouteActive) {
            return;
        }
        // The active controller is released before monitoring stops, so it is torn down while its
        // controller is still in a consistent monitored state.
        releaseActiveRoute(reason);
        deactivateHeadsetRoutes();
    }

    /**
     * Maps micEnabled to a target mode: true gives MODE_IN_COMMUNICATION and false gives
     * MODE_NORMAL. setMode is called only when that target differs from the cached
     * communicationMode. The platform mode is read again afterwards to log any mismatch, and the
     * speaker route is reapplied when the microphone is on.
     */
    private void applyCommunicationMode() {
        boolean comm = micEnabled;
        if (audioManager == null) {
            return;
        }
        int communicationMode = communicationModeFor(comm);
        int previousCommunicationMode = this.communicationMode;
        final int prevAudioMode = getAudioMode();
        // The comparison uses the cached value. For example, cache NORMAL with the microphone on
        // calls setMode(IN_COMMUNICATION), while a platform mode changed elsewhere that leaves the
        // cache equal to the target is not corrected here.
        if (previousCommunicationMode != communicationMode) {
            Logger.withTag(TAG).debug("[AudioMode] setCommunicationMode: %d -> %d (requestedComm=%s, speakerOn=%s, platformPrev=%d)",
                    previousCommunicationMode, communicationMode, comm, audioManager.isSpeakerphoneOn(), prevAudioMode);
            audioManager.setMode(communicationMode);
            this.communicationMode = communicationMode;
        } else {
            Logger.withTag(TAG).info("[AudioMode] setCommunicationMode noop: mode=%d (requestedComm=%s, platformPrev=%d)",
                    communicationMode, comm, prevAudioMode);
        }
        final int actualMode = getAudioMode();
        if (actualMode != communicationMode) {
            Logger.withTag(TAG).warn("[AudioMode] setCommunicationMode platform mismatch: expected=%d, platform=%d (vendor may report stale mode)",
                    communicationMode, actualMode);
        }
        // This has an effect only when the microphone is enabled; with it disabled the speaker
        // state is left as it is.
        restoreSpeakerphoneOnChange(comm);
    }

    /**
     * Starts controller monitoring first, then chooses an initial route, so a controller that is
     * only waiting can still report readiness later through onRouteReady.
     */
    private void setupHeadsetRoute() {
        boolean headsetAvailable = hasHeadsetDevice();
        if (!headsetAvailable) {
            Logger.withTag(TAG).info("[Route] skip communication headset route setup: no headset device");
            return;
        }

        activateHeadsetRoutes();
        applyInitialHeadsetRoute();
    }

    private void startRouteMonitoring() {
        // Repeated joins are ignored, which prevents registering the receiver and device callback
        // twice.
        if (channelJoined) {
            return;
        }
        channelJoined = true;
        // The new version is captured before the receiver and device callback are created, so both
        // compare against this session and go stale after the next leave.
        incrementRoutingVersion();
        int version = routingVersion;
        Logger log = Logger.withTag(TAG);
        log.info("AudioManager onChannelJoined");
        IntentFilter filter = new IntentFilter();
        // The filter is the union of every controller's actions, so a single receiver serves all
        // controllers.
        for (Object obj : routeControllers) {
            RouteController ctrl = (RouteController) obj;
            ctrl.addFilters(filter);
        }
        audioReceiver = createAudioReceiver(version);
        context.registerReceiver(audioReceiver, filter);
        // AudioDeviceCallback requires API 23; older devices rely only on the broadcast receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deviceCallback = createDeviceCallback(version);
            audioManager.registerAudioDeviceCallback(deviceCallback, mainHandler);
        }
        // A headset route is set up here only if the microphone is already on at this moment.
        if (micEnabled) {
            setupHeadsetRoute();
        }
    }

    private boolean hasHeadsetDevice() {
        // An existing or monitored route counts as a headset being present, so setupHeadsetRoute
        // does not bail out while a route is live.
        if (activeController != null || headsetRouteActive) {
            return true;
        }
        for (Object o : routeControllers) {
            RouteController controller = (RouteController) o;
            if (isControllerAvailable(controller)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Bluetooth SCO controller also counts as usable when any A2DP output is connected, even
     * if the controller itself reports it is not available.
     */
    private boolean isControllerAvailable(RouteController controller) {
        return controller.isAvailable() || controller.isActive() || controller.isWaiting()
                || (controller instanceof BluetoothScoController && isBluetoothOutputOn());
    }

    private AudioDeviceCallback createDeviceCallback(int version) {
        return new RouteDeviceCallback(this, version);
    }

    /**
     * Each receiver is bound to the routing version that was current when it was created.
     * Broadcasts are dropped when the session is stale or the microphone is off. Otherwise they go
     * only to the active controller, or are offered to each controller in list order until one
     * returns true to claim the intent.
     */
    private BroadcastReceiver createAudioReceiver(int version) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (!isCurrentRoutingVersion(version)) {
                    Logger.withTag(getTag())
                            .info("Ignore audio receiver for stale routing version: %s", intent.getAction());
                    return;
                }
                if (!checkMicEnabled()) {
                    Logger.withTag(getTag())
                            .info("[Route] ignore media-mode audio receiver: %s", intent.getAction());
                    return;
                }
                RouteController current = activeController;
                if (current != null) {
                    current.handleReceive(ctx, intent, version);
                } else {
                    for (Object o : routeControllers) {
                        RouteController controller = (RouteController) o;
                        if (controller.handleReceive(ctx, intent, version)) {
                            break;
                        }
                    }
                }
            }
        };
    }

    /**
     * Three cases. A controller that is not current, released while nothing is active and the
     * microphone is on, is treated as a pending route that gave up: the speaker route is restored
     * and the listener notified without calling release. Any other non-current controller is
     * ignored. The current controller is released, cleared and followed by a restore and a
     * notification.
     */
    private void onRouteReleased(RouteController controller, String reason,
                                 int version) {
        if (!isCurrentRoutingVersion(version)) {
            Logger.withTag(TAG).info("Ignore route release for stale routing version: %s", reason);
            return;
        }
        if (activeController != controller) {
            if (activeController == null && micEnabled) {
                Logger.withTag(TAG).debug("[Route] pending route gave up before activation: "
                                + "controller=%s, reason=%s, version=%d",
                        describeController(controller), reason, version);
                // The key is captured before restoring, so the listener receives the route as it
                // was before the fallback.
                String previousRouteKey = getRouteKey();
                restoreRouteAfterHeadset();
                notifyHeadsetRouteChanged(reason, previousRouteKey);
                return;
            }
            Logger.withTag(TAG).info("Ignore route release from non-current controller: %s, reason=%s", controller.getClass().getSimpleName(), reason);
            return;
        }
        String previousRouteKey = getRouteKey();
        controller.release(version);
        activeController = null;
        Logger.withTag(TAG).debug("[Route] release current route: controller=%s, reason=%s, version=%d",
                describeController(controller), reason, version);
        restoreRouteAfterHeadset();
        notifyHeadsetRouteChanged(reason, previousRouteKey);
    }

    private void deactivateHeadsetRoutes() {
        for (Object obj : routeControllers) {
            RouteController ctrl = (RouteController) obj;
            ctrl.stopMonitoring();
        }
        // Cleared so the next setupHeadsetRoute starts monitoring again.
        headsetRouteActive = false;
    }

    /**
     * Starts monitoring only on controllers that look usable now. headsetRouteActive stays false
     * when none started, so a later microphone enable tries again instead of assuming monitoring
     * is running.
     */
    private void activateHeadsetRoutes() {
        if (headsetRouteActive) {
            return;
        }
        boolean started = false;
        int version = routingVersion;
        for (Object obj : routeControllers) {
            RouteController ctrl = (RouteController) obj;
            if (!isControllerAvailable(ctrl)) {
                continue;
            }
            ctrl.startMonitoring(version);
            started = true;
        }
        headsetRouteActive = started;
        if (!started) {
            Logger.withTag(TAG).info("[Route] skip communication route monitoring: no headset device");
        }
    }

    /**
     * Entry for controller readiness and device additions. It rejects stale versions, a disabled
     * microphone, and controllers that are neither available nor waiting. It then routes and
     * notifies the listener with the key captured before the change, but only if the version is
     * still current afterwards.
     */
    private void activateRoute(RouteController controller, String reason, int version) {
        if (!isCurrentRoutingVersion(version)) {
            Logger.withTag(TAG).info("Ignore route activation for stale routing version: %s", reason);
            return;
        }
        if (!micEnabled) {
            Logger.withTag(TAG).info("[Route] ignore route activation while microphone disabled: %s", reason);
            return;
        }
        if (!controller.isAvailable() && !controller.isWaiting()) {
            Logger.withTag(TAG).info("Ignore route activation because controller is unavailable: %s, reason=%s",
                    controller.getClass().getSimpleName(), reason);
            return;
        }
        Logger.withTag(TAG)
                .debug("[Route] activate requested: controller=%s, reason=%s, version=%d, available=%s, waiting=%s",
                        describeController(controller), reason, version, controller.isAvailable(), controller.isWaiting());
        String previousRouteKey = getRouteKey();
        routeToController(controller, version);
        Logger.withTag(TAG).debug("[Route] activate result: controller=%s, reason=%s, active=%s",
                describeController(controller), reason, activeController == controller);
        notifyHeadsetRouteIfCurrent(reason, version, previousRouteKey);
    }

    /**
     * Returns null whenever a ready route already exists, so a newly plugged device never replaces
     * an active one. getActiveController may also clear a controller that is no longer ready as a
     * side effect of this check.
     */
    private RouteController findMatchingController(AudioDeviceInfo [] devices) {
        RouteController activeController = getActiveController();
        if (activeController != null) {
            return null;
        }
        for (Object obj : routeControllers) {
            RouteController ctrl = (RouteController) obj;
            if (ctrl.matchesDevices(devices)) {
                return ctrl;
            }
        }
        return null;
    }

    private boolean isCurrentRequest(int requestId) {
        return requestId == requestCounter.get();
    }

    private boolean isCurrentRoutingVersion(int expectedVersion) {
        // After a leave this is false for every version, including the one that was current just
        // before.
        return channelJoined && expectedVersion == routingVersion;
    }

    /**
     * Releases with the current routingVersion and does not restore the speaker or notify the
     * listener; the caller handles that.
     */
    private void releaseActiveRoute(String reason) {
        RouteController controller = activeController;
        if (controller == null) {
            return;
        }
        controller.release(routingVersion);
        activeController = null;
        Logger.withTag(TAG)
                .debug("[Route] release current route for media mode: controller=%s, reason=%s",
                        describeController(controller), reason);
    }

    /**
     * True also when a controller is merely available or waiting, not only when it holds the
     * route; restoreSpeakerphoneRoute relies on this to leave the speaker alone whenever a headset
     * exists.
     */
    public boolean hasActiveRoute() {
        if (getActiveController() != null) {
            return true;
        }
        for (Object obj : routeControllers) {
            RouteController ctrl = (RouteController) obj;
            if (ctrl.isAvailable() || ctrl.isActive() || ctrl.isWaiting()) {
                return true;
            }
        }
        return false;
    }

    private void incrementRoutingVersion() {
        routingVersion++;
    }

    /**
     * Hands the route to a controller. The previous controller is released before the new one is
     * activated. activeController is set before activate() so any callback raised from inside
     * activate() treats this controller as current. Synchronized with releaseHeadsetAndMediaRoutes,
     * so a microphone disable waits for an activation that passed the check below, then releases it.
     */
    private synchronized void routeToController(RouteController controller, int expectedVersion) {
        if (!isCurrentRoutingVersion(expectedVersion)) {
            Logger.withTag(TAG).info("Ignore routeToController for stale routing version");
            return;
        }
        if (!micEnabled) {
            Logger.withTag(TAG).info("Ignore routeToController while microphone is disabled");
            return;
        }
        RouteController currentController = activeController;
        if (currentController != null && currentController != controller) {
            Logger.withTag(TAG).debug("[Route] handoff: previous=%s, selected=%s, version=%d",
                    describeController(currentController), describeController(controller), expectedVersion);
            // The previous owner is released before the new controller takes over, so two
            // controllers never hold the route at the same time.
            currentController.release(expectedVersion);
        }
        activeController = controller;
        if (!controller.activate(expectedVersion)) {
            Logger.withTag(TAG).debug("[Route] activation failed: controller=%s, version=%d",
                    describeController(controller), expectedVersion);
            // activate() may have already raised a callback that replaced or cleared
            // activeController, so the field is cleared only if it still points at this
            // controller.
            if (activeController == controller) {
                activeController = null;
            }
            controller.release(expectedVersion);
            // A failed activation falls back to the desired speakerphone state.
            restoreRouteAfterHeadset();
        }
    }

    /**
     * Each controller's route is reset first, then any communication device is cleared, the
     * speaker is turned off and the mode returns to normal; every platform call is wrapped so one
     * failure does not stop the rest.
     */
    private void resetAudioRouting() {
        if (audioManager != null) {
            for (Object o : routeControllers) {
                RouteController controller = (RouteController) o;
                controller.resetRoute();
            }

            clearCommunicationDevice("idle route restore");
            try {
                audioManager.setSpeakerphoneOn(false);
            } catch (Exception e) {
                Logger.withTag(TAG).error(e, "Failed to disable speakerphone");
            }
            try {
                final int platformMode = getAudioMode();
                // Both the cached mode and the platform mode are checked, so a mode set by another
                // component is still reset to normal when leaving.
                if (this.communicationMode != AudioManager.MODE_NORMAL || platformMode != AudioManager.MODE_NORMAL) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    this.communicationMode = AudioManager.MODE_NORMAL;
                }
            } catch (Exception e) {
                Logger.withTag(TAG).error(e, "Failed to restore audio mode");
            }
        }
    }

    private void setSpeakerphoneRoute(boolean enabled, String reason) {
        if (audioManager == null) {
            return;
        }
        try {
            // The call is skipped when the platform already matches, which avoids a redundant
            // route change.
            if (audioManager.isSpeakerphoneOn() == enabled) {
                Logger.withTag(TAG).info("[Route] speakerphone unchanged: enabled=%s, reason=%s", enabled, reason);
                return;
            }
            audioManager.setSpeakerphoneOn(enabled);
            Logger.withTag(TAG).debug("[Route] speakerphone: enabled=%s, reason=%s", enabled, reason);
        } catch (RuntimeException e) {
            Logger.withTag(TAG).error(e, "Failed to set speakerphone route: %s", reason);
        }
    }

    private void clearCommunicationDevice(String reason) {
        // Communication-device APIs need API 31, so below that level this does nothing.
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        try {
            if (audioManager.getCommunicationDevice() == null) {
                Logger.withTag(TAG).info("Communication device unchanged: none, reason=%s", reason);
                return;
            }
            audioManager.clearCommunicationDevice();
        } catch (Exception e) {
            Logger.withTag(TAG).error(e, "Failed to clear communication device: %s", reason);
        }
    }

    private void clearHeadsetCommunication(String reason) {
        // 只清理耳机类通信设备。
        if (!isWiredOrBluetoothDevice(getCommunicationDevice())) {
            return;
        }
        clearCommunicationDevice(reason);
    }

    private boolean isWiredOrBluetoothDevice(AudioDeviceInfo device) {
        if (device == null) {
            return false;
        }
        int type = device.getType();
        // Wired, USB, SCO and BLE headset types count; A2DP, BLE speaker, earpiece and built-in
        // speaker do not.
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }

    /**
     * Picks the first available controller in list order. If none is available but one is waiting,
     * nothing is routed yet and the waiting controller is expected to report through onRouteReady.
     * The listener is notified in every case while the version is current.
     */
    private void applyInitialHeadsetRoute() {
        if (!micEnabled) {
            Logger.withTag(TAG).info("[Route] skip headset route setup while microphone is disabled");
            return;
        }
        int version = routingVersion;
        String previousRouteKey = getRouteKey();
        RouteController controller = findAvailableController();
        if (controller != null) {
            Logger.withTag(TAG).debug("[Route] initial headset playback route: controller=%s, version=%d",
                    describeController(controller), version);
            routeToController(controller, version);
        } else if (isAnyControllerWaiting()) {
            Logger.withTag(TAG).debug("[Route] initial headset playback route waiting: version=%d", version);
        } else {
            Logger.withTag(TAG).debug("[Route] initial headset playback route unavailable: version=%d", version);
        }
        notifyHeadsetRouteIfCurrent("headsetPlaybackRouteSetup", version, previousRouteKey);
    }

    /**
     * First available controller in list order; with the default list a wired headset wins over
     * Bluetooth SCO.
     */
    private RouteController findAvailableController() {
        for (Object obj : routeControllers) {
            RouteController ctrl = (RouteController) obj;
            if (ctrl.isAvailable()) {
                return ctrl;
            }
        }
        return null;
    }

    private boolean isAnyControllerWaiting() {
        for (Object obj : routeControllers) {
            RouteController ctrl = (RouteController) obj;
            if (ctrl.isWaiting()) {
                return true;
            }
        }
        return false;
    }

    private void notifyHeadsetRouteIfCurrent(String reason, int expectedVersion, String previousRouteKey) {
        if (!isCurrentRoutingVersion(expectedVersion)) {
            Logger.withTag(TAG).info("Ignore headset route notification for stale routing version: %s", reason);
            return;
        }
        notifyHeadsetRouteChanged(reason, previousRouteKey);
    }

    private void notifyHeadsetRouteChanged(String reason, String previousRouteKey) {
        // The listener is read once into a local so a concurrent setRouteListener(null) cannot
        // cause a null call; listener exceptions are logged and not propagated into routing code.
        HeadsetRouteListener listener = routeListener;
        if (listener != null) {
            try {
                Logger.withTag(TAG).debug("[Route] notify headset route changed: reason=%s, previous=%s, current=%s, mic=%s, speakerOn=%s",
                        reason, previousRouteKey, describeController(activeController), micEnabled, isSpeakerphoneOn());
                listener.onHeadsetRouteChanged(previousRouteKey);
            } catch (Exception e) {
                Logger.withTag(TAG).error(e, "Failed to notify headset route changed: %s", reason);
            }
        }
    }

    /**
     * Only updates the flag; applyMicrophoneRouteState is the path that also changes mode and
     * routes.
     */
    public void setMicEnabled(boolean enabled) {
        this.micEnabled = enabled;
    }

    public boolean checkMicEnabled() {
        return micEnabled;
    }

    /**
     * Joins type and detail with an underscore, for example "wired_usb_headset"; missing parts
     * become "unknown", which gives "unknown_unknown".
     */
    public String getRouteKey() {
        String[] routeInfo = getRouteInfo();
        String type = routeInfo != null && routeInfo.length > 0 && routeInfo[0] != null ? routeInfo[0] : "unknown";
        String detail = routeInfo != null && routeInfo.length > 1 && routeInfo[1] != null ? routeInfo[1] : "unknown";
        return type + "_" + detail;
    }

    private boolean isSpeakerphoneOn() {
        if (audioManager == null) {
            return false;
        }
        try {
            return audioManager.isSpeakerphoneOn();
        } catch (Exception e) {
            Logger.withTag(TAG).error(e, "Failed to query speakerphone state");
            return false;
        }
    }

    /**
     * A controller that is neither active nor waiting is cleared from activeController here, so
     * even read-only callers such as getRouteInfo can change the routing state.
     */
    private RouteController getActiveController() {
        RouteController ctrl = activeController;
        if (ctrl == null) {
            return null;
        }
        if (!isControllerReady(ctrl)) {
            activeController = null;
            return null;
        }
        return ctrl;
    }

    private boolean isControllerReady(RouteController controller) {
        return controller.isActive() || controller.isWaiting();
    }

    private boolean isOtherControllerActive(RouteController controller) {
        RouteController active = getActiveController();
        return active != null && active != controller;
    }

    /**
     * With the microphone off the speaker is left untouched.
     */
    private void restoreSpeakerphoneOnChange(boolean microphoneEnabled) {
        if (!microphoneEnabled) {
            return;
        }
        restoreSpeakerphoneRoute("immediate");
    }

    /**
     * Applies the desired speaker state only while the microphone is on, no controller is
     * available, active or waiting, and no A2DP output is connected.
     */
    private void restoreSpeakerphoneRoute(String reason) {
        if (!micEnabled || audioManager == null) {
            return;
        }
        if (hasActiveRoute()) {
            return;
        }
        // 媒体输出已在用蓝牙 A2DP 时不切扬声器，交给耳机路由处理。
        if (isBluetoothOutputOn()) {
            Logger.withTag(TAG).debug("[AudioMode] skip restoreSpeakerphoneRoute(%s): BT media "
                    + "output present, defer to headset route", reason);
            return;
        }
        try {
            audioManager.setSpeakerphoneOn(speakerphoneOn);
            Logger.withTag(TAG).info("[AudioMode] restoreSpeakerphoneRoute(%s): speakerOn=%s, mode=%d",
                    reason, speakerphoneOn, audioManager.getMode());
        } catch (RuntimeException e) {
            Logger.withTag(TAG).error(e, "Failed to restore speakerphone route for communication mode");
        }
    }

    private String describeController(RouteController controller) {
        return controller == null ? "none" : controller.getClass().getSimpleName();
    }

    private int communicationModeFor(boolean microphoneEnabled) {
        return microphoneEnabled ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL;
    }

    /**
     * Clears any communication device, not only headset ones, and then applies the desired speaker
     * state; used after a headset route ends or fails.
     */
    private void restoreRouteAfterHeadset() {
        if (audioManager == null) {
            return;
        }
        Logger.withTag(TAG).info("Restore route after headset: speakerphoneOn=%s", speakerphoneOn);
        clearCommunicationDevice("headset route restore");
        setSpeakerphoneRoute(speakerphoneOn, "headset route restore");
    }

    /**
     * 返回当前输出路由的 {类型, 细节}。
     */
    public String[] getRouteInfo() {
        // The platform's communication device is the primary source; the remaining arguments only
        // matter when that source reports unknown.
        String[] audioRoute = getCurrentRouteInfo();
        String routeType = audioRoute[0];
        String routeDetail = audioRoute[1];
        RouteController activeCtrl = getActiveController();
        return resolveRouteInfo(routeType, routeDetail, isSpeakerphoneOn(), isBluetoothScoRoute(activeCtrl), getHeadsetRouteDetail(activeCtrl));
    }

    /**
     * Returns a detail only while the wired controller owns the route, falling back to
     * "wired_headset" when no connected device maps to a wired type.
     */
    private String getHeadsetRouteDetail(RouteController activeCtrl) {
        if (!(activeCtrl instanceof WiredHeadsetController)) {
            return null;
        }
        String detail = getWiredRouteDetail();
        return detail != null ? detail : "wired_headset";
    }

    /**
     * Resolution order when the platform route is unknown: speaker, then SCO, then wired detail,
     * then unknown. For example, ("unknown", "unknown", false, true, null) gives {"bluetooth",
     * "bluetooth_sco"}, while a known pair such as {"earpiece", "earpiece"} is returned unchanged.
     */
    static String[] resolveRouteInfo(String routeType, String routeDetail, boolean speakerOn, boolean bluetoothSco, String headsetRouteDetail) {
        if (!isUnknownRoute(routeType, routeDetail)) {
            return routeInfoOf(routeType, routeDetail);
        }
        if (speakerOn) {
            return routeInfoOf("speaker", "speaker");
        }
        if (bluetoothSco) {
            return routeInfoOf("bluetooth", "bluetooth_sco");
        }
        if (headsetRouteDetail != null && !headsetRouteDetail.isEmpty()) {
            return routeInfoOf("wired", headsetRouteDetail);
        }
        return defaultRouteInfo();
    }

    /**
     * Unknown when either part is null or empty, or when both parts are literally "unknown".
     */
    private static boolean isUnknownRoute(String routeType, String routeDetail) {
        return routeType == null
                || routeType.isEmpty()
                || routeDetail == null
                || routeDetail.isEmpty()
                || ("unknown".equals(routeType) && "unknown".equals(routeDetail));
    }

    /**
     * SCO is reported only when the SCO controller owns the route and the platform confirms that
     * SCO is on.
     */
    private boolean isBluetoothScoRoute(RouteController activeCtrl) {
        if (!(activeCtrl instanceof BluetoothScoController)) {
            return false;
        }
        return isBluetoothScoOn();
    }

    private boolean isBluetoothScoOn() {
        if (audioManager == null) {
            return false;
        }
        try {
            return audioManager.isBluetoothScoOn();
        } catch (Exception e) {
            Logger.withTag(TAG).error(e, "Failed to query Bluetooth SCO state");
            return false;
        }
    }

    /**
     * Requires API 31. No communication device, an unrecognised device type or a query failure
     * each yield {"unknown", "unknown"}, which lets getRouteInfo use its fallbacks.
     */
    private String[] getCurrentRouteInfo() {
        String [] result = null;
        AudioDeviceInfo device;
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return defaultRouteInfo();
        }
        try {
            device = audioManager.getCommunicationDevice();
            if (device == null) {
                return defaultRouteInfo();
            }
            result = routeInfoForDeviceType(device.getType());
        } catch (Exception e) {
            Logger.withTag(TAG).error(e, "Failed to query current audio route info");
            result = defaultRouteInfo();
        }
        return result;
    }

    private boolean isBuiltinSpeaker(AudioDeviceInfo device) {
        return device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    }

    private AudioDeviceInfo getCommunicationDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return null;
        }
        try {
            return audioManager.getCommunicationDevice();
        } catch (RuntimeException e) {
            Logger.withTag(TAG).error(e, "Failed to query communication device");
            return null;
        }
    }

    /**
     * Below API 31 getCommunicationDevice returns null, so this is always true there.
     */
    private boolean isDefaultCommunicationRoute() {
        AudioDeviceInfo device = getCommunicationDevice();
        return device == null || isBuiltinSpeaker(device);
    }

    /**
     * Used to decide whether a repeated microphone state still needs work. With no AudioManager it
     * reports applied. The cached mode must match the target mode; with the microphone on, a
     * controller or the speaker must hold the output, and with it off the communication device
     * must be none or the built-in speaker.
     */
    private boolean isCommunicationApplied(boolean microphoneEnabled) {
        if (audioManager == null) {
            return true;
        }
        if (communicationMode != communicationModeFor(microphoneEnabled)) {
            return false;
        }
        if (microphoneEnabled) {
            return isHeadsetOrSpeakerRouteActive();
        }
        return isDefaultCommunicationRoute();
    }

    private boolean isHeadsetOrSpeakerRouteActive() {
        // A waiting controller counts as applied because its route is expected to arrive through a
        // callback.
        if (activeController != null || isAnyControllerWaiting()) {
            return true;
        }

        return isSpeakerphoneOn();
    }

    /**
     * Any null or empty part collapses to the unknown pair, so callers never receive a partial
     * entry.
     */
    private static String[] routeInfoOf(String type, String name) {
        if (type == null || type.isEmpty() || name == null || name.isEmpty()) {
            return defaultRouteInfo();
        }
        return new String[]{type, name};
    }

    /**
     * A new array is returned on each call, so callers may modify their copy.
     */
    private static String [] defaultRouteInfo() {
        return new String[]{"unknown", "unknown"};
    }

    /**
     * 判定当前是否有蓝牙 A2DP 音频输出。
     */
    public boolean isBluetoothOutputOn() {
        if (audioManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                return audioManager.isBluetoothA2dpOn();
            } catch (Exception e) {
                Logger.withTag(TAG).error(e, "Failed to query legacy Bluetooth output state");
                return false;
            }
        }
        try {
            AudioDeviceInfo [] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device == null) {
                    continue;
                }
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.withTag(TAG).error(e, "Failed to query Bluetooth output devices");
        }
        return false;
    }

    private boolean hasWiredHeadset() {
        if (audioManager == null) {
            return false;
        }
        try {
            return audioManager.isWiredHeadsetOn();
        } catch (Exception e) {
            Logger.withTag(TAG).error(e, "Failed to query wired headset state");
            return false;
        }
    }

    /**
     * With no AudioManager or below API 23 this falls back to the wired-headset flag. Otherwise it
     * returns the detail of the first device of any direction that maps to the "wired" type, or
     * null when none does.
     */
    private String getWiredRouteDetail() {
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (hasWiredHeadset()) {
                return "wired_headset";
            }
            return null;
        }
        try {
            AudioDeviceInfo [] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                String [] routeInfo = routeInfoForDeviceType(device.getType());
                if ("wired".equals(routeInfo[0])) {
                    return routeInfo[1];
                }
            }
        } catch (Exception e) {
            Logger.withTag(TAG).error(e, "Failed to query connected wired route detail");
        }
        return null;
    }

    /**
     * Maps a platform device type to the {type, detail} pair used in route keys; types not listed,
     * such as USB devices other than headsets, map to unknown.
     */
    static String[] routeInfoForDeviceType(int deviceType) {
        switch (deviceType) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return routeInfoOf("earpiece", "earpiece");
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return routeInfoOf("speaker", "speaker");
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return routeInfoOf("wired", "wired_headset");
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return routeInfoOf("wired", "wired_headphones");
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return routeInfoOf("wired", "usb_headset");
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return routeInfoOf("bluetooth", "bluetooth_sco");
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return routeInfoOf("bluetooth", "bluetooth_a2dp");
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return routeInfoOf("bluetooth", "bluetooth_ble_headset");
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return routeInfoOf("bluetooth", "bluetooth_ble_speaker");
            default:
                return defaultRouteInfo();
        }
    }

    /**
     * The static helpers below give RouteDeviceCallback and the controller callback access to
     * private state and methods of a given manager.
     */
    static String getTag() {
        return TAG;
    }

    /**
     * Reads the field directly, without the readiness check in getActiveController, so a
     * controller that stopped being ready still counts here.
     */
    static RouteController peekActiveController(AudioRouteManager mgr) {
        return mgr.activeController;
    }

    static Handler getMainHandler(AudioRouteManager mgr) {
        return mgr.mainHandler;
    }

    static boolean isCurrentVersion(AudioRouteManager mgr, int version) {
        return mgr.isCurrentRoutingVersion(version);
    }

    static boolean checkMicEnabled(AudioRouteManager mgr) {
        return mgr.micEnabled;
    }

    static void activateController(AudioRouteManager mgr,
                                   RouteController controller, String reason, int version) {
        mgr.activateRoute(controller, reason, version);
    }

    static void releaseController(AudioRouteManager mgr,
                                  RouteController controller, String reason, int version) {
        mgr.onRouteReleased(controller, reason, version);
    }

    static RouteController findControllerForDevices(AudioRouteManager mgr,
                                                 AudioDeviceInfo[] devices) {
        return mgr.findMatchingController(devices);
    }

    static void notifyRouteStatus(AudioRouteManager mgr, String reason, int version,
                                  String routeKey) {
        mgr.notifyHeadsetRouteIfCurrent(reason, version, routeKey);
    }

    static boolean hasOtherActiveController(AudioRouteManager mgr, RouteController controller) {
        return mgr.isOtherControllerActive(controller);
    }

    /**
     * 接收音频路由变化通知。
     * <p>
     * 回调参数为变化前的 route key，可与 {@link AudioRouteManager#getRouteKey()} 比较。
     */
    public interface HeadsetRouteListener {

        void onHeadsetRouteChanged(String previousRouteKey);
    }

    /**
     * 使用给定的路由 controller 列表构造 manager；为 null 时使用默认 controller。
     */
    AudioRouteManager(Context context, List controllers) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.routeThread = new HandlerThread("VodkaAudioRoute");
        this.routeThread.setDaemon(true);
        this.routeThread.start();
        this.routeHandler = new Handler(routeThread.getLooper());
        this.controllerCallback = createControllerCallback();
        this.routeControllers = controllers == null ? createRouteControllers() : Collections.unmodifiableList(new ArrayList<>(controllers));
    }

    /**
     * Builds the single callback that every controller reports through. Each handler first drops
     * stale versions. Ready and status events are ignored when another ready controller holds the
     * route; failure and loss are ignored when the raw active field points at a different
     * controller. Readiness leads to activation, status to a notification, and failure or loss to
     * a release.
     */
    private RouteController.RouteCallback createControllerCallback() {
        return new RouteController.RouteCallback() {
            @Override
            public void onRouteReady(RouteController controller, String reason,
                                     int version) {
                if (!isCurrentVersion(AudioRouteManager.this, version)) {
                    Logger.withTag(getTag()).info(
                            "Ignore route ready for stale routing version: %s", reason);
                    return;
                }
                if (hasOtherActiveController(AudioRouteManager.this, controller)) {
                    Logger.withTag(getTag()).info(
                            "Ignore ready route from non-current controller: %s, reason=%s",
                            controller.getClass().getSimpleName(), reason);
                    return;
                }
                activateController(AudioRouteManager.this, controller, reason, version);
            }

            @Override
            public void onRouteStatus(RouteController controller, String reason,
                                      int version) {
                if (!isCurrentVersion(AudioRouteManager.this, version)) {
                    Logger.withTag(getTag())
                            .info("Ignore route status for stale routing version: %s", reason);
                    return;
                }
                if (hasOtherActiveController(AudioRouteManager.this, controller)) {
                    Logger.withTag(getTag()).info(
                            "Ignore route status from non-current controller: %s, reason=%s",
                            controller.getClass().getSimpleName(), reason);
                    return;
                }
                if (!checkMicEnabled(AudioRouteManager.this)) {
                    Logger.withTag(getTag())
                            .info("[Route] ignore route status while microphone disabled: %s", reason);
                    return;
                }
                // The key read now, after the status change, is passed as the previous key.
                notifyRouteStatus(AudioRouteManager.this, reason, version, getRouteKey());
            }

            @Override
            public void onRouteFailed(RouteController controller, int version) {
                if (!isCurrentVersion(AudioRouteManager.this, version)) {
                    Logger.withTag(getTag()).info(
                            "Ignore route setup failure for stale routing version");
                    return;
                }
                // Uses the raw field, so even a controller that is no longer ready still blocks
                // failures reported by other controllers.
                if (peekActiveController(AudioRouteManager.this) != null
                        && peekActiveController(AudioRouteManager.this) != controller) {
                    Logger.withTag(getTag()).info(
                            "Ignore route setup failure from non-current controller: %s",
                            controller.getClass().getSimpleName());
                    return;
                }
                // Failures are forwarded without a microphone check; onRouteReleased handles the
                // microphone-off case itself.
                releaseController(AudioRouteManager.this, controller, "routeSetupFailed", version);
            }

            @Override
            public void onRouteLost(RouteController controller, String reason,
                                    int version) {
                if (!isCurrentVersion(AudioRouteManager.this, version)) {
                    Logger.withTag(getTag())
                            .info("Ignore route lost for stale routing version: %s", reason);
                    return;
                }
                if (!checkMicEnabled(AudioRouteManager.this)) {
                    Logger.withTag(getTag())
                            .info("[Route] ignore route lost while microphone disabled: %s", reason);
                    return;
                }
                // Same raw-field check as onRouteFailed; a loss from a controller that never
                // became active is passed through to onRouteReleased.
                if (peekActiveController(AudioRouteManager.this) != null
                        && peekActiveController(AudioRouteManager.this) != controller) {
                    Logger.withTag(getTag()).info(
                            "Ignore lost route from non-current controller: %s, reason=%s",
                            controller.getClass().getSimpleName(), reason);
                    return;
                }
                releaseController(AudioRouteManager.this, controller, reason, version);
            }
        };
    }

    /**
     * Order sets the priority: wired first, then Bluetooth SCO.
     */
    private List createRouteControllers() {
        List controllers = new ArrayList<>();
        controllers.add(new WiredHeadsetController(audioManager, mainHandler, controllerCallback));
        controllers.add(new BluetoothScoController(context, audioManager, mainHandler, controllerCallback));
        return Collections.unmodifiableList(controllers);
    }

    /**
     * 设置音频路由监听器。
     *
     * @param listener 监听器（传 null 移除）
     */
    public void setRouteListener(HeadsetRouteListener listener) {
        this.routeListener = listener;
    }

    /**
     * 频道加入：设置通信模式并注册音频路由和设备监听。
     *
     * @param configs 当前频道配置
     */
    public void onChannelJoined(VodkaNetConfigs configs) {
        micEnabled = false;
        speakerphoneOn = true;
        Logger.withTag(TAG).debug("[Route] onChannelJoined: mic=%s, speakerOn=%s", micEnabled, speakerphoneOn);
        applyCommunicationMode();
        startRouteMonitoring();
    }

    /**
     * 频道离开：注销系统入口、清空 controller 并恢复系统默认音频路由。
     */
    public void onChannelLeft() {
        cancelPendingRouteUpdates();
        micEnabled = false;
        applyCommunicationMode();
        if (!channelJoined) {
            return;
        }
        channelJoined = false;
        incrementRoutingVersion();
        Logger.withTag(TAG).info("AudioManager onChannelLeft");
        resetAudioRouting();
        mainHandler.removeCallbacksAndMessages(null);
        for (Object o : routeControllers) {
            RouteController controller = (RouteController) o;
            controller.stopMonitoring();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (deviceCallback != null) {
                audioManager.unregisterAudioDeviceCallback(deviceCallback);
                deviceCallback = null;
            }
        }
        if (audioReceiver != null) {
            context.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        activeController = null;
        headsetRouteActive = false;
    }

    /**
     * 同步当前麦克风业务状态到系统音频路由。
     * <p>
     * 麦克风开关会切换通信模式，并按当前耳机状态决定路由。
     *
     * @param enabled 是否启用麦克风路由
     */
    public void applyMicrophoneRouteState(boolean enabled) {
        if (micEnabled == enabled && isCommunicationApplied(enabled)) {
            Logger.withTag(TAG).debug("[AudioMode] applyMicrophoneAudioRouteState unchanged: %s", enabled);
            return;
        }
        Logger.withTag(TAG).debug("[AudioMode] applyMicrophoneAudioRouteState: %s -> %s", micEnabled, enabled);
        setMicEnabled(enabled);
        if (enabled) {
            applyCommunicationMode();
            if (channelJoined) {
                setupHeadsetRoute();
            }
        } else {
            if (channelJoined) {
                releaseHeadsetAndMediaRoutes("microphoneDisabled");
            }
            clearHeadsetCommunication("microphoneDisabled");
            applyCommunicationMode();
        }
    }

    /**
     * 设置麦启闭业务状态，并在 route 独立队列中应用对应通信路由。
     *
     * @param enabled  麦启用状态
     * @param reason   切换原因
     * @param before   路由前置逻辑
     * @param after    路由后续逻辑
     */
    public void setMicrophoneRoute(boolean enabled, String reason, Runnable before, Runnable after) {
        int requestId = requestCounter.incrementAndGet();
        routeHandler.post(() -> {
            if (!isCurrentRequest(requestId)) {
                Logger.withTag(TAG).info("Ignore stale microphone route update: enabled=%s, reason=%s", enabled, reason);
                return;
            }
            runRouteTask(before, "before", enabled, reason);
            if (!isCurrentRequest(requestId)) {
                Logger.withTag(TAG).info("Ignore stale microphone route update after before task: enabled=%s, reason=%s", enabled, reason);
                return;
            }
            applyMicrophoneRouteState(enabled);
            runRouteTask(after, "after", enabled, reason);
        });
    }

    /**
     * Null tasks are skipped and runtime exceptions are logged, so a failing hook does not stop
     * the microphone state from being applied.
     */
    private void runRouteTask(Runnable task, String phase, boolean enabled, String reason) {
        try {
            if (task != null) {
                task.run();
            }
        } catch (RuntimeException e) {
            Logger.withTag(TAG).error(e, "Failed to run %s microphone route task: enabled=%s, reason=%s",
                    phase, enabled, reason);
        }
    }

    /**
     * 取消业务侧已排队但尚未执行的麦启闭 route 更新。
     * <p>
     * 递增请求序号并清空 route thread 队列。
     */
    public void cancelPendingRouteUpdates() {
        requestCounter.incrementAndGet();
        routeHandler.removeCallbacksAndMessages(null);
    }

}
