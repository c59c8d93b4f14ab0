/*
 * Test double for the age-signal bridge. prepareTestResult loads canned results or exceptions into
 * one lazily created FakeAgeSignalsManager, and checkAgeSignals and requestAgeSignalsAccess then
 * query it. Completions run on a single-thread executor and are flattened into callback arguments,
 * using -1 and empty strings for missing data. The dispatch methods then post the callback onto
 * the UI thread of UnityPlayer.currentActivity. The static callback, manager and executor are
 * shared by every call, so setCallback and prepareTestResult must run before the request whose
 * outcome they should shape.
 */
package com.ixtefen.opsysext.userage;

import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import util.AgeSignalsUtil;

import android.app.Activity;
import android.os.Build;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Mirrors UserAgeMgr's public entry points, but requests go to a shared FakeAgeSignalsManager whose
 * answers are configured beforehand through prepareTestResult.
 */
public final class TestUserAgeMgr {
    /**
     * Completion listeners are attached with this executor, so they run one at a time on its
     * single background thread rather than on the UI thread.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Read once per dispatch. While it is null, outcomes are discarded instead of queued, so it
     * must be set before a request completes.
     */
    private static IUserAgeMgrCallback callback;
    /**
     * Created once by obtainManager and then reused. This lets the answers stored by
     * prepareTestResult be the ones the next checkAgeSignals or requestAgeSignalsAccess receives.
     */
    private static FakeAgeSignalsManager manager;

    static Executor getExecutor() {
        return executor;
    }

    /**
     * Package-private forwarders that let the anonymous listener classes reach the private
     * dispatch methods.
     */
    static void sendAccessResult(long handle, int isAccessGranted, String errorCode, String errorMessage) {
        dispatchAccessResult(handle, isAccessGranted, errorCode, errorMessage);
    }

    static void sendAccessError(long handle, Exception ex) {
        dispatchAccessError(handle, ex);
    }

    static void sendResult(long handle, String userStatus, int ageLower, int ageUpper, int ageRange, int mostRecentApprovalDate, long installId, String errorCode, String errorMessage) {
        dispatchResult(handle, userStatus, ageLower, ageUpper, ageRange, mostRecentApprovalDate, installId, errorCode, errorMessage);
    }

    static void sendError(long handle, Exception ex) {
        dispatchError(handle, ex);
    }

