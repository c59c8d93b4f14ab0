package com.zalsabex.sdk.registration;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtefen.pay.android.PaymentResultType;
import com.zalsabex.sdk.SdkTesting;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.networking.HttpClient;
import com.zalsabex.sdk.registration.model.AgeGroup;
import com.zalsabex.sdk.registration.model.RegionRequest;
import com.zalsabex.sdk.registration.model.RegistrationFormResult;
import com.zalsabex.sdk.registration.model.ThirdPartyVerification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import params.LoginParams;
import results.JsonResult;

import static com.zalsabex.sdk.SdkTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = SdkTesting.start();
        RegistrationManager.cancelRegistration();
        SdkFacade.updateAccount(null);
    }

    public static Session guest(Activity activity) {
        AtomicReference<Session> done = new AtomicReference<>();
        SdkFacade.openSession(activity, new LoginParams(Session.PlatformType.GUEST), (session, e) -> done.set(session));
        await(() -> done.get() != null);
        return done.get();
    }

    @Test
    public void theFormShowsForAnUnverifiedUserAndReportsTheVerificationThePageMade() throws Exception {
        Session session = guest(activity);
        List<String> events = new ArrayList<>();
        AtomicReference<JsonResult<?>> result = new AtomicReference<>();
        SdkFacade.registerUser(activity, new RegionRequest("id", "ID", true), new ResultCallback() {
            public void onDialogShown() { events.add("shown"); }
            public void onDialogClosed(int closeType) { events.add("closed " + closeType); }
            public void onResult(JsonResult<?> r) { result.set(r); }
        });
        await(() -> events.contains("shown"));
        WebView page = findWebView(activity.getFragmentManager().findFragmentByTag("UserRegistrationDialog"));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/registration/form?access_token="));

        // The page's side: it asks for the requirement, sends the user's age to its server, then exits.
        RegistrationFormBridge bridge = (RegistrationFormBridge) shadowOf(page).getJavascriptInterface("msdkRegistrationForm");
        bridge.getRequirement("7", "onRequirement");
        await(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("onRequirement(\"7\", {\"game_requirement\""));
        HttpClient.getInstance().post(com.zalsabex.sdk.SdkConfig.getConnectHost() + "/api/v1/id-verification/ID/user:verify", null,
                Map.of("access_token", session.getTokenHolder().getToken(), "age", "25"));
        bridge.onExit(true, false, "");
        await(() -> result.get() != null && events.contains("closed 0"));

        RegistrationFormResult form = (RegistrationFormResult) result.get().getValue();
        assertEquals("VERIFIED_SUCCESS", form.getVerificationStatus());
        assertEquals("ADULT", form.getAgeGroup());
        assertTrue(form.getStrict());
    }

    @Test
    public void withoutASessionTheFormReportsTheTokenErrorAndAFlowCanStartAgain() {
        AtomicReference<JsonResult<?>> result = new AtomicReference<>();
        ResultCallback callback = new ResultCallback() {
            public void onDialogShown() { }
            public void onDialogClosed(int closeType) { }
            public void onResult(JsonResult<?> r) { result.set(r); }
        };
        SdkFacade.registerUser(activity, new RegionRequest("ID", "ID", false), callback);
        await(() -> result.get() != null);
        assertEquals(PaymentResultType.GOP_ERROR_TOKEN, result.get().getType());

        // A game that requires nothing in the region answers at once, without the form.
        guest(activity);
        result.set(null);
        SdkFacade.registerUser(activity, new RegionRequest("sg", "SG", false), callback);
        await(() -> result.get() != null);
        assertEquals(PaymentResultType.UNSUPPORTED_API, result.get().getType());
    }

    @Test
    public void brazilStoresTheFakedAgeSignalsAndAnswersThePolicy() {
        guest(activity);
        SdkFacade.updateAccount(new AgeGroup(0, 21, null));
        AtomicReference<JsonResult<?>> result = new AtomicReference<>();
        SdkFacade.resetPassword(activity, "br", r -> result.set((JsonResult<?>) r));
        await(() -> result.get() != null);
        ThirdPartyVerification verification = (ThirdPartyVerification) result.get().getValue();
        assertEquals(0, verification.getThirdPartyAgeGroup().getCode());
        assertEquals("VERIFIED_SUCCESS", verification.getUserInfo().getDisplayName());
        assertEquals("ADULT", verification.getUserInfo().getCountryCode());
    }

    @Test
    public void ageSignalsRulesByRegionAndDevice() {
        AtomicReference<JsonResult<?>> result = new AtomicReference<>();
        SdkFacade.resetPassword(activity, "fr", r -> result.set((JsonResult<?>) r));
        await(() -> result.get() != null);
        assertEquals(PaymentResultType.UNSUPPORTED_API, result.get().getType());

        // A faked supervised user in the US; then, cleared, the device itself is asked (no Play Store here).
        SdkFacade.updateAccount(new AgeGroup(2, 13, 15));
        result.set(null);
        SdkFacade.resetPassword(activity, "us", r -> result.set((JsonResult<?>) r));
        await(() -> result.get() != null);
        AgeGroup group = ((ThirdPartyVerification) result.get().getValue()).getThirdPartyAgeGroup();
        assertEquals(2, group.getCode());
        assertEquals(Integer.valueOf(15), group.getMaxAge());

        SdkFacade.updateAccount(null);
        result.set(null);
        SdkFacade.resetPassword(activity, "us", r -> result.set((JsonResult<?>) r));
        await(() -> result.get() != null);
        assertEquals(PaymentResultType.UNSUPPORTED_API, result.get().getType());
    }

    private static WebView findWebView(Fragment fragment) {
        assertNotNull(fragment);
        View root = fragment.getView();
        return (WebView) ((ViewGroup) root).getChildAt(0);
    }

}
