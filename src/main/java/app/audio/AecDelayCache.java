package app.audio;

import audio.route.AudioRouteManager;

import android.content.Context;
import android.content.SharedPreferences;

import logging.Logger;

/**
 * Per-route 缓存 AEC3 的最终 delay 估计，给下次同一路由使用。
 * <p>
 * Key 来自 {@link AudioRouteManager#getRouteKey()}。<br>
 * Value = final delay 的 block count。
 * <p>
 * 存储用 {@link SharedPreferences}（key-value）。
 */
public abstract class AecDelayCache {

    private static final String PREF_NAME = "vodka_aec3_delay_cache";
    private static final String KEY_PREFIX = "delay_";

    /** delay_blocks 合理范围 */
    private static final int MIN_VALID_DELAY = 0;
    /**
     * Both bounds are inclusive, so 0 and 500 are valid.
     */
    private static final int MAX_VALID_DELAY = 500;

    /**
     * 取 AudioRouteManager 当前的 route key 作为缓存索引。null 统一回退 "unknown_unknown"。
     */
    public static String routeKey(AudioRouteManager mgr) {
        if (mgr == null) return "unknown_unknown";
        return mgr.getRouteKey();
    }

    /**
     * 读路由对应的缓存 delay（blocks）。无缓存或越界返回 null。
     */
    public static Integer getCachedDelay(Context ctx, String routeKey) {
        if (ctx == null || routeKey == null || routeKey.isEmpty()) return null;
        SharedPreferences sp = getDelayPrefs(ctx);
        // The default of -1 lies below MIN_VALID_DELAY, so a missing entry and an out-of-range
        // stored value both give null.
        int delay = sp.getInt(KEY_PREFIX + routeKey, -1);
        if (delay < MIN_VALID_DELAY || delay > MAX_VALID_DELAY) return null;
        return delay;
    }

    /**
     * 记录当前 route 的收敛 delay。{@code blocks} 越界视为无效忽略。
     */
    public static void saveDelay(Context ctx,
                                 String routeKey,
                                 int blocks) {
        if (ctx == null || routeKey == null || routeKey.isEmpty()) return;
        if (blocks < MIN_VALID_DELAY || blocks > MAX_VALID_DELAY) return;
        // apply writes asynchronously. A later getCachedDelay in this process already sees the new
        // value.
        getDelayPrefs(ctx).edit().putInt(KEY_PREFIX + routeKey, blocks).apply();
        Logger.tag("Aec3LocalDelayCache")
                .debug("saved %d blocks for route=%s", blocks, routeKey);
    }

    private static SharedPreferences getDelayPrefs(Context ctx) {
        // The application context is used, so the same preferences file is found whatever context
        // is passed in.
        return ctx.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

}
