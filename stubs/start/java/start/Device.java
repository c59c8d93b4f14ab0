// The device's part that the start and the tests share: the app is installed signed, as on a device (the account SDK's
// encrypted preferences are keyed by the signature).
package start;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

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
}
