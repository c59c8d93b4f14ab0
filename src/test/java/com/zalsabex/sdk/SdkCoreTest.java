/*
 * Robolectric tests for the SDK facade, each run against a fresh local SdkServer and a test
 * activity. They cover environment host selection, device-id caching, and the login flows: guest,
 * Twitter via an activity result, e-mail via a web page, cancelled, and unsupported. They also
 * cover session restore, refresh and logout, encrypted credential and preference storage, account
 * service calls, the DataDome cookie interceptor, and parse failures. Most checks go through the
 * helpers at the end. login and await turn the callback API into a blocking call, and hits reads
 * the server's per-path request counters to prove whether a request was made.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtefen.pay.android.PaymentResultType;
import com.zalsabex.sdk.cache.CryptoSharedPreferences;
import com.zalsabex.sdk.cache.MemoryCredentialCache;
import com.zalsabex.sdk.cache.SharedPrefsSessionCache;
import com.zalsabex.sdk.networking.DataDomeFactory;
import com.zalsabex.sdk.networking.service.FeedbackService;
import com.zalsabex.sdk.networking.service.FriendGroupService;
import com.zalsabex.sdk.networking.service.LoginService;
import com.zalsabex.sdk.networking.service.MobileNumberService;
import com.zalsabex.sdk.networking.service.UserInfoService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

import auth.AccessTokenHolder;
import errors.RegistrationException;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import params.LoginParams;
import start.Device;
import start.SdkServer;
import start.WebEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the Android framework, the main looper and activity shadows that the
 * activity-result flows rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    /**
     * Started anew before every test, so request counts and server state never carry over between
     * tests.
     */
    private SdkServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = SdkServer.start();
        // The activity every login is opened from and every activity result is delivered to.
        activity = SdkTesting.start();
    }

    @Test
    public void setupPicksTheHostsOfTheEnvironment() throws Exception {
        SdkFacade.setEnvironment(SdkConfig.Environment.PRODUCTION);
        assertFalse(SdkFacade.getEnvironment().isSandbox());
        // The production environment carries app id 100067, which the production user-info host
        // below begins with.
        assertEquals(100067, SdkFacade.getAppIdAsInt());
        // The override is cleared first so the URL comes from the environment alone; with an
        // override set, the host would come from the override instead.
        SdkConfig.setConnectHostOverride(null);
        assertEquals("https://100067.account-api.example/oauth/user/info/get", SdkConfig.getUserInfoUrl());
        SdkFacade.setEnvironment(SdkConfig.Environment.TEST);
        assertEquals("https://test.account-api.example/oauth/user/info/get", SdkConfig.getUserInfoUrl());
    }

    @Test
    public void deviceIdComesFromTheServerOnceThenFromTheCache() {
        AtomicReference<String> first = new AtomicReference<>();
        SdkFacade.getDeviceId(first::set);
        SdkTesting.await(() -> first.get() != null);
        assertFalse(first.get().isEmpty());
        // Records the generate count after the first lookup; the second lookup must leave it
        // unchanged, proving the id was served from the cache.
        int generated = hits("/device/api/v1/android/device-id:generate");
        AtomicReference<String> second = new AtomicReference<>();
        SdkFacade.getDeviceId(second::set);
        SdkTesting.await(() -> second.get() != null);
        assertEquals(first.get(), second.get());
        assertEquals(generated, hits("/device/api/v1/android/device-id:generate"));
    }

    @Test
    public void guestLoginIsRestoredRefreshedAndLoggedOut() {
        Session session = login(Session.PlatformType.GUEST);
        assertEquals(SessionState.TOKEN_AVAILABLE, session.getState());
        assertTrue(session.getOpenId().startsWith("guest:"));
        String token = session.getTokenHolder().getToken();

        // Dropping the in-memory session forces tryRestoreSession to rebuild it from what the
        // login persisted.
        Session.setCurrent(null);
        assertTrue(SdkFacade.tryRestoreSession(activity));
        assertEquals(Session.PlatformType.GUEST, Session.getCurrent().getPlatform());

        Session refreshed = await(callback -> SdkFacade.refreshSession(activity, callback));
        assertEquals(SessionState.TOKEN_AVAILABLE, refreshed.getState());
        // A refresh must hand out a new access token, not reuse the stored one.
        assertNotEquals(token, refreshed.getTokenHolder().getToken());

        Session.logout();
        // Logout reaches the server asynchronously, so the test waits for the hit before checking
        // that nothing is left to restore.
        SdkTesting.await(() -> hits("/oauth/logout") > 0);
        assertFalse(SdkFacade.tryRestoreSession(activity));
    }

    @Test
    public void aRevokedRefreshTokenIsRecoveredByAFreshGuestGrant() throws Exception {
        login(Session.PlatformType.GUEST);
        JSONObject stale = new JSONObject().put("open_id", "guest:stale").put("access_token", "old").put("refresh_token", "revoked");
        // Overwrites the cached session with a holder whose refresh token is "revoked", so the
        // restored session cannot refresh in the usual way.
        SharedPrefsSessionCache.getInstance().save(AccessTokenHolder.fromJson(4, stale));
        Session.setCurrent(null);
        assertTrue(SdkFacade.tryRestoreSession(activity));

        Session recovered = await(callback -> SdkFacade.refreshSession(activity, callback));
        assertEquals(SessionState.TOKEN_AVAILABLE, recovered.getState());
        // Success with a token other than "old" shows that the refresh replaced the stale
        // credentials.
        assertNotEquals("old", recovered.getTokenHolder().getToken());
    }

    @Test
    public void aRejectedGuestGrantClearsTheGuestCredentials() {
        // Seeds cached guest credentials the server will reject, so the guest login must fail with
        // ERROR_GUEST_LOGIN.
        MemoryCredentialCache.getInstance().saveCredentials("404", "wrong");
        Session session = login(Session.PlatformType.GUEST);
        assertEquals(SessionState.CLOSED_WITH_ERROR, session.getState());
        assertEquals((int) PaymentResultType.ERROR_GUEST_LOGIN.getCode(), session.getErrorCode());
        // Clearing the guest id may happen after the callback has fired, so the test polls for it.
        SdkTesting.await(() -> MemoryCredentialCache.getInstance().getGuestId() == null);
    }

    @Test
    public void twitterLoginExchangesTheTokenTheTwitterAppAnswers() {
        AtomicReference<Session> done = new AtomicReference<>();
        SdkFacade.openSession(activity, new LoginParams(Session.PlatformType.TWITTER), (s, e) -> done.set(s));
        // Runs the queued main-looper work so that the Twitter login's activity start is recorded
        // before it is read.
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Feeds back the request code the SDK used, with the token and secret extras; the
        // resulting open id is "twitter:" followed by the token.
        SdkFacade.onActivityResult(activity, started.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("token", "tw-token").putExtra("secret", "tw-secret"));
        SdkTesting.await(() -> done.get() != null);
        assertEquals(SessionState.TOKEN_AVAILABLE, done.get().getState());
        assertEquals("twitter:tw-token", done.get().getOpenId());
    }

    @Test
    @Config(shadows = WebEngine.class)
    public void emailLoginExchangesTheCodeItsPageRedirectsWith() throws Exception {
        AtomicReference<Session> done = new AtomicReference<>();
        SdkFacade.openSession(activity, new LoginParams(Session.PlatformType.EMAIL), (s, e) -> done.set(s));
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Builds the e-mail page from the exact intent the SDK started, so the page receives the
        // same parameters.
        EmailAuthActivity page = Robolectric.buildActivity(EmailAuthActivity.class, started.intent).setup().get();
        // The page's part: the user sends the form with an e-mail, and the page redirects back with a code.
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ((WebEngine) Shadow.extract(view)).run("location.href += '&email=player@example.com'");
        // The page finishes once the redirect carries a code; its result code and intent are then
        // handed back as a real activity result would be.
        SdkTesting.await(page::isFinishing);
        SdkFacade.onActivityResult(activity, started.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        SdkTesting.await(() -> done.get() != null);
        assertEquals(SessionState.TOKEN_AVAILABLE, done.get().getState());
        assertEquals("email:player@example.com", done.get().getOpenId());
    }

    @Test
    public void aSignedAppKeepsTheGuestCredentialsEncryptedForTheNextRun() {
        // Signing the app makes the guest credentials go to encrypted storage that outlives the
        // in-memory cache.
        Device.sign(activity, "0a0b0c");
        String openId = login(Session.PlatformType.GUEST).getOpenId();
        String secret = MemoryCredentialCache.getInstance().getGuestSecret();
        int registered = hits("/api/v2/oauth/guest:register");

        MemoryCredentialCache.getInstance().clear();
        Session.clear();
        // After memory and session are wiped, the same open id with an unchanged register count
        // shows the credentials were read back from encrypted storage and not registered again.
        assertEquals(openId, login(Session.PlatformType.GUEST).getOpenId());
        assertEquals(registered, hits("/api/v2/oauth/guest:register"));
        // The raw preference dump must contain neither the secret nor the plain key name.
        String raw = activity.getSharedPreferences("guest_credentials_crypto_v2", 0).getAll().toString();
        assertFalse(raw, raw.contains(secret) || raw.contains("guest_secret"));
    }

    @Test
    public void anEncryptedPreferenceListenerHearsThePlainKeyUntilUnregistered() {
        Device.sign(activity, "0a0b0c");
        SharedPreferences prefs = CryptoSharedPreferences.Companion.open(activity, "settings");
        AtomicReference<String> heard = new AtomicReference<>();
        // Records the key and the value read through the encrypted preferences, so both must come
        // back decrypted.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (changed, key) -> heard.set(key + "=" + changed.getString(key, null));
        prefs.registerOnSharedPreferenceChangeListener(listener);
        prefs.edit().putString("region", "SG").commit();
        assertEquals("region=SG", heard.get());
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        prefs.edit().putString("region", "ID").commit();
        // Still "region=SG" after writing "ID", so the unregistered listener was not called.
        assertEquals("region=SG", heard.get());
    }

    @Test
    public void cancelledAndUnservedLoginsCloseWithTheirError() {
        for (Session.PlatformType platform : new Session.PlatformType[]{Session.PlatformType.TWITTER, Session.PlatformType.EMAIL}) {
            // Clears any session left by the previous iteration so that each openSession starts a
            // new login.
            Session.clear();
            AtomicReference<Session> done = new AtomicReference<>();
            SdkFacade.openSession(activity, new LoginParams(platform), (s, e) -> done.set(s));
            idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // A cancelled result with no intent must close the session with USER_CANCELLED for
            // both platforms.
            SdkFacade.onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, null);
            SdkTesting.await(() -> done.get() != null);
            assertEquals(SessionState.CLOSED_WITH_ERROR, done.get().getState());
            assertEquals((int) PaymentResultType.USER_CANCELLED.getCode(), done.get().getErrorCode());
        }
        Session.clear();
        // LINE gets no login flow at all and closes with UNSUPPORTED_API.
        assertEquals((int) PaymentResultType.UNSUPPORTED_API.getCode(), login(Session.PlatformType.LINE).getErrorCode());
    }

    @Test
    public void accountCallsActForTheLoggedInUser() throws Exception {
        // A Twitter token exchange runs before the guest login; the asserts below then expect the
        // first friend group to list at least one uid.
        LoginService.exchangeTwitterToken("friend", "secret", "100067", null, java.util.Collections.emptyMap());
        Session session = login(Session.PlatformType.GUEST);
        assertEquals(session.getOpenId(), UserInfoService.getUserInfo().getJSONObject("data").getString("open_id"));
        assertFalse(FriendGroupService.getFriendGroups().getGroups().get(0).uids.isEmpty());
        // A result of 0 is what the feedback call is expected to return on success.
        assertEquals(0, FeedbackService.sendFeedback("100067", session.getOpenId(), "lags at night").getInt("result"));
    }

    @Test
    public void onlyANonEmptyDataDomeCookieIsPreset() throws Exception {
        // The empty cookie is tried first and must add no Cookie header; "dd-1" must give
        // "datadome=dd-1".
        for (String cookie : new String[] { "", "dd-1" }) {
            AtomicReference<Request> sent = new AtomicReference<>();
            // The second interceptor runs after the DataDome one, so it stores the request exactly
            // as that interceptor passed it on, then proceeds.
            new OkHttpClient.Builder().addInterceptor(new DataDomeFactory(false, null, cookie).createInterceptor())
                    .addInterceptor(chain -> chain.proceed(sent.updateAndGet(r -> chain.request())))
                    .build().newCall(new Request.Builder().url(SdkConfig.getUserInfoUrl()).build()).execute().close();
            assertEquals(cookie.isEmpty() ? null : "datadome=" + cookie, sent.get().header("Cookie"));
        }
    }

    @Test
    public void aServiceWithoutAReplyFailsToParse() {
        // Points the connect host at a loopback port the test expects to give no reply, so getOtp
        // must fail with NETWORK_RESPONSE_PARSE_FAIL.
        SdkConfig.setConnectHostOverride("http://127.0.0.1:1");
        try {
            MobileNumberService.getOtp(new AccessTokenHolder(), "5550100", "SG");
            fail();
        } catch (RegistrationException e) {
            assertEquals(PaymentResultType.NETWORK_RESPONSE_PARSE_FAIL, e.getErrorCode());
        } finally {
            // Resets the override even when the assertion fails, so later tests use the
            // environment's hosts.
            SdkConfig.setConnectHostOverride(null);
        }
    }

    /**
     * Opens a session for the platform and blocks until its callback delivers a session.
     */
    private Session login(Session.PlatformType platform) {
        return await(callback -> SdkFacade.openSession(activity, new LoginParams(platform), callback));
    }

    /**
     * Lets await accept any method that takes a SessionCallback, written as a lambda.
     */
    private interface Call {
        void start(Session.SessionCallback callback);
    }

    private Session await(Call call) {
        AtomicReference<Session> done = new AtomicReference<>();
        // The exception argument is dropped; failures are read from the session's state and error
        // code.
        call.start((session, exception) -> done.set(session));
        SdkTesting.await(() -> done.get() != null);
        assertNotNull(done.get());
        return done.get();
    }

    /**
     * Paths the server never received have no counter and count as 0.
     */
    private int hits(String path) {
        java.util.concurrent.atomic.AtomicInteger count = server.hits.get(path);
        return count == null ? 0 : count.get();
    }

    /**
     * Drains the tasks queued on the main looper, so work the SDK posted there has run before the
     * test goes on.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