    /**
     * True only on API 23 or later with a current activity. The obtainManager call also creates
     * the fake manager as a side effect.
     */
    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && UnityPlayer.currentActivity != null
                && obtainManager() != null;
    }

    public static void setCallback(IUserAgeMgrCallback cb) {
        callback = cb;
    }

    // Configures the results (or errors) the fake manager returns for the next requests.
    public static void prepareTestResult(
            int userStatusResError,
            String userStatusRes,
            String userStatusErrorCode,
            String userStatusErrorMessage,
            int ageLower,
            int ageUpper,
            int ageRange,
            int mostRecentApprovalDate,
            long installId) {
        // Without a current activity, nothing is configured and the method returns silently.
        FakeAgeSignalsManager manager = obtainManager();
        if (manager == null) {
            return;
        }

        // A non-empty error code makes both the next access request and the next signals check
        // fail with an AgeSignalsException built from that name. No result objects are stored on
        // this path.
        if (userStatusErrorCode != null && !userStatusErrorCode.isEmpty()) {
            manager.setNextRequestAgeSignalsAccessException(new AgeSignalsException(AgeSignalsUtil.errorCodeFromName(userStatusErrorCode)));
            manager.setNextAgeSignalsException(new AgeSignalsException(AgeSignalsUtil.errorCodeFromName(userStatusErrorCode)));
            return;
        }

        // userStatusResError is stored as the access status. userStatusRes becomes the result's
        // installId, with null turned into an empty string.
        manager.setNextAgeSignalsAccessResult(AgeSignalsAccessResult.builder().setAgeSignalsStatus(userStatusResError).build());
        AgeSignalsResult.Builder builder = AgeSignalsResult.builder().setInstallId(userStatusRes == null ? "" : userStatusRes);

        // Negative values leave the corresponding field unset
        if (ageLower >= 0) builder.setAgeLower(ageLower);
        if (ageUpper >= 0) builder.setAgeUpper(ageUpper);
        // The arguments feed differently named fields: ageRange sets ageRangeSource,
        // mostRecentApprovalDate sets significantChangeStatus, and installId sets the approval
        // date.
        if (ageRange >= 0) builder.setAgeRangeSource(ageRange);
        if (mostRecentApprovalDate >= 0) builder.setSignificantChangeStatus(mostRecentApprovalDate);
        // installId is read as epoch milliseconds. For example, 0 yields a Date at the epoch and
        // is kept, while -1 leaves the date unset.
        if (installId >= 0) builder.setSignificantChangeApprovalDate(new Date(installId));

        // Only this single prepared result is stored; it answers the next checkAgeSignals call.
        manager.setNextAgeSignalsResult(builder.build());
    }

    /**
     * obtainManager returns null only when there is no current activity, which is reported here as
     * API_NOT_AVAILABLE with -1 in every numeric slot.
     */
    public static void checkAgeSignals(long handle) {
        FakeAgeSignalsManager manager = obtainManager();
        if (manager == null) {
            dispatchResult(handle, "", -1, -1, -1, -1, -1L, "API_NOT_AVAILABLE", "");
            return;
        }

        manager.checkAgeSignals(AgeSignalsRequest.builder().build())
                .addOnCompleteListener(executor, new OnCompleteListener<AgeSignalsResult>() {
                    @Override
                    public void onComplete(Task<AgeSignalsResult> task) {
                        // A failed task goes to dispatchError, which derives the code from the
                        // exception type.
                        if (!task.isSuccessful()) {
                            TestUserAgeMgr.sendError(handle, task.getException());
                            return;
                        }

                        AgeSignalsResult result = task.getResult();
                        // A successful task with no result is still reported as an error,
                        // ANDROID_NULL_RESULT, with no numeric data.
                        if (result == null) {
                            TestUserAgeMgr.sendResult(handle, "", -1, -1, -1, -1, -1L, "ANDROID_NULL_RESULT", "");
                            return;
                        }

                        // The slots are filled from the same fields prepareTestResult writes, and
                        // in the same order. The userStatus slot gets installId, the
                        // mostRecentApprovalDate slot gets significantChangeStatus, and the
                        // installId slot gets the approval date in epoch milliseconds.
                        TestUserAgeMgr.sendResult(
                                handle,
                                result.installId() != null ? result.installId() : "",
                                AgeSignalsUtil.toInt(result.ageLower()),
                                AgeSignalsUtil.toInt(result.ageUpper()),
                                AgeSignalsUtil.toInt(result.ageRangeSource()),
                                AgeSignalsUtil.toInt(result.significantChangeStatus()),
                                AgeSignalsUtil.toEpochMillis(result.significantChangeApprovalDate()),
                                "",
                                "");
                    }
                });
    }

    /**
     * The activity is checked before the manager so that a missing activity gets its own
     * ANDROID_ACTIVITY_NULL code rather than API_NOT_AVAILABLE.
     */
    public static void requestAgeSignalsAccess(long handle) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            dispatchAccessResult(handle, -1, "ANDROID_ACTIVITY_NULL", "");
            return;
        }

        FakeAgeSignalsManager manager = obtainManager();
        if (manager == null) {
            dispatchAccessResult(handle, -1, "API_NOT_AVAILABLE", "");
            return;
        }

        // The request, which carries the activity, is built and issued on the UI thread. Its
        // completion is then handled on the shared executor, and the outcome is posted back to the
        // UI thread by dispatchAccessResult.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AgeSignalsAccessRequest ageSignalsRequest = AgeSignalsAccessRequest.builder()
                        .setActivity(activity)
                        .build();

                manager.requestAgeSignalsAccess(ageSignalsRequest)
                        .addOnCompleteListener(TestUserAgeMgr.getExecutor(), new OnCompleteListener<AgeSignalsAccessResult>() {
                    @Override
                    public void onComplete(Task<AgeSignalsAccessResult> task) {
                        if (!task.isSuccessful()) {
                            TestUserAgeMgr.sendAccessError(handle, task.getException());
                            return;
                        }

                        AgeSignalsAccessResult result = task.getResult();
                        if (result == null) {
                            TestUserAgeMgr.sendAccessResult(handle, -1, "ANDROID_NULL_RESULT", "");
                            return;
                        }

                        // The access status is converted with AgeSignalsUtil.toInt and passed in
                        // the isAccessGranted slot, with empty error fields.
                        TestUserAgeMgr.sendAccessResult(
                                handle,
                                AgeSignalsUtil.toInt(result.ageSignalsStatus()),
                                "",
                                "");
                    }
                });
            }
        });
    }

    /**
     * Returns null whenever there is no current activity, even if a manager was created earlier.
     * Otherwise it creates the fake manager on first use and returns that same instance
     * afterwards.
     */
    private static FakeAgeSignalsManager obtainManager() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return null;
        }

        if (manager == null) {
            manager = new FakeAgeSignalsManager();
        }
        return manager;
    }

    /**
     * The callback and activity are copied into locals once, so the posted Runnable uses the
     * values seen at dispatch time. The outcome is dropped if either is null, and is otherwise
     * delivered on the UI thread.
     */
    private static void dispatchAccessResult(long handle, int isAccessGranted, String errorCode, String errorMessage) {
        final IUserAgeMgrCallback cb = callback;
        final Activity activity = UnityPlayer.currentActivity;
        if (cb != null && activity != null) {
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
     * gives UNKNOWN_ERROR.
     */
    private static void dispatchAccessError(long handle, Exception ex) {
        dispatchAccessResult(
                handle,
                -1,
                ex instanceof AgeSignalsException
                    ? AgeSignalsUtil.errorCodeName(((AgeSignalsException) ex).getErrorCode())
                    : "UNKNOWN_ERROR",
                extractMessage(ex));
    }

    /**
     * Same delivery rule as dispatchAccessResult: it is dropped without a callback or activity,
     * and otherwise posted to the UI thread.
     */
    private static void dispatchResult(long handle, String userStatus, int ageLower, int ageUpper, int ageRange, int mostRecentApprovalDate, long installId, String errorCode, String errorMessage) {
        final IUserAgeMgrCallback cb = callback;
        final Activity activity = UnityPlayer.currentActivity;
        if (cb != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cb.onAgeSignalsResult(handle, userStatus, ageLower, ageUpper, ageRange, mostRecentApprovalDate, installId, errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Every numeric slot is -1 and userStatus is empty. The code is the AgeSignalsException's
     * error-code name, and any other exception, or null, gives UNKNOWN_ERROR.
     */
    private static void dispatchError(long handle, Exception ex) {
        dispatchResult(
                handle,
                "",
                -1,
                -1,
                -1,
                -1,
                -1L,
                ex instanceof AgeSignalsException
                    ? AgeSignalsUtil.errorCodeName(((AgeSignalsException) ex).getErrorCode())
                    : "UNKNOWN_ERROR",
                extractMessage(ex));
    }

    /**
     * Never returns null: a null exception or a null message both give an empty string.
     */
    private static String extractMessage(Exception ex) {
        return ex != null && ex.getMessage() != null ? ex.getMessage() : "";
    }
}
