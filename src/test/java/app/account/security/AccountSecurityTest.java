/*
 * Robolectric tests that drive the account-security flows of VerificationFlows against a local
 * SdkServer. A guest binds a mobile number with an OTP and a secondary password; the tests then
 * check the bind info, the unbind request and its cool-down, cancelling, and the error types for a
 * missing token, a wrong password and a wrong OTP. Each flow answers through a callback, which
 * call turns into a blocking wait.
 */
package app.account.security;

import android.app.Activity;

import com.ixtefen.pay.android.PaymentResultType;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.VerificationFlows;
import com.zalsabex.sdk.account.security.model.SecurityVerifierBindInfo;
import com.zalsabex.sdk.cache.MemoryCredentialCache;
import com.zalsabex.sdk.cache.SecureCredentialStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import params.CredentialTypes;
import params.OtpFlow;
import params.Recipient;
import results.JsonResult;
import start.Device;
import start.SdkServer;

import static com.zalsabex.sdk.SdkTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountSecurityTest {
    /**
     * Adds the low four digits of nanoTime to 5550000, so each test instance usually gets its own
     * mobile number.
     */
    private final String number = String.valueOf(5550000 + System.nanoTime() % 10000);
    private final Recipient mobile = new Recipient.Sms(number);
    private SdkServer server;
    private Activity activity;

    /**
     * Every test starts with a signed device, an initialized SDK with its app id and key, and no
     * security token or session left over from an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        server = SdkServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Device.sign(activity, "0102030405");
        SdkFacade.initialize(activity);
        SdkFacade.setAppId("100067");
        SdkFacade.setAppKey("app-key");
        SecurityTokenStore.INSTANCE.clear();
        Session.clear();
    }

    /**
     * Wipes the session and both credential caches first, so no credential from an earlier guest
     * reaches the new one.
     */
    private Session newGuest() {
        Session.clear();
        MemoryCredentialCache.getInstance().clear();
        SecureCredentialStore.getInstance(activity).clear();
        return com.zalsabex.sdk.registration.RegistrationTest.guest(activity);
    }

    /**
     * The flow receives result::set as its callback; await polls until a result arrives, and call
     * then returns it.
     */
    private static JsonResult<?> call(Consumer<SdkFacade.PluginCallback<JsonResult<?>>> flow) {
        AtomicReference<JsonResult<?>> result = new AtomicReference<>();
        flow.accept(result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    private void bindMobile() {
        assertEquals("Success", call(cb -> VerificationFlows.startRecipientOtpFlow(activity, "ID", mobile, OtpFlow.BIND, cb)).getValue());
        // Reads the OTP that the server recorded for this number, so the next step can verify it.
        String otp = server.otpOutbox.get(number);
        assertEquals("Success", call(cb -> VerificationFlows.verifyBindOtp(activity, otp, mobile, cb)).getValue());
        // The password given here becomes the secondary password that verifyIdentityByPassword
        // checks later.
        assertEquals("Success", call(cb -> VerificationFlows.createBindRequest(activity, mobile, "pw1234", cb)).getValue());
    }

    @Test
    public void bindThenUnbindRequestAndCancelIt() {
        newGuest();
        bindMobile();
        SecurityVerifierBindInfo info = (SecurityVerifierBindInfo) call(cb -> VerificationFlows.fetchVerifierBindInfo(activity, cb)).getValue();
        assertEquals(number, info.getMobile());

        assertEquals("Success", call(cb -> VerificationFlows.verifyIdentityByPassword(activity, new CredentialTypes.PasswordCredential("pw1234"), mobile, cb)).getValue());
        assertEquals("Success", call(cb -> VerificationFlows.createUnbindRequest(activity, cb)).getValue());
        // An unbind request starts a cool-down, which shows in freshly fetched bind info.
        assertTrue(((SecurityVerifierBindInfo) call(cb -> VerificationFlows.fetchVerifierBindInfo(activity, cb)).getValue()).isInCoolDown());

        assertEquals("Success", call(cb -> VerificationFlows.cancelBindRequest(activity, cb)).getValue());
        // After the first cancel nothing is pending, so a second cancel fails with
        // BINDING_INFO_NOT_FOUND.
        assertEquals(PaymentResultType.BINDING_INFO_NOT_FOUND, call(cb -> VerificationFlows.cancelBindRequest(activity, cb)).getType());
    }

    @Test
    public void securityStepsRefuseMissingTokensAndWrongCredentials() {
        // No guest exists yet, so there is no session and the call fails on its token.
        assertEquals(PaymentResultType.GOP_ERROR_TOKEN, call(cb -> VerificationFlows.fetchVerifierBindInfo(activity, cb)).getType());
        newGuest();
        // No verified OTP yet: the bind request is refused before any request is sent.
        assertEquals(PaymentResultType.ERROR_IN_PARAMS, call(cb -> VerificationFlows.createBindRequest(activity, mobile, "pw1234", cb)).getType());
        bindMobile();
        // The bind above set a different password, so "wrong" is rejected; an OTP the server did
        // not send also fails to verify.
        assertEquals(PaymentResultType.UNMATCHED_PASSWORD,
                call(cb -> VerificationFlows.verifyIdentityByPassword(activity, new CredentialTypes.PasswordCredential("wrong"), mobile, cb)).getType());
        assertEquals(PaymentResultType.VERIFY_OTP_FAILED, call(cb -> VerificationFlows.verifyBindOtp(activity, "000000", mobile, cb)).getType());
    }
}
