/*
 * Bridges a callback to the platform age-signals service. Each request creates an
 * AgeSignalsManager through AgeSignalsManagerFactory: checkAgeSignals does this on a single-thread
 * executor, while requestAgeSignalsAccess does it on the UI thread because its request carries the
 * activity. Task completions run on the executor and pass through processSignalsTask or
 * processAccessTask, which flatten results or exceptions into callback arguments using -1 and
 * empty strings for missing data. The dispatch methods invoke the static callback on the UI thread
 * when an activity exists, and directly on the current thread otherwise. The anonymous Runnables
 * and listeners reach the private steps through package-private forwarders.
 */
package com.ixtefen.opsysext.userage;

import util.AgeSignalsUtil;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class UserAgeMgr {
    /**
     * One background thread both creates the manager for checkAgeSignals and runs every completion
     * listener, so these steps never run concurrently with each other.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Read at each dispatch, so replacing it also redirects outcomes of requests still in flight.
     * While it is null, outcomes are discarded.
     */
    private static IUserAgeMgrCallback callback;

    static Executor getExecutor() {
        return executor;
    }

    /**
     * A new manager is created on every call; none is cached between requests.
     */
    static AgeSignalsManager getAgeSignalsManager(Context context) {
        return createManager(context);
    }

    /**
     * Package-private forwarders that let the anonymous listener and Runnable classes reach the
     * private processing and dispatch methods.
     */
    static void handleAccessTask(long handle, Task<AgeSignalsAccessResult> task) {
        processAccessTask(handle, task);
    }

    static void handleSignalsTask(long handle, Task<AgeSignalsResult> task) {
        processSignalsTask(handle, task);
    }

    static void sendAccessResult(long handle, int isAccessGranted, String errorCode, String errorMessage) {
        dispatchAccessResult(handle, isAccessGranted, errorCode, errorMessage);
    }

    static void sendResult(long handle, String userStatus, int ageLower, int ageUpper, int ageRange,
                           int mostRecentApprovalDate, long installId, String errorCode, String errorMessage) {
        dispatchResult(handle, userStatus, ageLower, ageUpper, ageRange, mostRecentApprovalDate,
                installId, errorCode, errorMessage);
    }

    static String getErrorMessage(Exception ex) {
        return extractMessage(ex);
    }

    /**
     * True only on API 23 or later, with a current activity, and when the factory can build a
     * manager. The manager built for this check is not kept.
     */
    public static boolean isAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        Activity activity = UnityPlayer.currentActivity;
        return activity != null && createManager(activity.getApplicationContext()) != null;
    }

    /**
     * A missing activity is reported at once. Because dispatchResult calls the callback directly
     * when there is no activity, this outcome arrives synchronously on the caller's thread.
     */
    public static void checkAgeSignals(long handle) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            sendResult(handle, "", -1, -1, -1, -1, -1L, "ANDROID_ACTIVITY_NULL", "");
            return;
        }

        // Manager creation and request submission happen on the executor, so the caller returns
        // without waiting.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the application context rather than the activity, since the signals
                    // check needs no UI.
                    AgeSignalsManager manager = UserAgeMgr.getAgeSignalsManager(activity.getApplicationContext());
                    if (manager == null) {
                        UserAgeMgr.sendResult(handle, "", -1, -1, -1, -1, -1L, "API_NOT_AVAILABLE", "");
                        return;
                    }

                    AgeSignalsRequest request = AgeSignalsRequest.builder().build();
                    Task<AgeSignalsResult> task = manager.checkAgeSignals(request);
                    // The listener is queued on the same single-thread executor, so its processing
                    // runs after the current Runnable finishes.
                    task.addOnCompleteListener(UserAgeMgr.getExecutor(), new OnCompleteListener<AgeSignalsResult>() {
                        @Override
                        public void onComplete(Task<AgeSignalsResult> task) {
                            UserAgeMgr.handleSignalsTask(handle, task);
                        }
                    });
                } catch (Exception ex) {
                    // This catch covers only exceptions thrown while creating the manager or
                    // issuing the request. Failures reported through the task reach
                    // processSignalsTask instead.
                    Log.e("UserAgeMgr", "checkAgeSignals failed", ex);
                    UserAgeMgr.sendResult(handle, "", -1, -1, -1, -1, -1L, "EXCEPTION",
                            UserAgeMgr.getErrorMessage(ex));
                }
            }
        });
    }

    public static void setCallback(IUserAgeMgrCallback cb) {
        callback = cb;
    }

    /**
     * Returns null for a null context or when AgeSignalsManagerFactory.create throws. Callers report null as
     * API_NOT_AVAILABLE.
     */
    private static AgeSignalsManager createManager(Context context) {
        if (context == null) {
            return null;
        }

        try {
            return AgeSignalsManagerFactory.create(context);
        } catch (Exception ex) {
            Log.e("UserAgeMgr", "Unable to create AgeSignalsManager", ex);
            return null;
        }
    }

    /**
     * A failed task goes to processAccessError, a null result becomes ANDROID_NULL_RESULT, and
     * otherwise the status is converted with toInt and delivered with empty error fields.
     */
    private static void processAccessTask(long handle, Task<AgeSignalsAccessResult> task) {
        if (!task.isSuccessful()) {
            processAccessError(handle, task.getException());
            return;
        }

        AgeSignalsAccessResult result = task.getResult();
        if (result == null) {
            dispatchAccessResult(handle, -1, "ANDROID_NULL_RESULT", "");
            return;
        }

        dispatchAccessResult(handle, AgeSignalsUtil.toInt(result.ageSignalsStatus()), "", "");
    }

    /**
     * The slots follow the same mapping as TestUserAgeMgr: installId goes in the userStatus slot,
     * significantChangeStatus in mostRecentApprovalDate, and the approval date as epoch
     * milliseconds in installId.
     */
    private static void processSignalsTask(long handle, Task<AgeSignalsResult> task) {
        if (!task.isSuccessful()) {
            processSignalsError(handle, task.getException());
            return;
        }

        AgeSignalsResult result = task.getResult();
        if (result == null) {
            dispatchResult(handle, "", -1, -1, -1, -1, -1L, "ANDROID_NULL_RESULT", "");
            return;
        }

        dispatchResult(handle,
                result.installId() != null ? result.installId() : "",
                AgeSignalsUtil.toInt(result.ageLower()),
                AgeSignalsUtil.toInt(result.ageUpper()),
                AgeSignalsUtil.toInt(result.ageRangeSource()),
                AgeSignalsUtil.toInt(result.significantChangeStatus()),
                AgeSignalsUtil.toEpochMillis(result.significantChangeApprovalDate()),
                "",
                "");
    }

    /**
     * The callback and activity are read once. Without a callback nothing happens; without an
     * activity the callback runs synchronously on the current thread, which is the executor or the
     * caller; otherwise it is posted to the UI thread.
     */
    private static void dispatchAccessResult(long handle, int isAccessGranted, String errorCode, String errorMessage) {
        final IUserAgeMgrCallback cb = callback;
        final Activity activity = UnityPlayer.currentActivity;
        if (cb == null) {
            return;
        }

        if (activity == null) {
            cb.onAgeSignalsAccessResult(handle, isAccessGranted, errorCode, errorMessage);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cb.onAgeSignalsAccessResult(handle, isAccessGranted, errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Exceptions of type AgeSignalsException give the name of their c() code; any other exception, including null,
     * gives UNKNOWN_ERROR. The message is never null.
     */
    private static void processAccessError(long handle, Exception ex) {
        if (ex instanceof AgeSignalsException) {
            AgeSignalsException signalsException = (AgeSignalsException) ex;
            dispatchAccessResult(handle, -1, AgeSignalsUtil.errorCodeName(signalsException.getErrorCode()), extractMessage(ex));
            return;
        }

        dispatchAccessResult(handle, -1, "UNKNOWN_ERROR", extractMessage(ex));
    }

    /**
     * Follows the same delivery rule as dispatchAccessResult, applied to signals outcomes.
     */
    private static void dispatchResult(long handle, String userStatus, int ageLower, int ageUpper, int ageRange,
                                       int mostRecentApprovalDate, long installId, String errorCode, String errorMessage) {
        final IUserAgeMgrCallback cb = callback;
        final Activity activity = UnityPlayer.currentActivity;
        if (cb == null) {
            return;
        }

        if (activity == null) {
            cb.onAgeSignalsResult(handle, userStatus, ageLower, ageUpper, ageRange,
                    mostRecentApprovalDate, installId, errorCode, errorMessage);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cb.onAgeSignalsResult(handle, userStatus, ageLower, ageUpper, ageRange,
                            mostRecentApprovalDate, installId, errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Mirrors processAccessError for signals. Every numeric slot is -1 and userStatus is empty,
     * and the code comes from the AgeSignalsException's error code or is UNKNOWN_ERROR for any
     * other exception, including null.
     */
    private static void processSignalsError(long handle, Exception ex) {
        if (ex instanceof AgeSignalsException) {
            AgeSignalsException signalsException = (AgeSignalsException) ex;
            dispatchResult(
                    handle,
                    "",
                    -1,
                    -1,
                    -1,
                    -1,
                    -1L,
                    AgeSignalsUtil.errorCodeName(signalsException.getErrorCode()),
                    extractMessage(ex));
            return;
        }

        dispatchResult(
                handle,
                "",
                -1,
                -1,
                -1,
                -1,
                -1L,
                "UNKNOWN_ERROR",
                extractMessage(ex));
    }

    /**
     * Never returns null: a null exception or a null message both give an empty string.
     */
    private static String extractMessage(Exception ex) {
        return ex != null && ex.getMessage() != null ? ex.getMessage() : "";
    }

    /**
     * A missing activity is reported at once and, with no activity, synchronously on the caller's
     * thread.
     */
    public static void requestAgeSignalsAccess(long handle) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            dispatchAccessResult(handle, -1, "ANDROID_ACTIVITY_NULL", "");
            return;
        }

        // Unlike checkAgeSignals, manager creation and the request both run on the UI thread. Only
        // the completion handling moves to the executor.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AgeSignalsManager manager = UserAgeMgr.getAgeSignalsManager(activity.getApplicationContext());
                    if (manager == null) {
                        UserAgeMgr.sendAccessResult(handle, -1, "API_NOT_AVAILABLE", "");
                        return;
                    }

                    // The request carries the current activity, captured when the method was
                    // called.
                    AgeSignalsAccessRequest request = AgeSignalsAccessRequest.builder()
                            .setActivity(activity)
                            .build();
                    Task<AgeSignalsAccessResult> task = manager.requestAgeSignalsAccess(request);
                    task.addOnCompleteListener(UserAgeMgr.getExecutor(), new OnCompleteListener<AgeSignalsAccessResult>() {
                        @Override
                        public void onComplete(Task<AgeSignalsAccessResult> task) {
                            UserAgeMgr.handleAccessTask(handle, task);
                        }
                    });
                } catch (Exception ex) {
                    // This catch covers only exceptions thrown while creating the manager or
                    // issuing the request. It reports them as EXCEPTION with the exception
                    // message, never null.
                    Log.e("UserAgeMgr", "requestAgeSignalsAccess failed", ex);
                    UserAgeMgr.sendAccessResult(handle, -1, "EXCEPTION", UserAgeMgr.getErrorMessage(ex));
                }
            }
        });
    }
}
