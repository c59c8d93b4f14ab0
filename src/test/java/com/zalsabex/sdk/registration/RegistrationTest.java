/*
 * Tests the registration form and the age-signals check through SdkFacade, catching each answer in
 * a callback and awaiting it on the looper. The static guest helper opens a guest session and is
 * shared with other test classes that need a signed-in player.
 */
package com.zalsabex.sdk.registration;

import android.app.Activity;

import com.ixtefen.pay.android.PaymentResultType;
import com.zalsabex.sdk.SdkTesting;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.registration.model.AgeGroup;
import com.zalsabex.sdk.registration.model.RegionRequest;
import com.zalsabex.sdk.registration.model.ThirdPartyVerification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import params.LoginParams;
import results.JsonResult;

import static com.zalsabex.sdk.SdkTesting.await;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = SdkTesting.start();
        // Cancelling any registration and removing a faked age result keeps one test's flow or
        // fake from reaching the next.
        RegistrationManager.cancelRegistration();
        SdkFacade.setAgeSignalsResult(null);
    }

    public static Session guest(Activity activity) {
        AtomicReference<Session> done = new AtomicReference<>();
        // The error argument is ignored, so if the login fails the session stays null and await
        // fails at its five-second limit.
        SdkFacade.openSession(activity, new LoginParams(Session.PlatformType.GUEST), (session, e) -> done.set(session));
        await(() -> done.get() != null);
        return done.get();
    }

    @Test
    public void withoutASessionTheFormReportsTheTokenErrorAndAFlowCanStartAgain() {
        AtomicReference<JsonResult<?>> result = new AtomicReference<>();
        ResultCallback callback = new ResultCallback() {
            public void onDialogShown() { }
            public void onDialogClosed(int closeType) { }
            public void onResult(JsonResult<?> r) { result.set(r); }
        };
        // No session exists yet, since start() cleared it, so the form answers GOP_ERROR_TOKEN.
        SdkFacade.openRegistrationForm(activity, new RegionRequest("ID", "ID", false), callback);
        await(() -> result.get() != null);
        assertEquals(PaymentResultType.GOP_ERROR_TOKEN, result.get().getType());

        // A game that requires nothing in the region answers at once, without the form.
        guest(activity);
        // The result is reset before each new call; otherwise await would see the previous
        // non-null result and return at once.
        result.set(null);
        SdkFacade.openRegistrationForm(activity, new RegionRequest("sg", "SG", false), callback);
        await(() -> result.get() != null);
        assertEquals(PaymentResultType.UNSUPPORTED_API, result.get().getType());
    }

    @Test
    public void ageSignalsRulesByRegionAndDevice() {
        AtomicReference<JsonResult<?>> result = new AtomicReference<>();
        // For the region fr the check answers UNSUPPORTED_API.
        SdkFacade.startAgeSignalsCheck(activity, "fr", r -> result.set((JsonResult<?>) r));
        await(() -> result.get() != null);
        assertEquals(PaymentResultType.UNSUPPORTED_API, result.get().getType());

        // A faked supervised user in the US; then, cleared, the device itself is asked (no Play Store here).
        SdkFacade.setAgeSignalsResult(new AgeGroup(2, 13, 15));
        result.set(null);
        SdkFacade.startAgeSignalsCheck(activity, "us", r -> result.set((JsonResult<?>) r));
        await(() -> result.get() != null);
        // The faked AgeGroup(2, 13, 15) comes back unchanged inside a ThirdPartyVerification, with
        // code 2 and maximum age 15.
        AgeGroup group = ((ThirdPartyVerification) result.get().getValue()).getThirdPartyAgeGroup();
        assertEquals(2, group.getCode());
        assertEquals(Integer.valueOf(15), group.getMaxAge());

        SdkFacade.setAgeSignalsResult(null);
        result.set(null);
        // This is the same us request as before; only the removed fake changes the answer, to
        // UNSUPPORTED_API.
        SdkFacade.startAgeSignalsCheck(activity, "us", r -> result.set((JsonResult<?>) r));
        await(() -> result.get() != null);
        assertEquals(PaymentResultType.UNSUPPORTED_API, result.get().getType());
    }
}
