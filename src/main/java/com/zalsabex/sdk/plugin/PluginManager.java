package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.ixtefen.pay.android.PaymentResultType;
import com.zalsabex.sdk.helper.AppHelper;
import com.zalsabex.sdk.networking.ApiClient;
import com.zalsabex.sdk.plugin.impl.fb.FacebookInvitePlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the share plugins by id. Each hands its content on to its platform's app; the SDK's own app shares for
 * the gas.* ids. The answer is a PluginData.
 */
public final class PluginManager {
    public interface Plugin {
        void invoke(Activity activity, Object data, SdkPlugin<Object> callback);
    }

    private static final PluginManager INSTANCE = new PluginManager();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    private PluginManager() {
        Plugin gas = new AppSharePlugin("com.ixtefen.gas", "com.ixtefen.gaslite");
        register("gas.share.photo", gas);
        register("gas.share.text", gas);
        register("gas.share.url", gas);
        Plugin facebook = new AppSharePlugin(FacebookInvitePlugin.PACKAGES);
        register("facebook.share", facebook);
        register("facebook.share.fallback", facebook);
        register("facebook.game.message", facebook);
        register("facebook.invite", new FacebookInvitePlugin());
        register("vk.share", new com.zalsabex.sdk.vk.VkSharePlugin());
    }

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public void register(String id, Plugin plugin) {
        plugins.put(id, plugin);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void invoke(Activity activity, String id, Object data, SdkPlugin callback) {
        Plugin plugin = plugins.get(id);
        if (plugin == null) {
            callback.onPluginResult(new PluginData(PaymentResultType.UNSUPPORTED_API.getCode(), "no plugin " + id));
        } else {
            plugin.invoke(activity, data, result -> {
                if (result instanceof PluginData) ((PluginData) result).source = id;
                callback.onPluginResult(result);
            });
        }
    }

    /** Sends the content, as JSON text, to the first of its packages that is installed. */
    public static class AppSharePlugin implements Plugin {
        private final String[] packages;

        public AppSharePlugin(String... packages) {
            this.packages = packages;
        }

        @Override
        public void invoke(Activity activity, Object data, SdkPlugin<Object> callback) {
            for (String packageName : packages) {
                if (!AppHelper.isPackageInstalled(packageName, activity)) continue;
                Intent intent = new Intent(Intent.ACTION_SEND).setPackage(packageName).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, ApiClient.GSON.toJson(data));
                try {
                    activity.startActivity(intent);
                    callback.onPluginResult(new PluginData(PaymentResultType.SUCCESS.getCode(), packageName));
                } catch (ActivityNotFoundException e) {
                    callback.onPluginResult(new PluginData(PaymentResultType.CANNOT_START_ACTIVITY.getCode(), packageName));
                }
                return;
            }
            callback.onPluginResult(new PluginData(PaymentResultType.UNSUPPORTED_API.getCode(), "app not installed"));
        }
    }
}
