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

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
    private ActivityController<FFMainActivity> controller;
    private FFMainActivity game;

    @Before
    public void launch() {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(FFMainActivity.class, intent).setup();
        game = controller.get();
        FFAPI.setUnitySendMessageGameObjectName("Game");
        sent();
    }

    /** What Unity's Game object received, one "method message" line each, once the main looper is idle. */
    private static String sent() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder lines = new StringBuilder();
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                assertEquals("Game", message[0]);
                lines.append(message[1]).append(' ').append(message[2]).append('\n');
            }
            UnityPlayer.messages.clear();
        }
        return lines.toString();
    }

    /** What Unity received, waiting up to 5 s for work off the main thread. */
    private static String awaitSent() throws InterruptedException {
        for (int i = 0; i < 250 && UnityPlayer.messages.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return sent();
    }

    @Test
    public void f1f2_startsThePartsAndTalksToUnityUntilDestroyed() throws Exception {
        assertSame(game, FFAPI.MainActivity);
        assertSame(game, UnityPlayer.currentActivity);
        assertEquals(Lifecycle.State.RESUMED, game.getLifecycle().getCurrentState());
        FFMainActivity.FFSendToUnity("", "OnX", "1");
        FFMainActivity.FFSendToUnity("Game", "", "1");
        FFMainActivity.FFSendToUnity("Game", "OnX", "1");
        assertEquals("OnX 1\n", sent());

        long paused = FFAPI.getMainActivityTotalPausedTime_MS();
        controller.pause();
        Thread.sleep(30);
        controller.resume();
        assertTrue(FFAPI.getMainActivityTotalPausedTime_MS() - paused >= 30);
        assertTrue(FFAPI.getTimeSinceMainActivityCreate_MS() > 0);

        controller.pause().stop().destroy();
        assertNull(FFAPI.MainActivity);
        FFMainActivity.FFSendToUnity("Game", "OnX", "2");
        assertEquals("", sent());
        launch(); // a later game activity talks to Unity again
        FFMainActivity.FFSendToUnity("Game", "OnX", "3");
        assertEquals("OnX 3\n", sent());
    }

    @Test
    public void f3_launchContextFromLinksNotificationsAndCalendarEvents() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("freefireth://event?id=7")).putExtra("from", "mail")
                .putExtra("count", 3).putExtra("FreeFireNotifyType", 2));
        JSONObject opened = new JSONObject(FFAPI.getOpenedWith());
        assertEquals("freefireth://event?id=7", opened.getString("Url"));
        assertEquals(2, opened.getInt("NotifyType"));
        assertEquals("{\"FreeFireNotifyType\":\"2\",\"count\":\"3\",\"from\":\"mail\"}", opened.getJSONObject("Params").toString());

        controller.newIntent(new Intent("android.provider.calendar.action.HANDLE_CUSTOM_EVENT").putExtra("customAppUri", "freefireth://cal"));
        assertEquals("{\"Params\":{\"customAppUri\":\"freefireth://cal\"},\"NotifyType\":-1,\"Url\":\"freefireth://cal\"}", FFAPI.getOpenedWith());
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        controller.newIntent(new Intent("android.provider.calendar.action.HANDLE_CUSTOM_EVENT"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
        FFAPI.clearOpenedWith();
        assertEquals("{\"Params\":{},\"NotifyType\":-1,\"Url\":\"\"}", FFAPI.getOpenedWith());

        // Only a push message's intent is forwarded to Firebase.
        JobScheduler jobs = (JobScheduler) game.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("freefireth://x")));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        controller.newIntent(new Intent().putExtra("google.message_id", "m1"));
        assertEquals(1, jobs.getAllPendingJobs().size());
    }

    @Test
    public void f4_deviceAndAppFacts() throws Exception {
        String app = game.getPackageName();
        assertEquals("on", FFAPI.getAndroidManifestMetaData_String(app, "HwAcc"));
        assertEquals(51800001, FFAPI.getAndroidManifestMetaData_Int(app, "VKIDClientID"));
        assertEquals("", FFAPI.getAndroidManifestMetaData_String("no.such.app", "HwAcc"));
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(app).signatures = new Signature[] { new Signature("0a0b") };
        assertArrayEquals(new byte[] { 10, 11 }, FFAPI.getSignature());
        assertFalse(FFAPI.isDebuggable());
        JSONObject space = new JSONObject(FFAPI.getInternalStorageDeviceSpace());
        assertTrue(space.getLong("Total") >= space.getLong("Free") && space.getLong("Free") > 0);
        assertEquals(game.getResources().getDisplayMetrics().widthPixels, new JSONObject(FFAPI.getDefaultDisplayRealMetrics()).getInt("widthPixels"));
        assertEquals("{\"SafeInsetLeft\":0,\"SafeInsetTop\":0,\"SafeInsetRight\":0,\"SafeInsetBottom\":0,\"BoundingRects\":[]}", FFAPI.getDisplayCutout());
        assertEquals(FFAPI.getCpus(), new File("/sys/devices/system/cpu").list((dir, name) -> name.matches("cpu\\d+")).length);
        assertTrue(FFAPI.readSystemProc("meminfo").startsWith("MemTotal:"));
        assertTrue(FFAPI.readSystemProc("no-such-file").startsWith("[EXCEPTION]java.io.FileNotFoundException"));
    }

    @Test
    public void f5_displayModesAndRefreshRates() {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                ShadowDisplayManager.ModeBuilder.modeBuilder(0).setWidth(320).setHeight(470).setRefreshRate(60).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(1).setWidth(320).setHeight(470).setRefreshRate(120).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(2).setWidth(320).setHeight(470).setRefreshRate(90).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(3).setWidth(640).setHeight(940).setRefreshRate(30).build());
        assertEquals(60f, FFAPI.getCurrentRefreshRate(), 0f);
        assertEquals(4, FFAPI.getSupportedModeCount());
        assertEquals(0, FFAPI.getCurrentDisplayModeId());
        assertArrayEquals(new int[] { 60, 90, 120 }, FFAPI.getSupportedRefreshRates());
        assertFalse(FFAPI.setRefreshRate(90)); // the GL view has no surface here
    }

    @Test
    public void f6_batteryAndWifiReachUnityWhileWatched() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100);
        FFAPI.toggleBatteryReport(true);
        FFAPI.watchBattery();
        game.sendBroadcast(battery);
        assertEquals("OnBatteryChargingChanged true\nOnBatteryLevelChanged 0.45\n", sent());
        FFAPI.toggleBatteryReport(false);
        game.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING).putExtra(BatteryManager.EXTRA_LEVEL, 0));
        assertEquals("", sent());
        assertFalse(FFAPI.isBatteryCharging());
        assertEquals(-1f, FFAPI.getBatteryLevel(), 0f);

        FFAPI.watchWifi();
        ShadowWifiManager.setSignalLevelInPercent(0.5f); // the device's level for any signal
        game.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        game.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -80));
        assertEquals("OnWifiEnabledChanged true\nOnWifiSignalLevelChanged 0.5\n", sent());
        FFAPI.unwatchWifi();
        FFAPI.unwatchBattery();
        game.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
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
            observer.dispatchChange(false, shot, ContentResolver.NOTIFY_UPDATE);
            observer.dispatchChange(false, shot, ContentResolver.NOTIFY_INSERT);
        }
        assertEquals("onTakenScreenshot " + shot + "\n", sent());

        FFAPI.setUseScreenCaptureCallback(true);
        assertTrue(shadowOf(resolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
        Object handler = ReflectionHelpers.getField(game, "mScreenCaptureCallbackHandler");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(handler, "mObserver"), "onScreenCaptured");
        assertEquals("onTakenScreenshot \n", sent());
    }

    @Test
    public void f8_configurationAndDisplayChanges() {
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals("onMainActivityDisplayChanged \nonMainActivityConfigurationChanged "
                + "{\"screenWidthDp\":470,\"screenHeightDp\":320,\"smallestScreenWidthDp\":320,\"densityDpi\":160}\n", sent());
        assertSame(game, controller.get()); // handled, not recreated
    }

    @Test
    public void f9_permissionsAndTheirDialogs() {
        assertEquals(-1, FFAPI.checkPermission(Manifest.permission.CAMERA));
        FFAPI.requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, 5);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(5, request.requestCode);
        game.onRequestPermissionsResult(5, request.requestedPermissions, new int[] { 0, -1 });
        assertEquals("onRequestPermissionsResult {\"RequestCode\":5,\"Results\":{\"android.permission.CAMERA\":0,\"android.permission.RECORD_AUDIO\":-1}}\n", sent());

        FFAPI.showRequestPermissionRationaleAlertDialog("android.permission.SEND_SMS", true, "sms", true);
        assertEquals("onAlertDialogNegativeButtonClick sms\n", sent());
        FFAPI.showRequestPermissionRationaleAlertDialog(Manifest.permission.CAMERA, true, "cam", true);
        assertEquals("Camera access lets you take a profile picture. Allow Quit", click(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("onAlertDialogNegativeButtonClick cam\n", sent());
        FFAPI.showGotoApplicationDetailsSettingsAlertDialog(Manifest.permission.CAMERA, "set", true);
        assertTrue(click(AlertDialog.BUTTON_POSITIVE).matches("The game needs the .+ permission\\. Turn it on in the app settings\\. Open settings Quit"));
        assertEquals("onAlertDialogPositiveButtonClick set\n", sent());
        FFAPI.showAlertDialog("T", "M", null, null, "Later", "n");
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("onAlertDialogNeutralButtonClick n\n", sent());
    }

    /** Presses a button of the dialog on screen; its message and button texts. */
    private static String click(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String shown = shadowOf(dialog).getMessage() + " " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " "
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText();
        dialog.getButton(button).performClick();
        return shown;
    }
}
