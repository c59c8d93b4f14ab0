// The device's part that the start and the tests share: the app is installed signed, as on a device (the account SDK's
// encrypted preferences are keyed by the signature), and its content providers start with it (the Facebook SDK's
// provider initializes the SDK).
package start;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    private Device() {
    }

    public static void sign(Context context, String signature) {
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] { new Signature(signature) });
        android.content.pm.PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signingInfo = signing;
        info.signatures = signing.getApkContentsSigners(); // as older callers read it
    }

    /** Creates the app's content providers, as the system does as the app starts (Robolectric creates one when asked for it). */
    public static void startProviders(Context context) throws Exception {
        PackageManager packages = context.getPackageManager();
        for (ProviderInfo provider : packages.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }
}
