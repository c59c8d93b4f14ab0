// Stand-in for AndroidX's advertising id client (androidx.ads:ads-identifier, not served): it does the library's work.
// The provider is the first installed service for the GET_AD_ID action; it is bound, and its id and limit-ad-tracking
// flag are read over the provider's AIDL interface (getId, then isLimitAdTrackingEnabled).
package androidx.ads.identifier;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.concurrent.futures.ResolvableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.List;

public final class AdvertisingIdClient {
    private static final String ACTION = "androidx.ads.identifier.provider.GET_AD_ID";
    private static final String DESCRIPTOR = "androidx.ads.identifier.provider.IAdvertisingIdService";

    public static boolean isAdvertisingIdProviderAvailable(Context context) {
        return !context.getPackageManager().queryIntentServices(new Intent(ACTION), 0).isEmpty();
    }

    public static ListenableFuture<AdvertisingIdInfo> getAdvertisingIdInfo(Context context) {
        ResolvableFuture<AdvertisingIdInfo> future = ResolvableFuture.create();
        List<ResolveInfo> providers = context.getPackageManager().queryIntentServices(new Intent(ACTION), 0);
        if (providers.isEmpty()) {
            future.setException(new IOException("No advertising id provider is available."));
            return future;
        }
        // The stub takes the first service the package manager lists, whereas the AndroidX library
        // ranks providers and prefers system ones.
        ServiceInfo provider = providers.get(0).serviceInfo;
        Context application = context.getApplicationContext();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    future.set(new AdvertisingIdInfo(call(service, 1).readString(), provider.packageName, call(service, 2).readInt() != 0));
                } catch (RemoteException | RuntimeException e) {
                    future.setException(new IOException("The advertising id provider failed.", e));
                }
                application.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                future.setException(new IOException("The advertising id provider went away."));
            }
        };
        if (!application.bindService(new Intent(ACTION).setClassName(provider.packageName, provider.name), connection, Context.BIND_AUTO_CREATE)) {
            future.setException(new IOException("The advertising id provider can't be bound."));
        }
        return future;
    }

    /** One call of the provider's interface; the reply, past its exception header. */
    private static Parcel call(IBinder service, int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        service.transact(code, data, reply, 0);
        data.recycle();
        reply.readException();
        return reply;
    }

    private AdvertisingIdClient() {}
}
