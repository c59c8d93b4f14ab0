// The device's part that the start and the tests share: the app is installed signed, as on a device (the account SDK's
// encrypted preferences are keyed by the signature), and its content providers start with it (the Facebook SDK's
// provider initializes the SDK); the system's answer to a permission request (a grant holds in each of the app's
// processes); the Play Store's package, whose install-referrer service answers the referrer set here (its billing service
// is the billing stand-in); an advertising id provider answering the id set here; and other apps, each with an activity
// that takes SEND and VIEW. Each service answers the binds of its own intent, speaking AIDL's wire format. The start also
// registers the system's part in starting activities (an intent for a package or a component that the device lacks
// finds no activity) and in sending broadcasts (one for another package reaches none of the app's receivers).
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSigningInfo;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    /** The referrer the Play Store answers, and when it was clicked (seconds). */
    public static volatile String referrer = "";
    public static volatile long referrerClickSeconds;
    /** The advertising id the provider answers, and its limit-ad-tracking flag. */
    public static volatile String advertisingId = "";
    public static volatile boolean limitAdTracking;

    private Device() {
    }

    public static void sign(Context context, String signature) {
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] { new Signature(signature) });
        android.content.pm.PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signingInfo = signing;
        info.signatures = signing.getApkContentsSigners(); // as older callers read it
    }

    /**
     * The system's permission screen answers the activity's pending request: each permission granted, or denied (then
     * its rationale is to be shown). False when no request is pending.
     */
    public static boolean answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) return false;
        shadowOf(activity).getNextStartedActivityForResult();
        String[] permissions = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[permissions.length];
        if (grant) for (int pid : Processes.pids()) shadowOf(activity.getApplication()).grantPermissions(pid, android.os.Process.myUid(), permissions);
        // Every denial sets the rationale flag to true, even a repeated one. Recent Android
        // versions treat a second denial of the same permission as final: no dialog is shown and
        // the rationale reads false.
        for (String permission : permissions) shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !grant);
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return true;
    }

    public static void installPlayStore(Context context) {
        long installed = System.currentTimeMillis() / 1000;
        installService(context, "com.android.vending", 83_000_000, "com.google.android.finsky.externalreferrer.GetInstallReferrerService",
                "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE", "com.google.android.finsky.externalreferrer.IGetInstallReferrerService",
                (code, data, reply) -> {
                    // Every transaction code gets the same reply, and the Bundle the caller passes
                    // is never read. The install time is fixed when installPlayStore runs, and the
                    // instant-app flag is always false, whereas the Play Store reports true for an
                    // instant app. The writeInt(1) ahead of the Bundle is AIDL's marker for a
                    // non-null parcelable.
                    Bundle details = new Bundle();
                    details.putString("install_referrer", referrer);
                    details.putLong("referrer_click_timestamp_seconds", referrerClickSeconds);
                    details.putLong("install_begin_timestamp_seconds", installed);
                    details.putBoolean("google_play_instant", false);
                    reply.writeInt(1);
                    details.writeToParcel(reply, 0);
                });
    }

    public static void installAdvertisingIdProvider(Context context) {
        installService(context, "com.example.adidprovider", 1, "com.example.adidprovider.AdIdService", "androidx.ads.identifier.provider.GET_AD_ID",
                "androidx.ads.identifier.provider.IAdvertisingIdService", (code, data, reply) -> {
                    if (code == 1) reply.writeString(advertisingId);
                    else reply.writeInt(limitAdTracking ? 1 : 0);
                });
    }

    /** Another app, with an activity that takes SEND (any type) and VIEW (web links and plain). */
    public static void installApp(Context context, String packageName) {
        install(context, packageName, 1);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        for (IntentFilter filter : new IntentFilter[] { send, view, webLinks() }) shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** The filter of an activity that opens web links (http and https) from a browsable intent. */
    static IntentFilter webLinks() {
        IntentFilter link = new IntentFilter(Intent.ACTION_VIEW);
        link.addCategory(Intent.CATEGORY_DEFAULT);
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        link.addDataScheme("http");
        link.addDataScheme("https");
        return link;
    }

    static void install(Context context, String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private interface Answer {
        void write(int code, Parcel data, Parcel reply);
    }

    /** Installs packageName with a service for action that answers bindService of its intent with a binder for descriptor. */
    private static void installService(Context context, String packageName, int versionCode, String service, String action, String descriptor, Answer answer) {
        install(context, packageName, versionCode);
        ComponentName component = new ComponentName(packageName, service);
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForService(component, new IntentFilter(action));
        Intent bind = new Intent(action).setComponent(component);
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(bind, component, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(descriptor);
                reply.writeNoException();
                answer.write(code, data, reply);
                return true;
            }
        });
    }

    /** Starting an activity: an intent for a package or a component that the device lacks finds none, as on a device. */
    @Implements(Instrumentation.class)
    public static class Activities extends ShadowInstrumentation {
        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
            // Only intents that name a package or a component are checked here. On Android, an
            // implicit intent that no activity matches also throws ActivityNotFoundException,
            // while here it goes on to Robolectric's own handling.
            if ((intent.getPackage() != null || intent.getComponent() != null)
                    && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                throw new ActivityNotFoundException("No Activity found to handle " + intent);
            }
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }
    }

    /** Sending a broadcast: one for another package reaches only that package's receivers (none here), not the app's. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Broadcasts extends ShadowContextImpl {
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            // On Android, a broadcast limited to another package still reaches that package's
            // receivers; here it is dropped. Only this one-argument sendBroadcast is filtered, so
            // the other overloads are not.
            if (intent.getPackage() == null || intent.getPackage().equals(RuntimeEnvironment.getApplication().getPackageName())) super.sendBroadcast(intent);
        }
    }

    /** Creates the app's content providers, as the system does as the app starts (Robolectric creates one when asked for it). */
    public static void startProviders(Context context) throws Exception {
        PackageManager packages = context.getPackageManager();
        for (ProviderInfo provider : packages.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }
}
