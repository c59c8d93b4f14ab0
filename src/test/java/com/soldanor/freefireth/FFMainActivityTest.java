/*
 * Drives FFMainActivity and FFAPI's static methods the way Unity's C# and the system do, one job
 * per test, and reads the outcome mainly from UnityPlayer.messages through sent. Every test starts
 * from launch, which builds and resumes a game activity and names the Unity object "Game" that
 * sent filters on; tests that need a different launch intent call launch again. Work that reports
 * from another thread is awaited by polling in awaitSent. Dialogs, activity results, broadcasts
 * and permission answers are played through shadows and Device, and PendingReviewRequest holds the
 * Play request open so a test decides when it completes.
 */
package com.soldanor.freefireth;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;

import androidx.lifecycle.Lifecycle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.firebase.messaging.RemoteMessage;
import com.ixtefen.unity.webview.WebViewManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import start.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game activity's and FFAPI's jobs (F1-F19) as the game's C# and the system drive them, read from what reaches Unity. */
@RunWith(RobolectricTestRunner.class)
public class FFMainActivityTest {
    /**
     * Kept so tests can move the activity through pause, stop, destroy, new intents and
     * configuration changes.
     */
    private ActivityController<FFMainActivity> controller;
    private FFMainActivity game;

    @Before
    public void launch() {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    private void launch(Intent intent) {
        // setup takes the activity through create, start and resume with the given intent.
        controller = Robolectric.buildActivity(FFMainActivity.class, intent).setup();
        game = controller.get();
        // sent keeps only messages for "Game", so this name has to match it.
        FFAPI.setUnitySendMessageGameObjectName("Game");
        // Discards whatever the launch itself sent, so a test's first sent sees only its own
        // messages.
        sent();
    }

    /** What Unity's Game object received (other areas' objects aside), one "method message" line each, once the main looper is idle. */
    private static String sent() {
        // Idling first lets posted sends reach the list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder lines = new StringBuilder();
        // Locked because messages may be added from other threads, which awaitSent waits for.
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                if (message[0].equals("Game")) lines.append(message[1]).append(' ').append(message[2]).append('\n');
            }
            // Every message is cleared, not only Game's, so other objects' messages cannot show up
            // in a later call.
            UnityPlayer.messages.clear();
        }
        return lines.toString();
    }

    /** What Unity received, waiting up to 5 s for work off the main thread. */
    private static String awaitSent() throws InterruptedException {
        String sent = sent();
        // 250 tries of 20 ms give the 5 second limit; it returns as soon as anything arrived, so
        // only messages sent by that moment are seen.
        for (int i = 0; i < 250 && sent.isEmpty(); i++) {
            Thread.sleep(20);
            sent = sent();
        }
        return sent;
    }

    @Test
    public void f1f2_startsThePartsAndTalksToUnityUntilDestroyed() throws Exception {
        // Creating the activity makes it both FFAPI.MainActivity and UnityPlayer.currentActivity.
        assertSame(game, FFAPI.MainActivity);
        assertSame(game, UnityPlayer.currentActivity);
        assertEquals(Lifecycle.State.RESUMED, game.getLifecycle().getCurrentState());
        // Calls with an empty object or method name are dropped; only the third call is delivered,
        // as "OnX 1".
        FFMainActivity.FFSendToUnity("", "OnX", "1");
        FFMainActivity.FFSendToUnity("Game", "", "1");
        FFMainActivity.FFSendToUnity("Game", "OnX", "1");
        WebViewManager.setUnitySendMessageGameObjectName("Game");
        WebViewManager.send("OnWeb", "w"); // the web view's messages go the same way
        assertEquals("OnX 1\nOnWeb w\n", sent());

        // Paused time must grow by at least the 30 ms slept between pause and resume.
        long paused = FFAPI.getMainActivityTotalPausedTime_MS();
        controller.pause();
        Thread.sleep(30);
        controller.resume();
        assertTrue(FFAPI.getMainActivityTotalPausedTime_MS() - paused >= 30);
        assertTrue(FFAPI.getTimeSinceMainActivityCreate_MS() > 0);

        // After destroy, MainActivity is cleared and sends through both routes are dropped.
        controller.pause().stop().destroy();
        assertNull(FFAPI.MainActivity);
        FFMainActivity.FFSendToUnity("Game", "OnX", "2");
        WebViewManager.send("OnWeb", "w");
        assertEquals("", sent());
        launch(); // a later game activity talks to Unity again
        FFMainActivity.FFSendToUnity("Game", "OnX", "3");
        assertEquals("OnX 3\n", sent());
    }

    @Test
    public void f3_launchContextFromLinksNotificationsAndCalendarEvents() throws Exception {
        // Besides the URL, the extras become Params and FreeFireNotifyType is also read out as
        // NotifyType.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("freefireth://event?id=7")).putExtra("from", "mail")
                .putExtra("count", 3).putExtra("FreeFireNotifyType", 2));
        JSONObject opened = new JSONObject(FFAPI.getOpenedWith());
        assertEquals("freefireth://event?id=7", opened.getString("Url"));
        assertEquals(2, opened.getInt("NotifyType"));
        // Every extra is kept as a string, numbers too: count 3 becomes "3", and the notify type 2
        // appears as "2" in Params and as the int 2 in NotifyType.
        assertEquals("{\"FreeFireNotifyType\":\"2\",\"count\":\"3\",\"from\":\"mail\"}", opened.getJSONObject("Params").toString());

        // A calendar custom event takes its Url from customAppUri, has NotifyType -1, and sets the
        // activity result to RESULT_OK.
        controller.newIntent(new Intent("android.provider.calendar.action.HANDLE_CUSTOM_EVENT").putExtra("customAppUri", "freefireth://cal"));
        assertEquals("{\"Params\":{\"customAppUri\":\"freefireth://cal\"},\"NotifyType\":-1,\"Url\":\"freefireth://cal\"}", FFAPI.getOpenedWith());
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        // Without customAppUri the activity answers RESULT_CANCELED instead.
        controller.newIntent(new Intent("android.provider.calendar.action.HANDLE_CUSTOM_EVENT"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
        FFAPI.clearOpenedWith();
        // Clearing leaves empty Params, NotifyType -1 and an empty Url, not an empty JSON object.
        assertEquals("{\"Params\":{},\"NotifyType\":-1,\"Url\":\"\"}", FFAPI.getOpenedWith());

        // Only a push message's intent is forwarded to Firebase.
        JobScheduler jobs = (JobScheduler) game.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("freefireth://x")));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        // The google.message_id extra marks the intent as a push message; forwarding it shows up
        // here as one scheduled job.
        controller.newIntent(new Intent().putExtra("google.message_id", "m1"));
        assertEquals(1, jobs.getAllPendingJobs().size());
    }

    @Test
    public void f4_deviceAndAppFacts() throws Exception {
        String app = game.getPackageName();
        // Meta-data are read from the manifest of the package named, as a string or as an int.
        assertEquals("on", FFAPI.getAndroidManifestMetaData_String(app, "HwAcc"));
        assertEquals(51800001, FFAPI.getAndroidManifestMetaData_Int(app, "VKIDClientID"));
        // An unknown package gives an empty string instead of throwing.
        assertEquals("", FFAPI.getAndroidManifestMetaData_String("no.such.app", "HwAcc"));
        // The Signature is built from hex text "0a0b", which gives bytes 10 and 11; getSignature
        // must return those bytes unchanged.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(app).signatures = new Signature[] { new Signature("0a0b") };
        assertArrayEquals(new byte[] { 10, 11 }, FFAPI.getSignature());
        assertFalse(FFAPI.isDebuggable());
        JSONObject space = new JSONObject(FFAPI.getInternalStorageDeviceSpace());
        // Free must be positive and must not exceed Total.
        assertTrue(space.getLong("Total") >= space.getLong("Free") && space.getLong("Free") > 0);
        assertEquals(game.getResources().getDisplayMetrics().widthPixels, new JSONObject(FFAPI.getDefaultDisplayRealMetrics()).getInt("widthPixels"));
        // With no display cutout, every inset is 0 and BoundingRects is empty.
        assertEquals("{\"SafeInsetLeft\":0,\"SafeInsetTop\":0,\"SafeInsetRight\":0,\"SafeInsetBottom\":0,\"BoundingRects\":[]}", FFAPI.getDisplayCutout());
        // getCpus is compared with the cpuN entries of sysfs on the machine running the test, not
        // with a fixed number.
        assertEquals(FFAPI.getCpus(), new File("/sys/devices/system/cpu").list((dir, name) -> name.matches("cpu\\d+")).length);
        assertTrue(FFAPI.readSystemProc("meminfo").startsWith("MemTotal:"));
        // A failed read does not throw: the result starts with "[EXCEPTION]" and the exception's
        // class name.
        assertTrue(FFAPI.readSystemProc("no-such-file").startsWith("[EXCEPTION]java.io.FileNotFoundException"));
    }

    @Test
    public void f5_displayModesAndRefreshRates() {
        // Three 320x470 modes at 60, 120 and 90 Hz, plus one 640x940 mode at 30 Hz; mode 0 is
        // current.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                ShadowDisplayManager.ModeBuilder.modeBuilder(0).setWidth(320).setHeight(470).setRefreshRate(60).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(1).setWidth(320).setHeight(470).setRefreshRate(120).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(2).setWidth(320).setHeight(470).setRefreshRate(90).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(3).setWidth(640).setHeight(940).setRefreshRate(30).build());
        assertEquals(60f, FFAPI.getCurrentRefreshRate(), 0f);
        assertEquals(4, FFAPI.getSupportedModeCount());
        assertEquals(0, FFAPI.getCurrentDisplayModeId());
        // Only rates of modes with the current 320x470 size count, sorted ascending, so 30 Hz from
        // the larger mode is left out while all four modes are counted above.
        assertArrayEquals(new int[] { 60, 90, 120 }, FFAPI.getSupportedRefreshRates());
        // 90 Hz is among those rates, so the request is accepted.
        assertTrue(FFAPI.setRefreshRate(90));
    }

    @Test
    public void f6_batteryAndWifiReachUnityWhileWatched() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100);
        FFAPI.toggleBatteryReport(true);
        FFAPI.watchBattery();
        game.sendBroadcast(battery);
        // Level 45 of scale 100 is sent as 0.45, after the charging change.
        assertEquals("OnBatteryChargingChanged true\nOnBatteryLevelChanged 0.45\n", sent());
        FFAPI.toggleBatteryReport(false);
        game.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING).putExtra(BatteryManager.EXTRA_LEVEL, 0));
        // With reporting off, the broadcast sends nothing to Unity.
        assertEquals("", sent());
        assertFalse(FFAPI.isBatteryCharging());
        // The getters then report not charging and -1, not the level 0 the second broadcast
        // carried.
        assertEquals(-1f, FFAPI.getBatteryLevel(), 0f);

        FFAPI.watchWifi();
        ShadowWifiManager.setSignalLevelInPercent(0.5f); // the device's level for any signal
        game.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // The reported level is the percent set on the shadow, 0.5, not anything derived from the
        // -80 in this intent.
        game.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -80));
        assertEquals("OnWifiEnabledChanged true\nOnWifiSignalLevelChanged 0.5\n", sent());
        FFAPI.unwatchWifi();
        FFAPI.unwatchBattery();
        game.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // Reporting is turned back on after unwatching, to show that the removed receiver, not the
        // report switch, is what keeps Unity silent.
        FFAPI.toggleBatteryReport(true);
        game.sendBroadcast(battery);
        assertEquals("", sent());
    }

    @Test
    public void f7_eachNewScreenshotReachesUnityOnce() {
        ContentResolver resolver = game.getContentResolver();
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_1.png");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri shot = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        for (ContentObserver observer : shadowOf(resolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            // Each observer gets both an update and an insert for the same image, yet only one
            // onTakenScreenshot must be sent.
            observer.dispatchChange(false, shot, ContentResolver.NOTIFY_UPDATE);
            observer.dispatchChange(false, shot, ContentResolver.NOTIFY_INSERT);
        }
        assertEquals("onTakenScreenshot " + shot + "\n", sent());

        FFAPI.setUseScreenCaptureCallback(true);
        // Switching to the screen capture callback unregisters the media observer.
        assertTrue(shadowOf(resolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
        Object handler = ReflectionHelpers.getField(game, "mScreenCaptureCallbackHandler");
        // The private handler and observer are reached by field name to fire a capture; that path
        // has no Uri, so the message text is empty.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(handler, "mObserver"), "onScreenCaptured");
        assertEquals("onTakenScreenshot \n", sent());
    }

    @Test
    public void f8_configurationAndDisplayChanges() {
        // "+land" swaps width and height, so 320 by 470 dp becomes 470 by 320 at density 160.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The display change is sent first, with empty text, and then the configuration as JSON.
        assertEquals("onMainActivityDisplayChanged \nonMainActivityConfigurationChanged "
                + "{\"screenWidthDp\":470,\"screenHeightDp\":320,\"smallestScreenWidthDp\":320,\"densityDpi\":160}\n", sent());
        assertSame(game, controller.get()); // handled, not recreated
    }

    @Test
    public void f9_permissionsAndTheirDialogs() {
        // PackageManager's values: -1 for denied, 0 for granted.
        assertEquals(-1, FFAPI.checkPermission(Manifest.permission.CAMERA));
        // Denying both permissions reports -1 for each under request code 5.
        FFAPI.requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, 5);
        Device.answerPermissions(game, false);
        assertEquals("onRequestPermissionsResult {\"RequestCode\":5,\"Results\":{\"android.permission.CAMERA\":-1,\"android.permission.RECORD_AUDIO\":-1}}\n", sent());
        // After a denial, the rationale should now be shown.
        assertTrue(FFAPI.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));
        FFAPI.requestPermissions(new String[] { Manifest.permission.CAMERA }, 6);
        Device.answerPermissions(game, true);
        assertEquals("onRequestPermissionsResult {\"RequestCode\":6,\"Results\":{\"android.permission.CAMERA\":0}}\n", sent());
        assertEquals(0, FFAPI.checkPermission(Manifest.permission.CAMERA));

        // For SEND_SMS the negative-click message is sent without any button being pressed.
        FFAPI.showRequestPermissionRationaleAlertDialog("android.permission.SEND_SMS", true, "sms", true);
        assertEquals("onAlertDialogNegativeButtonClick sms\n", sent());
        FFAPI.showRequestPermissionRationaleAlertDialog(Manifest.permission.CAMERA, true, "cam", true);
        // The camera dialog shows its rationale text and the Allow and Quit buttons; pressing the
        // negative button sends the tag "cam".
        assertEquals("Camera access lets you take a profile picture. Allow Quit", click(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("onAlertDialogNegativeButtonClick cam\n", sent());
        FFAPI.showGotoApplicationDetailsSettingsAlertDialog(Manifest.permission.CAMERA, "set", true);
        // The pattern accepts any permission label, so only the message around it is pinned.
        assertTrue(click(AlertDialog.BUTTON_POSITIVE).matches("The game needs the .+ permission\\. Turn it on in the app settings\\. Open settings Quit"));
        assertEquals("onAlertDialogPositiveButtonClick set\n", sent());
        FFAPI.showAlertDialog("T", "M", null, null, "Later", "n");
        // The neutral button is pressed, and its tag "n" comes back.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("onAlertDialogNeutralButtonClick n\n", sent());
    }

    /** Presses a button of the dialog on screen; its message and button texts. */
    private static String click(int button) {
        // Idles first so a dialog posted to the looper is on screen before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message and the positive and negative texts are read before the click.
        String shown = shadowOf(dialog).getMessage() + " " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " "
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText();
        dialog.getButton(button).performClick();
        return shown;
    }

    @Test
    public void f10_inAppReviewReportsThePlayStoreMissing() throws Exception {
        FFAPI.doInAppReview();
        // Without the Play Store the request fails with the exception type in the answer, which
        // arrives asynchronously, so awaitSent polls for it.
        assertTrue(awaitSent().startsWith("onInAppReviewCallback {\"RequestFailure\":true,\"LaunchFailure\":false,"
                + "\"ExceptionType\":\"com.google.android.play.core.review.ReviewException\""));
    }

    @Test
    @Config(instrumentedPackages = "com.google.android.play.core.review", shadows = PendingReviewRequest.class)
    public void f10_aReviewAskedForBeforeTheActivityIsDestroyedOpensOnThatActivity() {
        // The request is created but not completed, so the answer arrives only after the activity
        // is destroyed below.
        PendingReviewRequest.request = new TaskCompletionSource<>();
        FFAPI.doInAppReview();
        controller.pause().stop().destroy();
        PendingReviewRequest.request.setResult(new FakeReviewManager(game).requestReviewFlow().getResult());
        shadowOf(Looper.getMainLooper()).idle();
        // The flow still launches from the activity that asked, seen as the wrapper activity
        // started from it.
        assertEquals(PlayCoreDialogWrapperActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    /** The Play Store answers a review request only when the test completes it; the flow then launches as the review library does. */
    @Implements(ReviewManagerFactory.class)
    public static class PendingReviewRequest {
        /**
         * Set by the test before FFAPI asks; requestReviewFlow hands out this source's task.
         */
        static TaskCompletionSource<ReviewInfo> request;

        @Implementation
        protected static ReviewManager create(Context context) {
            // The library's own manager, so launching goes through the real code path.
            ReviewManager play = Shadow.directlyOn(ReviewManagerFactory.class, "create", ReflectionHelpers.ClassParameter.from(Context.class, context));
            return new ReviewManager() {
                @Override public Task<ReviewInfo> requestReviewFlow() { return request.getTask(); }
                @Override public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) { return play.launchReviewFlow(activity, info); }
            };
        }
    }

    @Test
    public void f11_advertisingIdFromTheInstalledProvider() throws Exception {
        FFAPI.getAdvertisingId();
        // Without a provider the answer is sent at once and names the failed check in Exception.
        assertEquals("onGetAdvertisingId {\"IsLimitAdTrackingEnabled\":false,\"Exception\":\"!FFAPI.isAdvertisingIdProviderAvailable()\"}\n", sent());
        Device.installAdvertisingIdProvider(game);
        Device.advertisingId = "ad-42";
        Device.limitAdTracking = true;
        FFAPI.getAdvertisingId();
        assertEquals("onGetAdvertisingId {\"AdvertisingId\":\"ad-42\",\"ProviderPackageName\":\"com.example.adidprovider\",\"IsLimitAdTrackingEnabled\":true}\n",
                awaitSent());
        // Called on the main thread, the Google getter returns the library's error message inside
        // the JSON instead of throwing.
        assertEquals("{\"IsLimitAdTrackingEnabled\":false,\"Exception\":\"Calling this from your main thread can lead to deadlock\"}",
                FFAPI.getGoogleAdvertisingId());
        assertFalse(FFAPI.IsGooglePlayServicesAvailable());
    }

    @Test
    public void f12_installReferrerAnswersEachRequest() throws Exception {
        Device.installPlayStore(game);
        Device.referrer = "utm_source=mail";
        Device.referrerClickSeconds = 1700000000;
        // Asking twice checks that every request gets its own answer.
        for (int i = 0; i < 2; i++) {
            FFAPI.getInstallReferrer();
            assertTrue(awaitSent().startsWith("onGetInstallReferrer {\"ResponseCode\":0,\"InstallReferrer\":\"utm_source\\u003dmail\","
                    + "\"ReferrerClickTimeSeconds\":1700000000,"));
        }
    }

    @Test
    public void f13_otherAppsAndRelaunch() {
        String app = game.getPackageName();
        // 1 for an installed package, -1 for an unknown one, and 0 for null.
        assertEquals(1, FFAPI.isPackageInstalled(app));
        assertEquals(-1, FFAPI.isPackageInstalled("no.such.app"));
        assertEquals(0, FFAPI.isPackageInstalled(null));
        assertTrue(FFAPI.checkPackageName(app));
        // The answer is package/class of the activity that handles the URL, or empty when none
        // does.
        assertEquals(app + "/" + FFMainActivity.class.getName(), FFAPI.canOpenUrl("freefireth://x"));
        assertEquals("", FFAPI.canOpenUrl("nothing://x"));
        assertEquals(1, FFAPI.isComponentAvailableInPackage(app, FFMainActivity.class.getName(), FFAPI.ComponentType.Activity));
        // The class exists as an activity, so asking for it as a service gives -2; an unknown
        // package gives -1, and type 9 gives 0.
        assertEquals(-2, FFAPI.isComponentAvailableInPackage(app, FFMainActivity.class.getName(), FFAPI.ComponentType.Service));
        assertEquals(-1, FFAPI.isComponentAvailableInPackage("no.such.app", "A", FFAPI.ComponentType.Activity));
        assertEquals(0, FFAPI.isComponentAvailableInPackage(app, "A", 9));

        FFAPI.sendBroadcast(app, "game.PING", "{\"a\":\"b\",\"n\":3,\"on\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent ping = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // JSON values become string extras: the number 3 becomes "3.0" and true becomes "true".
        assertEquals("b 3.0 true", ping.getStringExtra("a") + " " + ping.getStringExtra("n") + " " + ping.getStringExtra("on"));
        assertTrue(FFAPI.openUrlWithPackage("https://example.com", "com.browser"));
        assertEquals("com.browser", shadowOf(game).getNextStartedActivity().getPackage());
        FFAPI.gotoApplicationDetailsSettings();
        assertEquals("package:" + app, shadowOf(game).getNextStartedActivity().getDataString());

        // relaunch finishes the game and schedules an alarm whose PendingIntent starts
        // FFMainActivity again.
        assertTrue(FFAPI.relaunch(100));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        Intent relaunched = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(FFMainActivity.class.getName(), relaunched.getComponent().getClassName());
    }

    @Test
    public void f14_sharingThroughTheChooserOrAnApp() throws Exception {
        // A chooser and a share target are installed so that both paths resolve.
        installActivity("android", "Chooser", Intent.ACTION_CHOOSER, null);
        installActivity("com.chat", "Share", Intent.ACTION_SEND, "text/plain");
        assertTrue(FFAPI.sendIntent("Share", "text/plain", Intent.EXTRA_TEXT, false, "hi", null, null, null));
        ShadowActivity.IntentForResult chooser = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Started for a result from the activity itself, so NEW_TASK is not set.
        assertEquals(0, chooser.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // OnSentIntent is sent only once the chooser's result arrives.
        assertEquals("", sent());
        shadowOf(game).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("OnSentIntent \n", sent());

        // With a package the intent is started directly, and the JSON adds extras: 1 becomes
        // "1.0".
        assertTrue(FFAPI.sendIntent("Share", "text/plain", Intent.EXTRA_TEXT, false, "hi", "com.chat", null, "{\"k\":\"v\",\"n\":1}"));
        Intent direct = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("com.chat hi v 1.0", direct.getPackage() + " " + direct.getStringExtra(Intent.EXTRA_TEXT) + " "
                + direct.getStringExtra("k") + " " + direct.getStringExtra("n"));
        // A package that is not installed gives false.
        assertFalse(FFAPI.sendIntent("Share", "text/plain", Intent.EXTRA_TEXT, false, "hi", "no.such.app", null, null));
    }

    private void installActivity(String packageName, String name, String action, String type) throws Exception {
        ComponentName component = new ComponentName(packageName, name);
        IntentFilter filter = new IntentFilter(action);
        // The DEFAULT category lets implicit intents resolve to this activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) filter.addDataType(type);
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void f15_anImagePickedFromTheAlbumIsWrittenForTheGame() throws Exception {
        FFAPI.selectImageFromAlbum();
        assertEquals("OnSelectedImageFromAlbum \n", sent()); // no gallery
        installActivity("com.gallery", "Pick", Intent.ACTION_PICK, "image/*");
        File png = new File(game.getCacheDir(), "in.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = Uri.parse("content://com.gallery/1");
        // The resolver serves the file's bytes for the picked Uri.
        shadowOf(game.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try { return new FileInputStream(png); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        });
        FFAPI.selectImageFromAlbum();
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(FFAPI.REQUEST_CODE_SELECT_IMAGE_FROM_ALBUM, pick.requestCode);
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        File written = new File(game.getExternalFilesDir(null), "selected_temp.png");
        // The picked image is written as selected_temp.png in the external files directory, and
        // its path is sent once that is done.
        assertEquals("OnSelectedImageFromAlbum " + written.getAbsolutePath() + "\n", awaitSent());
        assertTrue(written.length() > 0);
        File text = new File(game.getCacheDir(), "notes.txt");
        java.nio.file.Files.writeString(text.toPath(), "not an image");
        Uri pickedText = Uri.parse("content://com.gallery/2");
        shadowOf(game.getContentResolver()).registerInputStreamSupplier(pickedText, () -> {
            try { return new FileInputStream(text); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        });
        FFAPI.selectImageFromAlbum();
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(pickedText));
        // Text bytes cannot be decoded as an image, so the message is empty.
        assertEquals("OnSelectedImageFromAlbum \n", awaitSent());
        FFAPI.selectImageFromAlbum();
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers at once with an empty path.
        assertEquals("OnSelectedImageFromAlbum \n", sent());
    }

    @Test
    public void f16_pushMessagesAreCachedWhileAskedAndWiped() throws Exception {
        FFFirebaseMessagingService service = Robolectric.buildService(FFFirebaseMessagingService.class).create().get();
        FFAPI.cacheFcmRmtMsgs(true);
        // Each message goes through the service as if it were pushed.
        for (String id : new String[] { "m1", "m2" }) service.onMessageReceived(message(id));
        // Cached messages come out as a JSON array in arrival order; "gift" lands in data, and
        // sentTime is 0 because the bundle has none.
        assertEquals("[{\"messageId\":\"m1\",\"from\":\"42\",\"sentTime\":0,\"data\":{\"gift\":\"gem\"}},"
                + "{\"messageId\":\"m2\",\"from\":\"42\",\"sentTime\":0,\"data\":{\"gift\":\"gem\"}}]", FFAPI.getCachedFcmRmtMsgs());
        // Wiping by id leaves the other cached messages.
        FFAPI.wipeCachedFcmRmtMsgs(new String[] { "m1" });
        assertTrue(FFAPI.getCachedFcmRmtMsgs().startsWith("[{\"messageId\":\"m2\""));
        FFAPI.cacheFcmRmtMsgs(false);
        service.onMessageReceived(message("m3"));
        // With caching off, m3 is not stored, while m2 is kept.
        assertFalse(FFAPI.getCachedFcmRmtMsgs().contains("m3"));
        FFAPI.wipeAllCachedFcmRmtMsgs();
        assertEquals("[]", FFAPI.getCachedFcmRmtMsgs());
    }

    private static RemoteMessage message(String id) {
        android.os.Bundle bundle = new android.os.Bundle();
        // google.message_id and from become the message id and sender; the other keys become the
        // message's data.
        bundle.putString("google.message_id", id);
        bundle.putString("from", "42");
        bundle.putString("gift", "gem");
        return new RemoteMessage(bundle);
    }

    @Test
    public void f17_clipboard() {
        // An empty clipboard gives an empty string.
        assertEquals("", FFAPI.copyStringFromClipboard());
        // The first argument is the clip's label; only the text is read back.
        FFAPI.copyStringToClipboard("code", "AB12");
        assertEquals("AB12", FFAPI.copyStringFromClipboard());
    }

    @Test
    public void f18_mouseMotionReachesUnityThroughTheListeners() {
        game.registerGenericMotionEventListener();
        game.registerCapturedPointerListener();
        MotionEvent touch = scroll(10, 20, -1);
        // The touchscreen source is not forwarded; only the mouse scroll is sent.
        touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        game.getWindow().getDecorView().dispatchGenericMotionEvent(touch);
        game.getWindow().getDecorView().dispatchGenericMotionEvent(scroll(10, 20, -1));
        // Action 8 is ACTION_SCROLL, and ScrollY carries the -1 vertical scroll.
        assertEquals("OnGenericMotionEvent {\"Action\":8,\"Buttons\":0,\"X\":10.0,\"Y\":20.0,\"ScrollX\":0.0,\"ScrollY\":-1.0}\n", sent());

        game.requestPointerCapture();
        ReflectionHelpers.callInstanceMethod(game.getWindow().getDecorView().getViewRootImpl(), "handlePointerCaptureChanged",
                ReflectionHelpers.ClassParameter.from(boolean.class, true)); // the system grants it
        assertTrue(game.hasPointerCapture());
        // A relative mouse move by 3 and -4 arrives as Action 2, ACTION_MOVE, with those values as
        // X and Y.
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 3, -4, 0);
        move.setSource(InputDevice.SOURCE_MOUSE_RELATIVE);
        game.getWindow().getDecorView().findFocus().dispatchCapturedPointerEvent(move);
        assertEquals("OnCapturedPointer {\"Action\":2,\"Buttons\":0,\"X\":3.0,\"Y\":-4.0,\"ScrollX\":0.0,\"ScrollY\":0.0}\n", sent());

        game.unregisterCapturedPointerListener();
        game.unregisterGenericMotionEventListener();
        // After both listeners are unregistered, neither kind of event reaches Unity.
        game.getWindow().getDecorView().findFocus().dispatchCapturedPointerEvent(move);
        game.getWindow().getDecorView().dispatchGenericMotionEvent(scroll(10, 20, -1));
        assertEquals("", sent());
    }

    private static MotionEvent scroll(float x, float y, float scroll) {
        MotionEvent.PointerProperties[] pointer = { new MotionEvent.PointerProperties() };
        // Mouse tool type and source; AXIS_VSCROLL carries the scroll amount.
        pointer[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords() };
        at[0].x = x;
        at[0].y = y;
        at[0].setAxisValue(MotionEvent.AXIS_VSCROLL, scroll);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, pointer, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
    }

    @Test
    public void f19_javaGcLowMemoryGateAndLog() throws Exception {
        CountDownLatch collected = new CountDownLatch(1);
        // The Runnable is called after the collection runs; the latch waits up to 5 seconds for
        // it.
        FFAPI.runJavaGCAsync(collected::countDown);
        assertTrue(collected.await(5, TimeUnit.SECONDS));
        assertTrue(new JSONObject(FFAPI.getJavaMemoryInfo()).getBoolean("success"));

        int[] lowMemory = new int[1];
        game.registerComponentCallbacks(new ComponentCallbacks() {
            @Override public void onConfigurationChanged(Configuration configuration) {}
            @Override public void onLowMemory() { lowMemory[0]++; }
        });
        // While low memory cannot be handled, the first onLowMemory does not reach the registered
        // callbacks; the second does, so the count is 1.
        FFAPI.setCanHandleLowMemory(false);
        game.onLowMemory();
        FFAPI.setCanHandleLowMemory(true);
        game.onLowMemory();
        assertEquals(1, lowMemory[0]);

        // The message is written to the log under the tag read on the next line.
        FFAPI.nativeLog("from native");
        assertEquals("from native", org.robolectric.shadows.ShadowLog.getLogsForTag("FreeFire").get(0).msg);
    }
}
