// Stand-in for the TikTok open SDK's app description base (the SDK is not served by the registry): the members the
// app's TikTok configurations (app/tiktok) override.
package com.bytedance.sdk.open.tiktok.base;

import android.content.Context;

/** One TikTok app the SDK can hand a share to: its package, the API version it needs, its signing signature. */
public abstract class AppCheckBase {
    protected final Context context;

    public AppCheckBase(Context context) {
        this.context = context;
    }

    public abstract String getPackageName();

    protected abstract int getSupportApiVersion();

    public abstract String getSignature();
}
