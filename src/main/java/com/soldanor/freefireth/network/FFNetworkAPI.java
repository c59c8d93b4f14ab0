/*
 * A singleton holds the main activity and the Unity handler name. Broadcasts reach the static
 * updateWifi, which turns each Wi-Fi action into one message, and send drops that message unless
 * Unity is running and a handler is set. updateWifi reads the main activity only to check whether
 * it is set.
 */
package com.soldanor.freefireth.network;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.unity3d.player.UnityPlayer;

/**
 * Wi-Fi state for the game. The main activity's Wi-Fi receiver hands each broadcast to updateWifi,
 * which sends the change to the Unity object named by SetUnityHandler: OnWifiEnabledChanged and
 * OnWifiConnectedChanged with "true"/"false", OnWifiSignalLevelChanged with the signal level (of
 * 5) as a fraction of the top one ("0.75").
 */
public final class FFNetworkAPI {
    private static final FFNetworkAPI INSTANCE = new FFNetworkAPI();

    /**
     * volatile because the setters and the broadcast receiver may run on different threads.
     */
    private volatile Activity mainActivity;
    private volatile String unityHandler;

    public static FFNetworkAPI I() {
        return INSTANCE;
    }

    public void SetMainActivity(Activity activity) {
        mainActivity = activity;
    }

    public void SetUnityHandler(String gameObjectName) {
        unityHandler = gameObjectName;
    }

    public static void updateWifi(Intent intent) {
        // Nothing is reported before the main activity is set.
        if (INSTANCE.mainActivity == null || intent.getAction() == null) return;
        // Other actions match no case and send nothing.
        switch (intent.getAction()) {
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                // A missing extra defaults to WIFI_STATE_UNKNOWN, which reports "false"; the
                // enabling and disabling states also report "false".
                INSTANCE.send("OnWifiEnabledChanged", "" + (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED));
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A missing NetworkInfo counts as not connected.
                INSTANCE.send("OnWifiConnectedChanged", "" + (info != null && info.isConnected()));
                break;
            case WifiManager.RSSI_CHANGED_ACTION:
                // With 5 levels, calculateSignalLevel gives 0 to 4, so dividing by 4f maps to 0 to
                // 1: level 3 sends "0.75", level 4 sends "1.0" and level 0 sends "0.0".
                int level = WifiManager.calculateSignalLevel(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, Integer.MIN_VALUE), 5);
                INSTANCE.send("OnWifiSignalLevelChanged", "" + level / 4f);
                break;
        }
    }

    /** Sent only while Unity runs and the game has named its object. */
    private void send(String method, String message) {
        // Read once into a local, so a concurrent SetUnityHandler can't change it between the
        // check and the send.
        String handler = unityHandler;
        if (UnityPlayer.currentActivity == null || handler == null || handler.isEmpty()) return;
        UnityPlayer.UnitySendMessage(handler, method, message);
    }

    private FFNetworkAPI() {}
}
