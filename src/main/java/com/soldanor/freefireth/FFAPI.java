/*
 * Static bridge between callers on the script side and Android. The activity lifecycle hooks store
 * the current FFMainActivity in a shared static field, and most other methods read that field, in
 * many cases returning a fallback such as 0, "", false or null, or doing nothing, when it is null.
 * Synchronous queries return plain values or Gson JSON strings. Asynchronous flows send their
 * answer later through FFMainActivity.FFSendToUnity, addressed to the object named in
 * UnitySendMessageGameObjectName; these cover in-app review, advertising ID, install referrer,
 * image picking, dialogs, battery and display changes. Activity results come back through
 * onActivityResult, which routes them by the request codes defined here.
 */
package com.soldanor.freefireth;

import android.Manifest.permission;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecInfo;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.system.Os;
import android.system.OsConstants;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.ads.identifier.AdvertisingIdClient;
import androidx.ads.identifier.AdvertisingIdInfo;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.soldanor.freefireth.network.FFNetworkAPI;
import com.soldanor.freefireth.variant.FreeFireBuildVariant;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every member is static, so all state lives in static fields and one set of values is shared by
 * every caller in the process.
 */
public class FFAPI
{
    public static final String LOG_TAG = "FreeFire";

    /**
     * Only the first call records the creation time, so a later recreation of the activity keeps
     * the original start. Dividing nanoTime by 1,000,000 gives a monotonic millisecond count that
     * wall-clock changes do not affect. The listener is registered with a Handler on the
     * activity's main looper, so onDisplayChanged runs on the main thread. It is kept in a field
     * so onMainActivityDestroy can unregister the same object.
     */
    public static void onMainActivityCreate(FFMainActivity mainActivity)
    {
        if (_MainActivityCreateTimeMS == 0)
            _MainActivityCreateTimeMS = System.nanoTime() / 1000000;

        MainActivity = mainActivity;

        // The new activity is also handed to the network layer.
        FFNetworkAPI.I().SetMainActivity(mainActivity);

        _DisplayListener = new android.hardware.display.DisplayManager.DisplayListener() {

            @Override
            public void onDisplayAdded(int displayId)
            {
            }

            @Override
            public void onDisplayRemoved(int displayId)
            {
            }

            @Override
            public void onDisplayChanged(int displayId)
            {
                // Only display changes are forwarded, and the payload is empty. The receiver must
                // query the new state itself, for example through getCurrentRefreshRate or
                // getDefaultDisplayRealMetrics.
                FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, "onMainActivityDisplayChanged", "");
            }
        };
        ((android.hardware.display.DisplayManager)MainActivity.getSystemService(Context.DISPLAY_SERVICE))
            .registerDisplayListener(_DisplayListener, new android.os.Handler(MainActivity.getMainLooper()));
    }

    /**
     * The listener is unregistered before MainActivity is cleared because the display service is
     * fetched through the activity. Calling this while MainActivity is already null throws
     * NullPointerException.
     */
    public static void onMainActivityDestroy()
    {
        ((android.hardware.display.DisplayManager)MainActivity.getSystemService(Context.DISPLAY_SERVICE))
            .unregisterDisplayListener(_DisplayListener);

        MainActivity = null;
    }

    /**
     * Stores when the pause began. onMainActivityResume and getMainActivityTotalPausedTime_MS
     * treat a nonzero value as "currently paused".
     */
    public static void onMainActivityPause()
    {
        _MainActivityPauseTimeMS = System.nanoTime() / 1000000;
    }

    /**
     * Adds the length of the finished pause to the running total. Example: paused at 10,000 ms and
     * resumed at 12,500 ms adds 2,500. Math.max keeps a negative span out of the sum, and a resume
     * with no recorded pause adds nothing.
     */
    public static void onMainActivityResume()
    {
        long pauseTimeMS = _MainActivityPauseTimeMS;
        if (pauseTimeMS > 0)
        {
            // so we only do it once per pause.
            _MainActivityPauseTimeMS = 0;

            long now = System.nanoTime() / 1000000;
            _MainActivityTotalPausedTimeMS += Math.max(0, now - pauseTimeMS);
        }
    }

    /**
     * Routes activity results by request code and ignores any other code. The image-picker result
     * is handled only while _PendingSelectImageFromAlbum is set. The flag is cleared first, so a
     * second delivery of the same result reports nothing.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_CODE_SEND_INTENT:
            onSentIntent(resultCode, data);
            break;

        case REQUEST_CODE_SELECT_IMAGE_FROM_ALBUM:
            if (_PendingSelectImageFromAlbum)
            {
                _PendingSelectImageFromAlbum = false;
                onSelectedImageFromAlbum(resultCode, data);
            }
            break;
        }
    }

    /**
     * Looks up a resource id by type and name in the package returned by
     * FreeFireBuildVariant.GetPackageName, not in the context's own package. getIdentifier returns
     * 0 when nothing matches.
     */
    static int R(Context context, String type, String name)
    {
        return context.getResources().getIdentifier(name, type, FreeFireBuildVariant.GetPackageName());
    }

    static int R_drawable(Context context, String name)
    {
        return R(context, "drawable", name);
    }

    static int R_string(Context context, String name)
    {
        return R(context, "string", name);
    }

    /**
     * Resolves a string resource by name. An unknown name gives id 0, and getString then throws
     * Resources.NotFoundException; the dialog helpers below do not catch it.
     */
    static String R_string_toString(Context context, String name)
    {
        int str_id = R_string(context, name);
        return R_toString(context, str_id);
    }

    static String R_toString(Context context, int id)
    {
        return context.getResources().getString(id);
    }

    /**
     * Set on create and cleared on destroy. Many methods check it for null, but those that do not
     * will throw NullPointerException when called outside the activity's lifetime.
     */
    public static FFMainActivity MainActivity = null;
    /**
     * Every callback sent from this class is addressed to this name; it is set through
     * setUnitySendMessageGameObjectName.
     */
    public static String UnitySendMessageGameObjectName;
    private static Gson GsonInstance = null;

    /**
     * Creates the Gson instance on the first call and reuses it afterwards. A built Gson can be
     * shared across threads.
     */
    static Gson gson()
    {
        if (GsonInstance == null)
            GsonInstance = new Gson();

        return GsonInstance;
    }

    /**
     * Also gives the same name to the network layer, so both paths address their callbacks to one
     * object.
     */
    public static void setUnitySendMessageGameObjectName(String gameObjectName)
    {
        UnitySendMessageGameObjectName = gameObjectName;
        FFNetworkAPI.I().SetUnityHandler(gameObjectName);
    }

    /**
     * The callback of runJavaGCAsync runs on the executor's worker thread, not on the main thread.
     */
    public interface IJavaGCCallback
    {
        void onJavaGCCompleted();
    }

    /**
     * Queues the request on JAVA_MEMORY_EXECUTOR, a single worker, so requests run one after
     * another in the order they were submitted. The GC call and the callback are wrapped
     * separately: the callback still runs when gc throws, and a throwing callback is only logged.
     * A null callback is allowed.
     */
    public static void runJavaGCAsync(final IJavaGCCallback callback)
    {
        JAVA_MEMORY_EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Runtime.getRuntime().gc();
                }
                catch (Throwable t)
                {
                    Log.w(FFAPI.LOG_TAG, "runJavaGCAsync failed", t);
                }

                if (callback != null)
                {
                    try
                    {
                        callback.onJavaGCCompleted();
                    }
                    catch (Throwable t)
                    {
                        Log.w(FFAPI.LOG_TAG, "runJavaGCAsync callback failed", t);
                    }
                }
            }
        });
    }

    /**
     * Returns false rather than throwing in four cases: a null or empty name, a missing activity,
     * an activity that is being destroyed, or any failure inside PackageManager.
     */
    public static boolean hasSystemFeature(String feature)
    {
        try
        {
            if (feature == null ||
                feature.length() == 0 ||
                MainActivity == null ||
                FFMainActivity.FFDestroying())
            {
                return false;
            }

            android.content.pm.PackageManager pm = MainActivity.getPackageManager();
            return pm.hasSystemFeature(feature);
        }
        catch (Throwable t)
        {
        }

        return false;
    }

    // ----------------------------------------------------------------------------
    // WiFi

    public static void watchWifi()
    {
        // Delegates to the activity. Without one it does nothing, and failures are only logged, so
        // the caller gets no signal that watching did not start.
        if (FFAPI.MainActivity == null)
            return;

        try
        {
            MainActivity.watchWifi();
        }
        catch (Throwable t)
        {
            Log.w(FFAPI.LOG_TAG, "@FFAPI.watchWifi()", t);
        }
    }

    public static void unwatchWifi()
    {
        // Same guard and logging as watchWifi.
        if (FFAPI.MainActivity == null)
            return;

        try
        {
            MainActivity.unwatchWifi();
        }
        catch (Throwable t)
        {
            Log.w(FFAPI.LOG_TAG, "@FFAPI.unwatchWifi()", t);
        }
    }

    // ----------------------------------------------------------------------------
    // Battery

    public static int BatteryStatus = 1;
    /**
     * A charge fraction from 0 to 1, or -1 when it is unknown; updateBattery writes it.
     */
    public static float BatteryLevel = -1.0f;

    /**
     * Only controls whether updateBattery forwards changes. The stored battery fields keep
     * updating while reporting is off.
     */
    public static void toggleBatteryReport(boolean updateUnity)
    {
        shouldReportBattery = updateUnity;
    }

    public static void watchBattery()
    {
        // Delegates to the activity. As with WiFi, a missing activity or a failure leaves battery
        // watching off without telling the caller.
        if (FFAPI.MainActivity == null)
            return;

        try
        {
            MainActivity.watchBattery();
        }
        catch (Throwable t)
        {
            Log.w(FFAPI.LOG_TAG, "@FFAPI.watchBattery()", t);
        }
    }

    public static void unwatchBattery()
    {
        if (FFAPI.MainActivity == null)
            return;

        try
        {
            MainActivity.unwatchBattery();
        }
        catch (Throwable t)
        {
            Log.w(FFAPI.LOG_TAG, "@FFAPI.unwatchBattery()", t);
        }
    }

    /**
     * True only for BATTERY_STATUS_CHARGING; BATTERY_STATUS_FULL and every other state count as
     * not charging.
     */
    public static boolean isBatteryCharging()
    {
        return BatteryStatus == android.os.BatteryManager.BATTERY_STATUS_CHARGING;
    }

    public static float getBatteryLevel()
    {
        return BatteryLevel;
    }

    /**
     * Reads status, level and scale from a battery-change Intent, and the level is level divided
     * by scale. Example: level 45 on scale 100 gives 0.45. A missing extra (-1), a zero scale or a
     * level of 0 all give -1. When reporting is on, both values are sent as text, for example
     * "true" and "0.45".
     */
    static void updateBattery(Intent intent)
    {
        BatteryStatus = intent.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_UNKNOWN);
        int level = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
        if (level > 0 && scale > 0)
            BatteryLevel = (float)level / (float)scale;
        else
            BatteryLevel = -1.0f;

        if (shouldReportBattery)
        {
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, "OnBatteryChargingChanged", "" + isBatteryCharging());
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, "OnBatteryLevelChanged", "" + getBatteryLevel());
        }
    }

    // ----------------------------------------------------------------------------
    // In-app review

    private static final String IN_APP_REVIEW_CALLBACK = "onInAppReviewCallback";

    /**
     * A two-step review flow: first request a ReviewInfo, then launch it. Each outcome sends one
     * JSON InAppReviewResult to IN_APP_REVIEW_CALLBACK. On success this code sets no failure flag;
     * LaunchFailure is set when the launch fails and RequestFailure when the request fails, adding
     * the exception's class and message when one exists. The activity is captured in a local, so
     * the launch uses the same activity even if MainActivity changes before the request completes.
     */
    public static void doInAppReview()
    {
        final FFMainActivity activity = MainActivity;
        if (activity == null)
            return;

        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(requestTask -> {
            if (requestTask.isSuccessful())
            {
                ReviewInfo reviewInfo = requestTask.getResult();
                manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(@NonNull Task<Void> launchTask)
                    {
                        // A successful launch task does not tell whether the user left a review;
                        // it only means the flow finished.
                        if (launchTask.isSuccessful())
                        {
                            InAppReviewResult result = new InAppReviewResult();
                            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, IN_APP_REVIEW_CALLBACK, gson().toJson(result));
                            return;
                        }

                        InAppReviewResult result = new InAppReviewResult();
                        result.LaunchFailure = true;
                        if (launchTask.getException() != null)
                        {
                            result.ExceptionType = launchTask.getException().getClass().getCanonicalName();
                            result.ExceptionMessage = launchTask.getException().getMessage();
                        }
                        FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, IN_APP_REVIEW_CALLBACK, gson().toJson(result));
                    }
                });
                return;
            }

            InAppReviewResult result = new InAppReviewResult();
            result.RequestFailure = true;
            if (requestTask.getException() != null)
            {
                result.ExceptionType = requestTask.getException().getClass().getCanonicalName();
                result.ExceptionMessage = requestTask.getException().getMessage();
            }
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, IN_APP_REVIEW_CALLBACK, gson().toJson(result));
        });
    }

    // ----------------------------------------------------------------------------
    // Advertising ID

    public static boolean isAdvertisingIdProviderAvailable()
    {
        // The local copy makes the null check and the call see the same activity. Any throwable is
        // logged and reported as false.
        final FFMainActivity activity = MainActivity;
        if (activity == null)
            return false;

        try
        {
            return AdvertisingIdClient.isAdvertisingIdProviderAvailable(activity);
        }
        catch (Throwable t)
        {
            Log.e(LOG_TAG, "@FFAPI.isAdIdProviderAvailable", t);
            return false;
        }
    }

    /**
     * An asynchronous AndroidX lookup whose outcome arrives as one JSON GetAdvertisingIdResult on
     * ON_GET_ADVERTISING_ID. The result comes from one of three places: the early availability
     * check, the listener on the main executor, or the outer catch when starting the lookup
     * throws.
     */
    public static void getAdvertisingId()
    {
        if (!isAdvertisingIdProviderAvailable())
        {
            GetAdvertisingIdResult result = new GetAdvertisingIdResult();
            result.Exception = "!FFAPI.isAdvertisingIdProviderAvailable()";
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_GET_ADVERTISING_ID, gson().toJson(result));
            return;
        }

        try
        {
            Context context = MainActivity.getApplicationContext();

            @SuppressWarnings({"UnstableApiUsage"})
            final ListenableFuture<AdvertisingIdInfo> listenableFuture = AdvertisingIdClient.getAdvertisingIdInfo(context);

            // The listener runs on the main thread through ContextCompat.getMainExecutor. The
            // future has already completed by then, so get does not block.
            listenableFuture.addListener(() -> {
                try
                {
                    AdvertisingIdInfo adInfo = listenableFuture.get();

                    GetAdvertisingIdResult result = new GetAdvertisingIdResult();
                    result.AdvertisingId = adInfo.getId();
                    result.ProviderPackageName = adInfo.getProviderPackageName();
                    result.IsLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();

                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_GET_ADVERTISING_ID, gson().toJson(result));
                }
                catch (Exception e)
                {
                    GetAdvertisingIdResult result = new GetAdvertisingIdResult();
                    result.Exception = e.getMessage();
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_GET_ADVERTISING_ID, gson().toJson(result));
                }
            }, ContextCompat.getMainExecutor(MainActivity));
        }
        catch (Exception e)
        {
            GetAdvertisingIdResult result = new GetAdvertisingIdResult();
            result.Exception = e.getMessage();
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_GET_ADVERTISING_ID, gson().toJson(result));
        }
    }

    /**
     * A synchronous lookup through Google Play Services that blocks until the provider answers.
     * Unlike getAdvertisingId, it returns the JSON directly: Exception holds the failure message
     * and ProviderPackageName is never filled. Without an activity it returns an empty string, not
     * JSON.
     */
    public static String getGoogleAdvertisingId()
    {
        if (MainActivity == null)
            return "";

        GetAdvertisingIdResult result = new GetAdvertisingIdResult();

        try
        {
            com.google.android.gms.ads.identifier.AdvertisingIdClient.Info adInfo =
                com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(MainActivity);

            result.AdvertisingId = adInfo.getId();
            result.IsLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
        }
        catch (Exception e)
        {
            result.Exception = e.getMessage();
        }

        return gson().toJson(result);
    }

    /**
     * True only when Google Play Services reports ConnectionResult.SUCCESS. Any other status, such
     * as an update being required, and any throwable give false.
     */
    public static boolean IsGooglePlayServicesAvailable()
    {
        boolean result = false;
        try
        {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int status = googleAPI.isGooglePlayServicesAvailable(MainActivity/* activity */);
            result = status == ConnectionResult.SUCCESS;
        }
        catch (Throwable t)
        {
        }
        return result;
    }

    // ----------------------------------------------------------------------------
    // OpenedWith

    public static HashMap<String, String> OpenedWithParams = new HashMap<String, String>();
    /**
     * The -1 and "" defaults are the cleared values that clearOpenedWith restores.
     */
    public static int OpenedByNotifyType = -1;
    public static String OpenedByUrl = "";

    public static void clearOpenedWith()
    {
        OpenedWithParams.clear();
        OpenedByNotifyType = -1;
        OpenedByUrl = "";
    }

    /**
     * Serializes the current launch parameters as one JSON OpenedWith. The params map is read when
     * the string is built, so a later clearOpenedWith does not change an already returned string.
     */
    public static String getOpenedWith()
    {
        OpenedWith result = new OpenedWith();
        result.Params = OpenedWithParams;
        result.NotifyType = OpenedByNotifyType;
        result.Url = OpenedByUrl;

        return gson().toJson(result);
    }

    // ----------------------------------------------------------------------------
    // MetaData

    public static String MetaDataGarenaAppId;

    /**
     * Reads an integer meta-data entry from the manifest of the given package. A missing package,
     * a missing meta-data bundle or an absent key all give 0, so 0 cannot be told apart from a
     * stored zero.
     */
    public static int getAndroidManifestMetaData_Int(String applicationId, String name)
    {
        if (MainActivity == null)
            return 0;

        PackageManager pm = MainActivity.getPackageManager();
        try
        {
            ApplicationInfo ai = pm.getApplicationInfo(applicationId, PackageManager.GET_META_DATA);
            if (ai == null)
                return 0;

            BaseBundle bundle = ai.metaData;
            if (bundle == null)
                return 0;

            return bundle.getInt(name, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }

    /**
     * The string counterpart: a missing package or bundle gives "", but an absent key gives null
     * from Bundle.getString, so callers must handle both.
     */
    public static String getAndroidManifestMetaData_String(String applicationId, String name)
    {
        if (MainActivity == null)
            return "";

        PackageManager pm = MainActivity.getPackageManager();
        try
        {
            ApplicationInfo ai = pm.getApplicationInfo(applicationId, PackageManager.GET_META_DATA);
            if (ai == null)
                return "";

            BaseBundle bundle = ai.metaData;
            if (bundle == null)
                return "";

            return bundle.getString(name);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

    /**
     * Returns the path from getPackageResourcePath, or "" when there is no activity or the call
     * throws.
     */
    public static String getNativeDir()
    {
        try
        {
            return MainActivity.getApplicationContext().getPackageResourcePath();
        }
        catch (Exception e)
        {
            Log.w(FFAPI.LOG_TAG, "@FFAPI.getNativeDir(): " + e.getMessage());
            return "";
        }
    }

    /**
     * Returns ApplicationInfo.nativeLibraryDir, or "" on failure, including when there is no
     * activity.
     */
    public static String getNativeLibraryDir()
    {
        try
        {
            return MainActivity.getApplicationInfo().nativeLibraryDir;
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, "@FFAPI.getNativeLibraryDir(): " + e.getMessage());
            return "";
        }
    }

    /**
     * Returns the Linux id of the calling thread, not the process id, so callers on different
     * threads get different values.
     */
    public static int getNativeThreadId()
    {
        return android.os.Process.myTid();
    }

    /**
     * Returns the raw bytes of the first signing certificate of the build-variant package. It
     * returns null when there is no activity, no package info or no signature, or when anything
     * throws.
     */
    public static byte[] getSignature()
    {
        byte[] result = null;

        try
        {
            if (MainActivity == null)
                return null;

            PackageManager pm = MainActivity.getPackageManager();
            if (pm == null)
                return null;

            PackageInfo info = pm.getPackageInfo(FreeFireBuildVariant.GetPackageName(), PackageManager.GET_SIGNATURES);
            if (info == null)
                return null;

            // If flag GET_SIGNATURES was specified, the signature of the package
            if (info.signatures != null && info.signatures.length > 0)
                result = info.signatures[0].toByteArray();
        }
        catch (Throwable e)
        {
        }

        return result;
    }

    /**
     * True when the package has a launch intent and at least one activity resolves it with
     * MATCH_DEFAULT_ONLY. MainActivity must be set. On recent Android versions the answer depends
     * on package visibility, so an installed app that is not visible reads as absent.
     */
    public static boolean checkPackageName(String targetPackageName)
    {
        PackageManager pm = MainActivity.getApplicationContext().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(targetPackageName);
        if (intent == null)
            return false;

        List<ResolveInfo> resolvedInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return !resolvedInfoList.isEmpty();
    }

    /**
     * A three-way result: 1 when the package is found, -1 when PackageManager throws
     * NameNotFoundException, and 0 for a null name or any other runtime failure.
     */
    public static int isPackageInstalled(String packageName)
    {
        if (packageName == null)
            return 0;

        PackageManager pm = MainActivity.getPackageManager();
        try
        {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return 1;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return -1;
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }

    /**
     * A null or empty path gives false without touching the file system.
     */
    public static boolean checkFileExists(String path)
    {
        if (path == null || path.length() == 0)
            return false;

        return new File(path).exists();
    }

    /**
     * Maps a file to a content URI through FileProvider. The authority must match a provider
     * declared in the manifest, and the file must lie under one of its configured paths. Otherwise
     * getUriForFile throws IllegalArgumentException to the caller.
     */
    public static String convertFilePathToUri(String path, String authority)
    {
        File file = new File(path);
        Uri uri = FileProvider.getUriForFile(MainActivity, authority, file);
        if (uri == null)
            return "";

        return uri.toString();
    }

    /**
     * Returns the flattened name of the activity that would handle ACTION_VIEW for the URL, in the
     * form package/class, such as "com.example.viewer/com.example.viewer.Main". It returns "" when
     * the URL is empty, there is no activity, nothing resolves or an exception occurs.
     */
    public static String canOpenUrl(String url)
    {
        try
        {
            if (url == null || url.length() <= 0)
                return "";

            if (MainActivity == null)
                return "";

            Uri uri = Uri.parse(url);
            if (uri == null)
                return "";

            Intent action = new Intent(Intent.ACTION_VIEW, uri);

            // ComponentName:
            // Identifier for a specific application component (an
            // {@link android.app.Activity}, {@link android.app.Service},
            // {@link android.content.BroadcastReceiver}, or
            // {@link android.content.ContentProvider}) that is available.  Two
            // pieces of information, encapsulated here, are required to identify
            // a component: the package (a String) it exists in, and the class (a
            // String) name inside of that package.

            // flattenToString():
            // Return string representation of this ComponentName.  This string can
            // be parsed later with {@link #unflattenFromString(String)} to convert
            // it back to a {@link ComponentName}.
            // Returns Non-null String containing package()/class() separated by '/'.

            ComponentName cn = action.resolveActivity(MainActivity.getPackageManager());
            if (cn == null)
                return "";

            return cn.flattenToString();
        }
        catch (Exception e)
        {
            Log.w(FFAPI.LOG_TAG, String.format("canOpenUrl: %s", url), e);
            return "";
        }
    }

    /**
     * Returns true as soon as startActivity returns, which only means the request was accepted. An
     * intent that nothing can handle throws ActivityNotFoundException and gives false. A null or
     * empty package leaves the intent unrestricted.
     */
    public static boolean openUrlWithPackage(String url, String packageName)
    {
        try
        {
            Intent i = new Intent();
            Uri uri = Uri.parse(url);
            i.setData(uri);

            if (packageName != null && packageName.length() > 0)
                i.setPackage(packageName);

            MainActivity.startActivity(i);
            return true;
        }
        catch (Exception e)
        {
            Log.w(FFAPI.LOG_TAG, e);
            return false;
        }
    }

    /**
     * Opens this app's page in system settings, using the data URI package:<own package name>.
     * MainActivity must be set.
     */
    public static void gotoApplicationDetailsSettings()
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", MainActivity.getPackageName(), null);
        intent.setData(uri);
        MainActivity.startActivity(intent);
    }

    /**
     * Builds and sends the broadcast on the UI thread, so this call returns before the broadcast
     * is sent. Invalid JSON is logged, and the broadcast still goes out without extras. A null or
     * empty package leaves the broadcast implicit.
     */
    public static void sendBroadcast(final String packageName, final String action, final String parametersJsonString)
    {
        MainActivity.runOnUiThread(new Runnable()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void run()
            {
                Intent i = new Intent();
                i.setAction(action);

                if (packageName != null && packageName.length() > 0)
                    i.setPackage(packageName);

                if (parametersJsonString != null && parametersJsonString.length() > 0)
                {
                    try
                    {
                        Hashtable<String, String> parameters = new Hashtable<String, String>(0);
                        // parameters.getClass() is the raw Hashtable class, so Gson fills the
                        // table from the JSON object's members using their natural types.
                        parameters = gson().fromJson(parametersJsonString, parameters.getClass());
                        // Gson fills the raw table with numbers and booleans too, so each value is put as its text.
                        if (parameters != null)
                            for (Map.Entry<?, ?> entry : parameters.entrySet())
                                i.putExtra((String) entry.getKey(), String.valueOf(entry.getValue()));
                    }
                    catch (Exception e)
                    {
                        Log.w(LOG_TAG, "@FFAPI.sendBroadcast() exception while parsing JSON: " + e.getMessage() + ": " + parametersJsonString);
                    }
                }

                MainActivity.sendBroadcast(i);
            }
        });
    }

    // ----------------------------------------------------------------------------
    // Permissions

    public static int checkPermission(String permission)
    {
        // Returns a PackageManager PERMISSION_ value. Before Android 6, permissions are granted at
        // install, so PERMISSION_GRANTED is returned without asking.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.M)
        {
            // BLUETOOTH_CONNECT only exists as a runtime permission from Android 12
            if (sdk < Build.VERSION_CODES.S && "android.permission.BLUETOOTH_CONNECT".equals(permission))
                return PackageManager.PERMISSION_GRANTED;

            return ContextCompat.checkSelfPermission(MainActivity, permission);
        }

        return PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Follows the version rules of checkPermission: false before Android 6, and false for
     * BLUETOOTH_CONNECT before Android 12, where checkPermission reports it as granted.
     */
    public static boolean shouldShowRequestPermissionRationale(String permission)
    {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.M)
        {
            if (sdk < Build.VERSION_CODES.S && "android.permission.BLUETOOTH_CONNECT".equals(permission))
                return false;

            return ActivityCompat.shouldShowRequestPermissionRationale(MainActivity, permission);
        }

        return false;
    }

    /**
     * From Android 6, the system dialog answers later through the activity's permission callback.
     * Before that, a result is built here at once with 0, the value of PERMISSION_GRANTED, for
     * each permission, and sent to onRequestPermissionsResult synchronously. permissions must not
     * be null.
     */
    public static void requestPermissions(String[] permissions, int requestCode)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ActivityCompat.requestPermissions(MainActivity, permissions, requestCode);
        }
        else
        {
            // permissions are granted at install time before Android 6
            RequestPermissionResult result = new RequestPermissionResult();
            result.RequestCode = requestCode;
            for (int i = 0; i < permissions.length; ++i)
                result.Results.put(permissions[i], 0);

            String resultString = new Gson().toJson(result);
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, "onRequestPermissionsResult", resultString);
        }
    }

    // ----------------------------------------------------------------------------
    // Intent

    public static final int REQUEST_CODE_SEND_INTENT = 6615207;

    /**
     * The result code and data are dropped, so the receiver only learns that the share activity
     * returned, not whether anything was shared.
     */
    private static void onSentIntent(int resultCode, Intent data)
    {
        FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, "OnSentIntent", "");
    }

    /**
     * Has two paths. With a package, the intent goes straight to that package, or to the exact
     * component when componentName is given; the JSON extras are added only on this path. It
     * starts only if at least one activity resolves it, and for URI values each resolving package
     * is first granted read access. Without a package, a chooser titled with title is shown
     * instead. Returns false when nothing can handle the intent, or when the direct path fails in
     * any way.
     */
    public static boolean sendIntent(
        String title, // share sheet title
        String mimeType,
        String valueKey,
        boolean valueIsUri,
        String value,
        String packageName, // null if using chooser
        String componentName, // null if using chooser
        String extras)
    {
        // extras must be a JSON object; a malformed string makes fromJson throw
        // JsonSyntaxException out of this method.
        Hashtable<String, String> extrasTable = new Hashtable<>();
        if (extras != null && extras.length() > 0)
            extrasTable = gson().fromJson(extras, extrasTable.getClass());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);

        // A URI value is set both as an extra and as the ClipData, and
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it through the clip. A plain
        // value goes in as a string extra under valueKey.
        if (valueIsUri)
        {
            Uri uri = Uri.parse(value);
            intent.putExtra(valueKey, uri);
            intent.setClipData(ClipData.newUri(MainActivity.getContentResolver(), title, uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else intent.putExtra(valueKey, value);

        // If a package is given, target it directly; otherwise use a chooser.
        if (packageName != null && packageName.length() > 0)
        {
            if (componentName != null && componentName.length() > 0)
                intent.setComponent(new ComponentName(packageName, componentName));
            else intent.setPackage(packageName);

            // Add extra data.
            if (extrasTable != null)
                for (Enumeration<String> keys = extrasTable.keys(); keys.hasMoreElements(); )
                {
                    String key = keys.nextElement();
                    // Values are turned into text with String.valueOf, since the raw table can
                    // hold numbers and booleans from the JSON.
                    intent.putExtra(key, String.valueOf(((Hashtable<?, ?>) extrasTable).get(key)));
                }

            // grant permission to the package
            try
            {
                List<ResolveInfo> resInfoList =
                    MainActivity.getPackageManager().queryIntentActivities(intent, 0);

                if (resInfoList != null && resInfoList.size() > 0)
                {
                    if (valueIsUri)
                    {
                        Uri uri = Uri.parse(value);
                        for (ResolveInfo resolveInfo : resInfoList)
                            if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null)
                                MainActivity.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    MainActivity.startActivityForResult(intent, REQUEST_CODE_SEND_INTENT);
                    return true;
                }
            }
            catch (Throwable e)
            {
            }

            return false;
        }

        // No new-task flag: started for a result in a new task, the chooser would be answered as
        // cancelled at once.
        Intent chooser = Intent.createChooser(intent, title);

        // A chooser intent resolves to the system chooser where one exists; if none resolves,
        // false is returned and nothing is started.
        if (chooser.resolveActivity(MainActivity.getPackageManager()) != null)
        {
            MainActivity.startActivityForResult(chooser, REQUEST_CODE_SEND_INTENT);
            return true;
        }

        return false;
    }

    // ----------------------------------------------------------------------------
    // Image

    public static void selectImageFromAlbum()
    {
        // Without an activity nothing is sent. Without any picker, the cancel path runs at once
        // and sends an empty result, so the receiver hears back whether the pick started or was
        // unsupported.
        if (MainActivity == null)
            return;

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");

        if (intent.resolveActivity(MainActivity.getPackageManager()) != null)
        {
            // The flag must be set before starting, or onActivityResult would ignore the result.
            _PendingSelectImageFromAlbum = true;
            MainActivity.startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE_FROM_ALBUM);
        }
        else onSelectedImageFromAlbum(Activity.RESULT_CANCELED, null);
    }

    /**
     * Uses ACTION_GET_CONTENT through a chooser with no title, started without first checking for
     * a handler. The result comes back through the same request code and flag as
     * selectImageFromAlbum.
     */
    public static void selectImageFromAlbumLegacy()
    {
        if (MainActivity == null)
            return;

        android.content.Intent intent = new android.content.Intent();
        intent.setType("image/*");
        intent.setAction(android.content.Intent.ACTION_GET_CONTENT);
        _PendingSelectImageFromAlbum = true;
        MainActivity.startActivityForResult(android.content.Intent.createChooser(intent, null), REQUEST_CODE_SELECT_IMAGE_FROM_ALBUM);
    }

    /**
     * Set when a pick starts and cleared by onActivityResult, so each pick delivers one result.
     */
    private static boolean _PendingSelectImageFromAlbum = false;
    private static final String ON_SELECTED_IMAGE_FROM_ALBUM = "OnSelectedImageFromAlbum";
    /**
     * onActivityResult routes on these request codes, so they must differ from each other and from
     * any other request code the activity uses.
     */
    public static final int REQUEST_CODE_SELECT_IMAGE_FROM_ALBUM = 67136091;

    /**
     * An empty string means the pick was cancelled or returned no data. A valid URI is handed to a
     * fresh single-thread executor that is shut down right away; the queued task still finishes,
     * and then the thread is released.
     */
    private static void onSelectedImageFromAlbum(int resultCode, Intent data)
    {
        if (resultCode != Activity.RESULT_OK || data == null)
        {
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_SELECTED_IMAGE_FROM_ALBUM, "");
            return;
        }

        Uri selectUri = data.getData();
        if (selectUri == null)
        {
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_SELECTED_IMAGE_FROM_ALBUM, "");
            return;
        }

        // read the image on a worker thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                processSelectedImageInBackground(selectUri);
            }
        });
        executor.shutdown();
    }

    /**
     * Decodes the image with ImageDecoder on Android 9 and later, and with MediaStore.getBitmap
     * before that. A decode IOException leaves bitmap null and the result empty. The bitmap is
     * written as PNG to selected_temp.png in the app's external files directory, replacing any
     * earlier pick. The absolute path, or "" on failure, is then posted to the main thread and
     * sent from there.
     */
    private static void processSelectedImageInBackground(Uri selectedImage)
    {
        long start = System.currentTimeMillis();

        try
        {
            Bitmap bitmap = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                try
                {
                    // Create the image source
                    ImageDecoder.Source imageSource = ImageDecoder.createSource(MainActivity.getContentResolver(), selectedImage);

                    // finally decode bitmap
                    bitmap = ImageDecoder.decodeBitmap(imageSource);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                try
                {
                    bitmap = MediaStore.Images.Media.getBitmap(MainActivity.getContentResolver(), selectedImage);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            String resultPath = "";
            if (bitmap != null)
            {
                // compress and save bitmap

                java.io.File selectedTempFile =
                        new java.io.File(MainActivity.getExternalFilesDir(null),
                                         "selected_temp.png");
                java.io.FileOutputStream out = null;
                try
                {
                    out = new java.io.FileOutputStream(selectedTempFile, false);
                    // PNG is lossless, so the quality argument of 100 does not change the output,
                    // and a full-resolution photo can produce a large file.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();

                    resultPath = selectedTempFile.getAbsolutePath();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
                finally
                {
                    try
                    {
                        if (out != null)
                            out.close();
                    }
                    catch (java.io.IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // post result back to main thread
            final String _resultPath = resultPath;
            android.os.Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_SELECTED_IMAGE_FROM_ALBUM, _resultPath);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_SELECTED_IMAGE_FROM_ALBUM, "");
                }
            });
        }
    }

    /**
     * Delegates to FFFirebaseMessagingService with the activity as context; without an activity it
     * does nothing.
     */
    public static void cacheFcmRmtMsgs(boolean caching)
    {
        if (MainActivity == null)
            return;

        FFFirebaseMessagingService.setCaching(MainActivity, caching);
    }

    public static void wipeAllCachedFcmRmtMsgs()
    {
        if (MainActivity == null)
            return;

        // Passes null to setCachedMessages to clear the whole cache.
        FFFirebaseMessagingService.setCachedMessages(MainActivity, null);
    }

    public static void wipeCachedFcmRmtMsgs(String[] msgs)
    {
        if (MainActivity == null)
            return;

        FFFirebaseMessagingService.wipeMessages(MainActivity, msgs);
    }

    public static String getCachedFcmRmtMsgs()
    {
        // Returns null, not an empty string, when there is no activity.
        if (MainActivity == null)
            return null;

        return FFFirebaseMessagingService.getCachedMessagesString(MainActivity);
    }

    /**
     * A Gson-serialized snapshot. A field stays at 0 or false when the step that fills it fails,
     * and success is set only after every step completes.
     */
    private static class JavaMemoryInfo
    {
        public long maxBytes;
        public long totalBytes;
        public long freeBytes;
        public long usedBytes;
        public long headroomBytes;

        public int memoryClassMB;
        public int largeMemoryClassMB;

        public long systemAvailBytes;
        public long systemThresholdBytes;
        public boolean systemLowMemory;

        public boolean success;
    }

    /**
     * The heap figures come from Runtime: used is total minus free, and headroom is max minus
     * used, each clamped at 0. Example: max 512 MiB, total 200 MiB and free 50 MiB give used 150
     * MiB and headroom 362 MiB. The memory classes are in megabytes; the system figures come from
     * ActivityManager.getMemoryInfo. On failure, the partly filled object is still returned with
     * success false.
     */
    public static String getJavaMemoryInfo()
    {
        JavaMemoryInfo info = new JavaMemoryInfo();
        try
        {
            Runtime rt = Runtime.getRuntime();
            info.maxBytes = rt.maxMemory();
            info.totalBytes = rt.totalMemory();
            info.freeBytes = rt.freeMemory();
            info.usedBytes = Math.max(0L, info.totalBytes - info.freeBytes);
            info.headroomBytes = Math.max(0L, info.maxBytes - info.usedBytes);

            ActivityManager am = (ActivityManager)(MainActivity.getSystemService(Context.ACTIVITY_SERVICE));
            if (am != null)
            {
                info.memoryClassMB = am.getMemoryClass();
                info.largeMemoryClassMB = am.getLargeMemoryClass();

                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memInfo);
                info.systemAvailBytes = memInfo.availMem;
                info.systemThresholdBytes = memInfo.threshold;
                info.systemLowMemory = memInfo.lowMemory;
            }

            info.success = true;
        }
        catch (Throwable t)
        {
            Log.w(FFAPI.LOG_TAG, "getJavaMemoryInfo failed", t);
        }

        return gson().toJson(info);
    }

    /**
     * The single worker thread used by runJavaGCAsync. This class does not shut it down, so it
     * lives as long as the process.
     */
    private static final ExecutorService JAVA_MEMORY_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Only stored and returned here; the setter and getter give other code a shared switch.
     */
    private static boolean canHandleLowMemory = false;
    public static void setCanHandleLowMemory(boolean can)
    {
        canHandleLowMemory = can;
    }
    public static boolean getCanHandleLowMemory()
    {
        return canHandleLowMemory;
    }

    /**
     * Read by updateBattery, and off until toggleBatteryReport(true) is called.
     */
    private static boolean shouldReportBattery = false;

    /**
     * Schedules the activity's own launch intent through AlarmManager, delayMS from now, using RTC
     * so the alarm does not wake a sleeping device. The finally block then finishes the activity,
     * even if scheduling failed. Returns true once the work is posted to the UI thread, before the
     * alarm is set, so true does not prove the relaunch will happen.
     */
    public static boolean relaunch(final long delayMS)
    {
        try
        {
            if (MainActivity == null)
                return false;

            final PackageManager pm = MainActivity.getPackageManager();
            if (pm == null)
                return false;

            final android.app.AlarmManager am = (android.app.AlarmManager)(MainActivity.getSystemService(Context.ALARM_SERVICE));
            if (am == null)
                return false;

            MainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Intent i = MainActivity.getIntent();
                        final int flags;
                        // FLAG_IMMUTABLE exists from Android 6 and is required from Android 12, so
                        // older versions pass 0.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            flags = PendingIntent.FLAG_IMMUTABLE;
                        else flags = 0;
                        PendingIntent pi = PendingIntent.getActivity(MainActivity, 0, i, flags);
                        am.set(AlarmManager.RTC, System.currentTimeMillis() + delayMS, pi);
                    }
                    catch (Exception e)
                    {
                        Log.w(LOG_TAG, "@FFAPI.scheduleLaunch() relaunching: ", e);
                    }
                    finally
                    {
                        if (MainActivity != null)
                            MainActivity.finish();
                    }
                }
            });

            return true;
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, "@FFAPI.scheduleLaunch()", e);
        }

        return false;
    }

    /**
     * Reports FLAG_DEBUGGABLE from the running app's ApplicationInfo, and false when there is no
     * activity.
     */
    public static boolean isDebuggable()
    {
        if (MainActivity == null)
            return false;

        return (MainActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The size in bytes is block size times block count. Example: 4,096-byte blocks and 1,000,000
     * blocks give 4,096,000,000 bytes. StatFs throws IllegalArgumentException for a path it cannot
     * read.
     */
    public static long getTotalStorageByPath(String path)
    {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return blockSize * totalBlocks;
    }

    /**
     * Like the total, but counts the blocks available to this app, which can be fewer than the
     * free blocks because some are reserved.
     */
    public static long getAvailbleStorageByPath(String path)
    {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return blockSize * availableBlocks;
    }

    /**
     * Returns 0 unless shared external storage is mounted; the path comes from
     * getExternalStorageDirectory.
     */
    public static long getSDCardTotalStorage()
    {
        long sdcardStat = 0;
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
        {
            File sdcardDir = android.os.Environment.getExternalStorageDirectory();
            android.os.StatFs sf = new android.os.StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSizeLong();
            long blockCount = sf.getBlockCountLong();
            sdcardStat = blockSize * blockCount;
        }
        return sdcardStat;
    }

    /**
     * Same mount check as getSDCardTotalStorage, counting available blocks instead of all blocks.
     */
    public static long getSDCardAvailStorage()
    {
        long sdcardStat = 0;
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
        {
            File sdcardDir = android.os.Environment.getExternalStorageDirectory();
            android.os.StatFs sf = new android.os.StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSizeLong();
            long availCount = sf.getAvailableBlocksLong();
            sdcardStat = blockSize * availCount;
        }
        return sdcardStat;
    }

    /**
     * Integer codes for the componentType argument of isComponentAvailableInPackage; any other
     * value makes it return Error.
     */
    public static class ComponentType
    {
        public static final int Activity = 0;
        public static final int Service = 1;
        public static final int Receiver = 2;
        public static final int Provider = 3;
    }

    /**
     * Return codes of isComponentAvailableInPackage: 1 when found, a negative value telling which
     * lookup failed, and 0 for bad arguments or other runtime failures.
     */
    public static class ComponentCheckResult
    {
        public static final int Error = 0;
        public static final int Found = 1;
        public static final int PackageNotFound = -1;
        public static final int ComponentNotFound = -2;
    }

    /**
     * Picks the PackageManager flag for the component type, fetches only that list, and compares
     * class names exactly, so componentClassName must be the fully qualified name. A null list, as
     * for a package with no components of that type, gives ComponentNotFound.
     */
    public static int isComponentAvailableInPackage(String packageName, final String componentClassName, int componentType)
    {
        if (packageName == null || componentClassName == null)
            return ComponentCheckResult.Error;

        android.content.pm.ComponentInfo[] componentInfos = null;
        final int flags;
        switch (componentType)
        {
            case ComponentType.Activity:
                flags = android.content.pm.PackageManager.GET_ACTIVITIES;
                break;
            case ComponentType.Service:
                flags = android.content.pm.PackageManager.GET_SERVICES;
                break;
            case ComponentType.Receiver:
                flags = android.content.pm.PackageManager.GET_RECEIVERS;
                break;
            case ComponentType.Provider:
                flags = android.content.pm.PackageManager.GET_PROVIDERS;
                break;
            default:
                return ComponentCheckResult.Error;
        }

        // This call is outside the try, so a null MainActivity throws NullPointerException to the
        // caller instead of returning Error.
        android.content.pm.PackageManager manager = MainActivity.getPackageManager();

        try
        {
            android.content.pm.PackageInfo packageInfo = manager.getPackageInfo(packageName, flags);
            // Switches on the same value as the first switch, so its default cannot be reached
            // once the first switch has passed.
            switch (componentType)
            {
                case ComponentType.Activity:
                    componentInfos = packageInfo.activities;
                    break;
                case ComponentType.Service:
                    componentInfos = packageInfo.services;
                    break;
                case ComponentType.Provider:
                    componentInfos = packageInfo.providers;
                    break;
                case ComponentType.Receiver:
                    componentInfos = packageInfo.receivers;
                    break;
                default:
                    return ComponentCheckResult.Error;
            }

            if (componentInfos != null)
            {
                for (android.content.pm.ComponentInfo theInfo : componentInfos)
                    if (componentClassName.equals(theInfo.name))
                        return ComponentCheckResult.Found;
            }

            return ComponentCheckResult.ComponentNotFound;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            return ComponentCheckResult.PackageNotFound;
        }
        catch (RuntimeException e)
        {
        }

        return ComponentCheckResult.Error;
    }

    // ----------------------------------------------------------------------------
    // Permission rationale.

    private static final String ON_ALERT_DIALOG_POSITIVE_BUTTON_CLICK = "onAlertDialogPositiveButtonClick";
    /**
     * Each dialog callback carries the caller's identifier as its payload, so the receiver can
     * match a click to its request.
     */
    private static final String ON_ALERT_DIALOG_NEUTRAL_BUTTON_CLICK = "onAlertDialogNeutralButtonClick";
    private static final String ON_ALERT_DIALOG_NEGATIVE_BUTTON_CLICK = "onAlertDialogNegativeButtonClick";
    /**
     * Method names for the install-referrer and advertising-ID results.
     */
    private static final String ON_GET_INSTALL_REFERRER = "onGetInstallReferrer";
    private static final String ON_GET_ADVERTISING_ID = "onGetAdvertisingId";

    /**
     * Maps a permission to the name of the string resource that holds its rationale. Permissions
     * that share a rationale, such as the storage pair or the calendar pair, map to the same name.
     */
    private static final Hashtable<String, String> PermissionRationales = new Hashtable<String, String>();

    static
    {
        PermissionRationales.put(permission.READ_EXTERNAL_STORAGE, "permission_rationale_external_storage");
        PermissionRationales.put(permission.WRITE_EXTERNAL_STORAGE, "permission_rationale_external_storage");
        PermissionRationales.put(permission.READ_PHONE_STATE, "permission_rationale_phone_state");
        PermissionRationales.put(permission.RECORD_AUDIO, "permission_rationale_record_audio");
        PermissionRationales.put(permission.BLUETOOTH_CONNECT, "permission_rationale_bluetooth_connect");
        PermissionRationales.put(permission.POST_NOTIFICATIONS, "permission_rationale_post_notifications");
        PermissionRationales.put(permission.CAMERA, "permission_rationale_camera");
        PermissionRationales.put(permission.ACCESS_COARSE_LOCATION, "permission_rationale_location");
        PermissionRationales.put(permission.READ_CALENDAR, "permission_rationale_calendar");
        PermissionRationales.put(permission.WRITE_CALENDAR, "permission_rationale_calendar");
    }

    /**
     * A permission with no entry in PermissionRationales is answered at once as a negative click
     * carrying identifier. Otherwise, when showCancelButton is set, the dialog has a positive and
     * a negative button whose wording depends on critical. When it is not set, there is a single
     * positive button with the neutral text. The resource names must exist in the build-variant
     * package, or R_string_toString throws.
     */
    public static void showRequestPermissionRationaleAlertDialog(
        final String permission,
        final boolean critical,
        final String identifier,
        final boolean showCancelButton)
    {
        if (!PermissionRationales.containsKey(permission))
        {
            // no rationale text for this permission: report it as declined.
            FFMainActivity.FFSendToUnity(//
                UnitySendMessageGameObjectName, //
                ON_ALERT_DIALOG_NEGATIVE_BUTTON_CLICK, //
                "" + identifier);
            return;
        }

        // for the "critical" property, changes the positive/negative button texts.
        if (showCancelButton)
        {
            showAlertDialog(R_string_toString(MainActivity, "permission_rationale_title"),
                            R_string_toString(MainActivity, PermissionRationales.get(permission)),
                            R_string_toString(MainActivity, critical ? "permission_rationale_critical_yes" : "permission_rationale_trivial_yes"),
                            R_string_toString(MainActivity, critical ? "permission_rationale_critical_no" : "permission_rationale_trivial_no"),
                            null,
                            identifier);
        }
        else showAlertDialog(R_string_toString(MainActivity, "permission_rationale_title"),
                             R_string_toString(MainActivity, PermissionRationales.get(permission)),
                             R_string_toString(MainActivity, "permission_rationale_neutral"),
                             null, // negative button text
                             null, // neutral button text
                             identifier);
    }

    /**
     * Shows the combined rationale text with a single button, whose click sends a positive click
     * carrying identifier.
     */
    public static void showRequestPermissionRationalesAlertDialog(final String identifier)
    {
        showAlertDialog(R_string_toString(MainActivity, "permission_rationale_title"),
                        R_string_toString(MainActivity, "permission_rationales"),
                        R_string_toString(MainActivity, "permission_rationale_neutral"),
                        null,
                        null,
                        identifier);
    }

    // ----------------------------------------------------------------------------

    public static void showGotoApplicationDetailsSettingsAlertDialog(final String permission, final String identifier, boolean critical)
    {
        // The critical variant names the permission in the message. From Android 10 it uses the
        // permission's own label; before that, the label of its permission group. Any failure,
        // such as an unknown permission or a null group, leaves "?" in the message.
        if (critical)
        {
            String permissionText = "?";
            try
            {
                PermissionInfo info = MainActivity.getPackageManager().getPermissionInfo(permission, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    permissionText = //
                        MainActivity.getPackageManager().getPermissionInfo(permission, 0).
                            loadLabel(MainActivity.getPackageManager()).toString();
                }
                else
                {
                    permissionText = //
                        MainActivity.getPackageManager().
                            getPermissionGroupInfo(info.group,
                                                   0).
                            loadLabel(MainActivity.getPackageManager()).toString();
                }
            }
            catch (Exception e)
            {
            }

            // The resource text needs a %s-style placeholder for the label. String.format ignores
            // extra arguments, but a placeholder with no argument throws.
            String message = String.format(R_string_toString(MainActivity, "permission_goto_application_details_settings"), permissionText);

            showAlertDialog(R_string_toString(MainActivity, "permission_goto_application_details_settings_title"),
                            message,
                            R_string_toString(MainActivity, "permission_goto_application_details_settings_yes"),
                            R_string_toString(MainActivity, "permission_goto_application_details_settings_no"),
                            null,
                            identifier);
        }
        else
        {
            // The non-critical variant uses fixed text that does not name the permission.
            showAlertDialog(R_string_toString(MainActivity, "permission_goto_application_details_settings_title"),
                            R_string_toString(MainActivity, "permission_goto_application_details_settings_or_later"),
                            R_string_toString(MainActivity, "permission_goto_application_details_settings_or_later_yes"),
                            R_string_toString(MainActivity, "permission_goto_application_details_settings_or_later_no"),
                            null,
                            identifier);
        }
    }

    /**
     * True only for an activity that exists and is neither finishing nor destroyed.
     */
    private static boolean isMainActivityUsable(final FFMainActivity mainActivity)
    {
        return //
            mainActivity != null &&
                !mainActivity.isFinishing() && //
                !mainActivity.isDestroyed();
    }

    /**
     * Posts the dialog to the UI thread. The activity is captured first and checked again inside
     * the runnable, so a dialog appears only if the activity that was current at call time is
     * still current and usable when the runnable runs. Otherwise nothing is shown and no callback
     * is sent.
     */
    public static void showAlertDialog(
        final String title,
        final String message,
        final String positiveButtonText,
        final String negativeButtonText,
        final String neutralButtonText,
        final String identifier)
    {
        final FFMainActivity mainActivity = MainActivity;
        if (!isMainActivityUsable(mainActivity))
            return;

        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // MainActivity may have been replaced or destroyed in the meantime.
                if (MainActivity == mainActivity && isMainActivityUsable(mainActivity))
                    showAlertDialogOnUiThread(mainActivity, title, message, positiveButtonText, negativeButtonText, neutralButtonText, identifier);
            }
        });
    }

    /**
     * Each button appears only when its text is non-empty, and each sends its own callback with
     * identifier as the payload; a null identifier arrives as the text "null". The dialog is not
     * cancelable, so back press and outside touches do not close it and the answer comes only
     * through a button.
     */
    private static void showAlertDialogOnUiThread(
        final FFMainActivity mainActivity,
        final String title,
        final String message,
        final String positiveButtonText,
        final String negativeButtonText,
        final String neutralButtonText,
        final String identifier)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

        if (title != null && title.length() > 0)
            builder.setTitle(title);

        if (message != null && message.length() > 0)
            builder.setMessage(message);

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        if (positiveButtonText != null && positiveButtonText.length() > 0)
        {
            builder.setPositiveButton(
                positiveButtonText,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_ALERT_DIALOG_POSITIVE_BUTTON_CLICK, "" + identifier);
                    }
                });
        }

        if (negativeButtonText != null && negativeButtonText.length() > 0)
        {
            builder.setNegativeButton(
                negativeButtonText,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_ALERT_DIALOG_NEGATIVE_BUTTON_CLICK, "" + identifier);
                    }
                });
        }

        if (neutralButtonText != null && neutralButtonText.length() > 0)
        {
            builder.setNeutralButton(
                neutralButtonText,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_ALERT_DIALOG_NEUTRAL_BUTTON_CLICK, "" + identifier);
                    }
                });
        }

        builder.setCancelable(false);
        builder.show();
    }

    // ----------------------------------------------------------------------------
    // Usage/Memory info

    private static long _MainActivityCreateTimeMS = 0;
    /**
     * The sum of completed pauses in milliseconds; getMainActivityTotalPausedTime_MS adds the
     * current pause, if any, when it is read.
     */
    private static long _MainActivityTotalPausedTimeMS = 0;
    /**
     * When the current pause began, or 0 when not paused; onMainActivityResume resets it to 0.
     */
    private static long _MainActivityPauseTimeMS = 0;
    /**
     * volatile, so a write on one thread is seen by reads on another.
     */
    static volatile boolean SetSystemUIVisibilityOnResume = false;

    public static void setSystemUIVisibilityOnResume(boolean value)
    {
        SetSystemUIVisibilityOnResume = value;
    }

    /**
     * Milliseconds since the first onMainActivityCreate, with paused time included; 0 before the
     * activity has been created.
     */
    public static long getTimeSinceMainActivityCreate_MS()
    {
        if (_MainActivityCreateTimeMS == 0)
            return 0;

        long now = System.nanoTime() / 1000000;

        return now - _MainActivityCreateTimeMS;
    }

    public static long getMainActivityTotalPausedTime_MS()
    {
        // while paused, include the time since the current pause began.

        if (_MainActivityPauseTimeMS == 0)
            return _MainActivityTotalPausedTimeMS;

        // Example: 3,000 ms from earlier pauses plus a pause that began 1,200 ms ago gives 4,200.
        long now = System.nanoTime() / 1000000;
        long timespanSincePause_MS = now - _MainActivityPauseTimeMS;
        return _MainActivityTotalPausedTimeMS + timespanSincePause_MS;
    }

    // ----------------------------------------------------------------------------
    // Unity Application Memory Info

    private static class ProcessMemoryInfo
    {
        /**
         * All values are in kilobytes as reported by Debug.MemoryInfo. The total fields come from
         * its getter methods, not from the per-heap fields.
         */
        public int dalvikPrivateDirty;
        public int dalvikPss;
        public int dalvikSharedDirty;
        public int nativePrivateDirty;
        public int nativePss;
        public int nativeSharedDirty;
        public int otherPrivateDirty;
        public int otherPss;
        public int otherSharedDirty;
        public int totalPrivateDirty;
        public int totalPss;
        public int totalSharedDirty;
        public int totalPrivateClean;
        public int totalSharedClean;
        public int totalSwappablePss;
    }

    /**
     * Queries only this process's pid, so the result array has one element, at index 0. Any
     * exception, including one from a null activity, gives "".
     */
    public static String getProcessMemoryInfo()
    {
        try
        {
            ActivityManager activityManager = (ActivityManager)MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            int pids[] = { android.os.Process.myPid() };
            Debug.MemoryInfo[] myMemInfo = activityManager.getProcessMemoryInfo(pids);

            ProcessMemoryInfo result = new ProcessMemoryInfo();
            result.dalvikPrivateDirty = myMemInfo[0].dalvikPrivateDirty;
            result.dalvikPss = myMemInfo[0].dalvikPss;
            result.dalvikSharedDirty = myMemInfo[0].dalvikSharedDirty;
            result.nativePrivateDirty = myMemInfo[0].nativePrivateDirty;
            result.nativePss = myMemInfo[0].nativePss;
            result.nativeSharedDirty = myMemInfo[0].nativeSharedDirty;
            result.otherPrivateDirty = myMemInfo[0].otherPrivateDirty;
            result.otherPss = myMemInfo[0].otherPss;
            result.otherSharedDirty = myMemInfo[0].otherSharedDirty;

            result.totalPrivateDirty = myMemInfo[0].getTotalPrivateDirty();
            result.totalPss = myMemInfo[0].getTotalPss();
            result.totalSharedDirty = myMemInfo[0].getTotalSharedDirty();
            result.totalPrivateClean = myMemInfo[0].getTotalPrivateClean();
            result.totalSharedClean = myMemInfo[0].getTotalSharedClean();
            result.totalSwappablePss = myMemInfo[0].getTotalSwappablePss();

            return gson().toJson(result);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    // ----------------------------------------------------------------------------

    private static volatile boolean _InstallReferrerRequesting = false;
    /**
     * Guards _InstallReferrerRequesting, which allows only one referrer request at a time. A call
     * made while a request is running returns without sending anything, and the running request's
     * result goes to the same callback name.
     */
    private static final Object _InstallReferrerLock = new Object();

    /**
     * Checks and sets the in-flight flag under the lock, then connects to the Install Referrer
     * service outside it. The AtomicBoolean lets only the first of the two listener callbacks act,
     * so a disconnect after setup is ignored. Each path that finishes a request clears the flag,
     * ends the connection and sends one JSON GetInstallReferrerResult.
     */
    public static void getInstallReferrer()
    {
        Context context;
        synchronized (_InstallReferrerLock)
        {
            if (MainActivity == null)
            {
                GetInstallReferrerResult exResult = new GetInstallReferrerResult();
                exResult.Exception = "MainActivity is null";
                sendInstallReferrerResult(exResult);
                return;
            }

            // already requesting.
            if (_InstallReferrerRequesting)
                return;

            // we are going to request install referrer.
            _InstallReferrerRequesting = true;

            // hold MainActivity in local parameter.
            context = MainActivity;
        }

        // Builds the client with the application context, so it does not keep a reference to the
        // activity.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context.getApplicationContext()).build();
        final AtomicBoolean installReferrerCallbackSent = new AtomicBoolean(false);
        try
        {
            // This method executes asynchronously.
            InstallReferrerStateListener installReferrerStateListener = new InstallReferrerStateListener()
            {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode)
                {
                    if (!installReferrerCallbackSent.compareAndSet(false, true))
                        return;

                    GetInstallReferrerResult result = new GetInstallReferrerResult();
                    result.ResponseCode = responseCode;

                    try
                    {
                        // Only an OK code reads the referrer details. For any other code,
                        // ResponseCode still carries the code alongside the Exception text.
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK)
                        {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            if (response != null)
                            {
                                result.InstallReferrer = response.getInstallReferrer();
                                result.ReferrerClickTimeSeconds = response.getReferrerClickTimestampSeconds();
                                result.AppInstallTimeSeconds = response.getInstallBeginTimestampSeconds();
                                result.InstantExperienceLaunched = response.getGooglePlayInstantParam();
                            }
                        }
                        else result.Exception = "InstallReferrer response code: " + responseCode;
                    }
                    catch (Exception e)
                    {
                        result.Exception = e.getMessage();
                        Log.w(LOG_TAG, "@FFAPI.getInstallReferrer()", e);
                    }
                    finally
                    {
                        // The flag is cleared before endConnection and before the result is sent,
                        // so a new request can start while this result is still being delivered.
                        synchronized (_InstallReferrerLock)
                        {
                            _InstallReferrerRequesting = false;
                        }
                    }

                    try
                    {
                        referrerClient.endConnection();
                    }
                    catch (Exception e)
                    {
                    }

                    sendInstallReferrerResult(result);
                }

                @Override
                public void onInstallReferrerServiceDisconnected()
                {
                    if (!installReferrerCallbackSent.compareAndSet(false, true))
                        return;

                    // Sends a result only if the request is still marked in flight; if the flag
                    // was already cleared, this callback ends silently.
                    boolean requesting = false;
                    synchronized (_InstallReferrerLock)
                    {
                        requesting = _InstallReferrerRequesting;
                        if (requesting)
                            _InstallReferrerRequesting = false;
                    }

                    if (!requesting)
                        return;

                    GetInstallReferrerResult result = new GetInstallReferrerResult();
                    result.Exception = "InstallReferrer service disconnected";

                    try
                    {
                        referrerClient.endConnection();
                    }
                    catch (Exception e)
                    {
                        // don't care about end connection exception.
                    }

                    sendInstallReferrerResult(result);
                }
            };

            referrerClient.startConnection(installReferrerStateListener);
        }
        catch (Exception e)
        {
            synchronized (_InstallReferrerLock)
            {
                _InstallReferrerRequesting = false;
            }

            GetInstallReferrerResult result = new GetInstallReferrerResult();
            result.Exception = e.getMessage();
            Log.w(LOG_TAG, "@FFAPI.getInstallReferrer()", e);

            try
            {
                referrerClient.endConnection();
            }
            catch (Exception ex)
            {
            }

            sendInstallReferrerResult(result);
        }
    }

    /**
     * Serializes on the calling thread and sends from the UI thread. When there is no activity,
     * the result is dropped.
     */
    private static void sendInstallReferrerResult(final GetInstallReferrerResult result)
    {
        if (MainActivity == null)
            return;

        final String data = gson().toJson(result);
        MainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_GET_INSTALL_REFERRER, data);
            }
        });
    }

    // ---------------------------------------------------------------------------
    // mobile network

    public static String getNetworkOperatorName()
    {
        // Returns "" when the telephony service is absent. MainActivity must be set.
        String nameString = "";
        TelephonyManager manager = (TelephonyManager)MainActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
            nameString = manager.getNetworkOperatorName();

        return nameString;
    }

    // ---------------------------------------------------------------------------

    public static void nativeLog(final String msg)
    {
        // Logs at info level under LOG_TAG; getCodecsForMediaFormat_MimeType also uses it for its
        // inspect output.
        Log.i(LOG_TAG, msg);
    }

    // ---------------------------------------------------------------------------
    // CPU info.

    public static String readSystemProc(String path)
    {
        // Reads /proc/<path>, so "cpuinfo" reads /proc/cpuinfo, and returns each line followed by
        // a newline. Errors are appended as "[EXCEPTION]" plus the class and message instead of
        // being thrown, so the result can hold partial content followed by the error text.
        StringBuilder total = new StringBuilder();

        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader("/proc/" + path));
            String line;
            while ((line = br.readLine()) != null)
            {
                total.append(line);
                total.append("\n");
            }
        }
        catch (IOException e)
        {
            total.append("[EXCEPTION]");
            total.append(e.getClass().getName());
            total.append(": ");
            total.append(e.getMessage());
        }
        finally
        {
            try
            {
                if (br != null)
                    br.close();
            }
            catch (IOException e)
            {
                total.append("[EXCEPTION]");
                total.append(e.getClass().getName());
                total.append(": ");
                total.append(e.getMessage());
            }
        }

        return total.toString();
    }

    public static String readProc(String path)
    {
        // Same as readSystemProc, but under this process's own directory: with pid 1234, "status"
        // reads /proc/1234/status.
        int pid = android.os.Process.myPid();
        StringBuilder total = new StringBuilder();

        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader("/proc/" + pid + "/" + path));
            String line;
            while ((line = br.readLine()) != null)
            {
                total.append(line);
                total.append("\n");
            }
        }
        catch (IOException e)
        {
            total.append("[EXCEPTION]");
            total.append(e.getClass().getName());
            total.append(": ");
            total.append(e.getMessage());
        }
        finally
        {
            try
            {
                if (br != null)
                    br.close();
            }
            catch (IOException e)
            {
                total.append("[EXCEPTION]");
                total.append(e.getClass().getName());
                total.append(": ");
                total.append(e.getMessage());
            }
        }

        return total.toString();
    }

    /**
     * Parses the first line of a one-value file as a long. A missing file, an empty file or text
     * that does not parse all give 0, so 0 also means unknown.
     */
    private static long readSystemFileAsLong(String path)
    {
        try
        {
            RandomAccessFile reader = new RandomAccessFile(path, "r");
            String line = reader.readLine();
            reader.close();
            reader = null;
            return Long.parseLong(line);
        }
        catch (Throwable t)
        {
        }

        return 0;
    }

    /**
     * The processors available to the runtime right now, which can be fewer than the cores
     * present; 0 on failure.
     */
    public static int getCpus()
    {
        try
        {
            return Runtime.getRuntime().availableProcessors();
        }
        catch (Throwable t)
        {
        }

        return 0;
    }

    /**
     * Returns the os.arch system property, for example aarch64; it is null if the property is
     * unset.
     */
    public static String getCpuArchitecture()
    {
        try
        {
            return System.getProperty("os.arch");
        }
        catch (Exception e)
        {
        }

        return "";
    }

    /**
     * cpu is a zero-based index into the /sys/devices/system/cpu/cpuN directories; an absent core
     * or an unreadable file gives 0.
     */
    public static long getCpuMinFrequency(int cpu)
    {
        // in KHz
        return readSystemFileAsLong("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/cpuinfo_min_freq");
    }

    public static long getCpuMaxFrequency(int cpu)
    {
        // in KHz
        return readSystemFileAsLong("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/cpuinfo_max_freq");
    }

    /**
     * scaling_cur_freq holds the frequency currently in use, so the value changes from call to
     * call.
     */
    public static long getCpuCurrentFrequency(int cpu)
    {
        // in KHz
        return readSystemFileAsLong("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/scaling_cur_freq");
    }

    // ---------------------------------------------------------------------------

    public static boolean setRefreshRate(float refreshRate)
    {
        // Delegates to the activity, and returns false without one.
        if (MainActivity == null)
            return false;

        return //
            MainActivity.setRefreshRate(refreshRate);
    }

    public static float getCurrentRefreshRate()
    {
        if (MainActivity == null)
            return 0.0f;

        return MainActivity.getCurrentRefreshRate();
    }

    public static int[] getSupportedRefreshRates()
    {
        // Returns null, not an empty array, when there is no activity.
        if (MainActivity == null)
            return null;

        return MainActivity.getSupportedRefreshRates();
    }

    public static int getSupportedModeCount()
    {
        return MainActivity == null ? (0) : MainActivity.getSupportedModeCount();
    }

    public static int getCurrentDisplayModeId()
    {
        return MainActivity == null ? (0) : (MainActivity.getCurrentDisplayModeId());
    }

    /**
     * Kept so onMainActivityDestroy unregisters the same listener that onMainActivityCreate
     * registered.
     */
    private static DisplayManager.DisplayListener _DisplayListener = null;

    // ---------------------------------------------------------------------------

    public static void setDebugDisplayCutout(boolean flag)
    {
        DisplayCutoutAPI.SetDebug(flag);
    }

    public static boolean hasDisplayCutout()
    {
        return DisplayCutoutAPI.HasDisplayCutout();
    }

    public static String getDisplayCutout()
    {
        // Serializes whatever DisplayCutoutAPI.GetDisplayCutout returns, so its JSON shape follows
        // that object's fields.
        return gson().toJson(DisplayCutoutAPI.GetDisplayCutout());
    }

    public static void setUseScreenCaptureCallback(boolean flag)
    {
        // Delegates to the activity; without one it does nothing.
        if (MainActivity == null)
            return;

        MainActivity.setUseScreenCaptureCallback(flag);
    }

    /**
     * Measures the partition holding Environment.getRootDirectory, the system partition, not the
     * app's data. Returns 0 on failure.
     */
    public static long getSystemInnerTotalStorage()
    {
        // returns size in bytes

        long value = 0;

        try
        {
            StatFs stat = new StatFs(android.os.Environment.getRootDirectory().getPath());
            long blockCount = stat.getBlockCountLong();
            long bytesPerBlock = stat.getBlockSizeLong();
            value = blockCount * bytesPerBlock;
        }
        catch (Exception e)
        {
        }

        return value;
    }

    /**
     * Available blocks times block size on the same system partition; 0 on failure.
     */
    public static long getSystemInnerAvailStorage()
    {
        // returns size in bytes

        long value = 0;

        try
        {
            StatFs stat = new StatFs(android.os.Environment.getRootDirectory().getPath());
            long blockCount = stat.getAvailableBlocksLong();
            long bytesPerBlock = stat.getBlockSizeLong();
            value = blockCount * bytesPerBlock;
        }
        catch (Exception e)
        {
        }

        return value;
    }

    // ---------------------------------------------------------------------------

    public static long getPageSize()
    {
        try
        {
            // The page size in bytes from sysconf, commonly 4096 or 16384; 0 on failure.
            return Os.sysconf(OsConstants._SC_PAGE_SIZE);
        }
        catch (Throwable t)
        {
        }

        return 0;
    }

    /**
     * The absolute path of the app's private files directory, or "" without an activity. Both
     * Exception and Error are swallowed, so failures also give "".
     */
    public static String getInternalStorageAbsolutePath()
    {
        String value = "";
        try
        {
            if (MainActivity != null)
            {
                value = //
                    MainActivity.
                        getApplicationContext().
                        getFilesDir().
                        getAbsolutePath();
            }
        }
        catch (Exception e)
        {
        }
        catch (Error e)
        {
        }

        return value;
    }

    /**
     * A JSON StorageDeviceSpace with Free and Total in bytes for the volume holding the private
     * files directory. Returns "" on any failure, including a null activity.
     */
    public static String getInternalStorageDeviceSpace()
    {
        String result = "";

        try
        {
            File f = new File(//
                MainActivity.
                    getApplicationContext().
                    getFilesDir().
                    getAbsolutePath());

            StorageDeviceSpace space = new StorageDeviceSpace();
            space.Free = f.getFreeSpace();
            space.Total = f.getTotalSpace();

            result = gson().toJson(space);
        }
        catch (Exception e)
        {
        }
        catch (Error e)
        {
        }

        return result;
    }

    /**
     * getRealMetrics includes the areas taken by system bars, unlike getMetrics. Gson serializes
     * the public fields of DisplayMetrics, such as widthPixels, heightPixels and densityDpi.
     */
    public static String getDefaultDisplayRealMetrics()
    {
        if (MainActivity == null)
            return "";

        DisplayMetrics metrics = new DisplayMetrics();
        MainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return gson().toJson(metrics);
    }

    /**
     * Same as getInternalStorageDeviceSpace for the volume of the app's external files directory.
     * getExternalFilesDir returns null when shared storage is unavailable, and the resulting
     * exception gives "".
     */
    public static String getExternalStorageDeviceSpace()
    {
        String result = "";

        try
        {
            File f = new File(//
                MainActivity.
                    getExternalFilesDir(null).
                    toString());

            StorageDeviceSpace space = new StorageDeviceSpace();
            space.Free = f.getFreeSpace();
            space.Total = f.getTotalSpace();

            result = gson().toJson(space);
        }
        catch (Exception e)
        {
        }
        catch (Error e)
        {
        }
        return result;
    }

    public static String getSystemProperty(final String propName)
    {
        // Calls the static get(String) of android.os.SystemProperties through the reflection
        // wrapper; returns "" when reflection fails.
        return getString("android.os.SystemProperties", "get", new String[] { propName });
    }

    public static String getBuildVariantPackageName()
    {
        return FreeFireBuildVariant.GetPackageName();
    }

    public static int getBuild_VERSION_SDK_INT()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Walks every codec in MediaCodecList.ALL_CODECS whose encoder flag matches isEncoder. It adds
     * the codec's name once for each supported type that equals mimeType, comparing exactly and
     * case-sensitively. With an empty mimeType every type matches, so a codec with three types
     * appears three times.
     */
    public static String[] getCodecsForMediaFormat_MimeType(String mimeType, boolean isEncoder, boolean inspect)
    {
        // the mimeType can be an empty string, to indicate all MIME types are allowed

        ArrayList<String> result = new ArrayList<String>();
        if (mimeType == null)
            mimeType = "";

        MediaCodecInfo[] infos = new android.media.MediaCodecList(android.media.MediaCodecList.ALL_CODECS).getCodecInfos();
        if (inspect)
            nativeLog(String.format("@FFAPI.supportMediaFormat_MimeType: infos: %s", infos != null ? infos.length : "null"));

        for (MediaCodecInfo info : infos)
            if (isEncoder == info.isEncoder())
            {
                String[] infoTypes = info.getSupportedTypes();
                if (inspect)
                    nativeLog(String.format("@FFAPI.supportMediaFormat_MimeType: info: %s supports %s types", info.getName(), info.getSupportedTypes().length));

                for (String infoType : infoTypes)
                {
                    if (inspect)
                        nativeLog(String.format("@FFAPI.supportMediaFormat_MimeType: type: %s", infoType));

                    if (mimeType.equals("") || infoType.equals(mimeType))
                        result.add(info.getName());
                }
            }

        return result.toArray(new String[result.size()]);
    }

    // Reflection wrappers.
    public static String getString(String className, String methodName, String[] parameters)
    {
        // Loads the class through the app's class loader and looks up a public method taking one
        // String. parameters must therefore hold exactly one element, or invoke throws and "" is
        // returned. The class object is passed as the receiver, which invoke ignores for a static
        // method; an instance method fails here.
        try
        {
            Class classInstance = MainActivity.
                getApplicationContext().
                getClassLoader().
                loadClass(className);

            Method method = classInstance.getMethod(methodName, String.class);

            String[] parametersArray = null;
            if (parameters != null)
            {
                parametersArray = new String[parameters.length];
                for (int i = 0; i < parameters.length; ++i)
                    parametersArray[i] = parameters[i];
            }

            return (String)method.invoke(classInstance, (Object[])parametersArray);
        }
        catch (Exception e)
        {
        }

        return "";
    }

    public static String getCacheDir()
    {
        // The absolute path of the app's internal cache directory, or "" without an activity.
        if (MainActivity == null)
            return "";

        return MainActivity.getCacheDir().getAbsolutePath();
    }

    public static void copyStringToClipboard(String label, String text)
    {
        // Replaces the primary clip with plain text under label. Failures, including a null
        // activity, are silently ignored.
        try
        {
            ClipboardManager clipboard = (ClipboardManager)(MainActivity.getSystemService(Context.CLIPBOARD_SERVICE));
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
        }
        catch (Exception ex)
        {
        }
    }

    public static String copyStringFromClipboard()
    {
        // Returns the text of the first clip item whose text is non-empty, so an item with no text
        // before it is skipped; returns "" when no item qualifies. Android 10 and later deny
        // clipboard reads to apps without input focus, which shows up here as an empty result.
        try
        {
            ClipboardManager clipboard = (ClipboardManager)(MainActivity.getSystemService(Context.CLIPBOARD_SERVICE));
            if (!clipboard.hasPrimaryClip())
                return "";

            ClipData cd = clipboard.getPrimaryClip();
            if (cd != null && cd.getItemCount() > 0)
                for (int i = 0; i < cd.getItemCount(); ++i)
                {
                    ClipData.Item item = cd.getItemAt(i);
                    if (item == null)
                        continue;

                    CharSequence input = item.getText();
                    if (input != null && input.length() > 0)
                        return input.toString();
                }
        }
        catch (Exception ex)
        {
        }

        return "";
    }

    /**
     * Returns four longs in a fixed order: available bytes, the low-memory flag as 1 or 0,
     * threshold bytes and total bytes. Returns null on failure. Callers read by position, so the
     * order must not change.
     */
    public static long[] getMemoryInfo_1()
    {
        try
        {
            ActivityManager activityManager = (ActivityManager)MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);

            return new long[] { memInfo.availMem, memInfo.lowMemory ? 1 : 0, memInfo.threshold, memInfo.totalMem };
        }
        catch (Exception e)
        {
        }

        return null;
    }

    /**
     * Gson serializes the public fields of ActivityManager.MemoryInfo, which are byte counts apart
     * from the lowMemory flag; "" on failure.
     */
    public static String getMemoryInfo()
    {
        try
        {
            ActivityManager activityManager = (ActivityManager)MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);

            return gson().toJson(memInfo);
        }
        catch (Exception e)
        {
        }

        return "";
    }

    /**
     * The bytes are divided as integers before the cast, so the fraction is dropped: a threshold
     * of 226,492,416 bytes gives 221184.0. Returns -1 on failure.
     */
    public static float getLowMemoryThreshold()
    {
        // unit: KB

        try
        {
            ActivityManager activityManager = (ActivityManager)MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);

            return (float)(memInfo.threshold / 1024);
        }
        catch (Exception ex)
        {
        }

        return -1f;
    }

    /**
     * Example: 3,000,000,000 available bytes give 2929687.0, because integer division drops the
     * remainder.
     */
    public static float getAvailMemory()
    {
        // unit: KB

        try
        {
            ActivityManager activityManager = (ActivityManager)MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);

            return (float)(memInfo.availMem / 1024);
        }
        catch (Exception ex)
        {
        }

        return -1f;
    }

    /**
     * The total private dirty memory of this process, which Debug.MemoryInfo reports in kilobytes,
     * divided by 1024 into megabytes: 204,800 kB gives 200.0. Returns -1 on failure.
     */
    public static float getAppMemory()
    {
        Debug.MemoryInfo[] info;
        try
        {
            ActivityManager activityManager = (ActivityManager)MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            int [] id = { android.os.Process.myPid() };
            info = activityManager.getProcessMemoryInfo(id);

            int appUsed = info[0].getTotalPrivateDirty();
            return (float)appUsed / 1024.0f;
        }
        catch (Exception ex)
        {
        }

        return -1.0f;
    }
}
