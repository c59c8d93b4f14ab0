// Stand-in for AndroidX's advertising id client (androidx.ads:ads-identifier, not served). An ad service isn't rebuilt:
// a provider is looked for as the library does (an installed service for the GET_AD_ID action), but none can be bound
// here, so the id's future always fails.
package androidx.ads.identifier;

import android.content.Context;
import android.content.Intent;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class AdvertisingIdClient {
    public static boolean isAdvertisingIdProviderAvailable(Context context) {
        return !context.getPackageManager().queryIntentServices(new Intent("androidx.ads.identifier.provider.GET_AD_ID"), 0).isEmpty();
    }

    public static ListenableFuture<AdvertisingIdInfo> getAdvertisingIdInfo(Context context) {
        IOException failure = new IOException(isAdvertisingIdProviderAvailable(context)
                ? "The advertising id provider can't be bound here." : "No advertising id provider is available.");
        return new ListenableFuture<AdvertisingIdInfo>() {
            public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }
            public boolean cancel(boolean interrupt) { return false; }
            public boolean isCancelled() { return false; }
            public boolean isDone() { return true; }
            public AdvertisingIdInfo get() throws ExecutionException { throw new ExecutionException(failure); }
            public AdvertisingIdInfo get(long timeout, TimeUnit unit) throws ExecutionException { return get(); }
        };
    }

    private AdvertisingIdClient() {}
}
