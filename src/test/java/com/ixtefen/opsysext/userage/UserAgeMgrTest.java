/*
 * Checks the age-signals bridge the game reads. TestUserAgeMgr hands back a prepared result, and
 * UserAgeMgr without the Play Store answers with an error. Both answer through a static callback
 * that is set first, and each answer is recorded as one text line, with the error message left
 * out. Answers arrive asynchronously, so each check waits on the answer count before comparing.
 */
package com.ixtefen.opsysext.userage;

import android.content.Intent;

import com.soldanor.freefireth.FFMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.zalsabex.sdk.SdkTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserAgeMgrTest {
    private final List<String> answers = new ArrayList<>();
    private final IUserAgeMgrCallback callback = new IUserAgeMgrCallback() {
        public void onAgeSignalsResult(long handle, String userStatus, int ageLower, int ageUpper, int ageRange, int approvalDate,
                                       long installId, String errorCode, String errorMessage) {
            // Fields are joined by spaces and the age bounds by a dash, so -1 and -1 print as
            // -1--1; a null string would print as null.
            answers.add(handle + " " + userStatus + " " + ageLower + "-" + ageUpper + " " + ageRange + " " + approvalDate + " " + installId + " " + errorCode);
        }

        public void onAgeSignalsAccessResult(long handle, int isAccessGranted, String errorCode, String errorMessage) {
            answers.add(handle + " access " + isAccessGranted + " " + errorCode);
        }
    };

    @Before
    public void setUp() {
        Robolectric.buildActivity(FFMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup(); // the game activity Unity's player runs in
    }

    @Test
    public void thePreparedResultIsWhatTheGameReads() {
        TestUserAgeMgr.setCallback(callback);
        assertTrue(TestUserAgeMgr.isAvailable());
        // The prepared values come back as the expected lines show. The access request gets access
        // 1. The check gets status install-1, ages 13-15, range 2, approval 1 and install id 0.
        TestUserAgeMgr.prepareTestResult(1, "install-1", "", "", 13, 15, 2, 1, 0L);
        TestUserAgeMgr.requestAgeSignalsAccess(7);
        TestUserAgeMgr.checkAgeSignals(8);
        await(() -> answers.size() == 2);
        // The trailing space in each line is the empty error code.
        assertEquals(List.of("7 access 1 ", "8 install-1 13-15 2 1 0 "), answers);

        answers.clear();
        // The null status comes back as an empty string, hence the double space after handle 9.
        // Every number comes back as -1, with error code NETWORK_ERROR.
        TestUserAgeMgr.prepareTestResult(0, null, "NETWORK_ERROR", "", -1, -1, -1, -1, -1L);
        TestUserAgeMgr.checkAgeSignals(9);
        await(() -> answers.size() == 1);
        assertEquals("9  -1--1 -1 -1 -1 NETWORK_ERROR", answers.get(0));
    }

    @Test
    public void withoutThePlayStoreTheDeviceAnswersAnError() {
        UserAgeMgr.setCallback(callback);
        UserAgeMgr.checkAgeSignals(3);
        await(() -> answers.size() == 1);
        // Without the store the check answers -1 everywhere with an empty status and a non-empty
        // error code, so the line must not end in a space; the exact code is not pinned.
        assertTrue(answers.get(0), answers.get(0).startsWith("3  -1--1 -1 -1 -1 ") && !answers.get(0).endsWith(" "));
    }
}
