/*
 * Built once per UnityWebViewProxy, this map registers one receiver per action name, so a lookup
 * by action gives the receiver to dispatch to. Each receiver keeps the map and reaches the proxy
 * through its plugin field.
 */
package app.webview3;

import java.util.HashMap;

/**
 * Maps broadcast action names to their receivers. Each receiver gets this map so it can reach the
 * plugin.
 */
public final class BroadcastReceiverMap extends HashMap {
    public final UnityWebViewProxy plugin;

    public BroadcastReceiverMap(UnityWebViewProxy plugin) {
        // Assigned before any receiver is created, so a receiver that reads plugin through the map
        // never finds it unset.
        this.plugin = plugin;
        put("ping_req", new PingReceiver(this));
        put("ready", new PidReceiver(this));
        put("test_result", new TestResultReceiver(this));
        put("clear_all_done", new FlagResetReceiver(this));
        put("on_touch", new TouchEventReceiver(this));
        put("on_configuration_changed", new ConfigurationReceiver(this));
        put("send_to_unity", new UnityMessageReceiver(this));
        put("update_status", new WebViewStatusReceiver(this));
        put("back_pressed", new BackPressedReceiver(this));
        put("close_all", new ProcessKillReceiver(this));
    }
}
