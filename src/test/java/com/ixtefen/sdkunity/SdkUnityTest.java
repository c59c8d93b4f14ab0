/*
 * Drives SdkUnity and its sibling entry points (Share, SdkUserIdentification, SocialMediaProfile)
 * as the game's C# calls them under Robolectric, and reads each answer back from
 * UnityPlayer.messages by method name. Every test starts from setUp: a fresh SdkServer, a running
 * FFMainActivity, a signed device, an empty message list and cleared session and credential
 * caches. Screens the SDK starts for result are either answered straight through the game
 * activity's shadow, or built as real activities with runStarted and returned with handBack. What
 * the SDK sent is checked on the SdkServer's records, such as its OTP and SMS outboxes and
 * received requests.
 */
package com.ixtefen.sdkunity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.FacebookSdk;
import com.ixtefen.pay.android.PaymentResultType;
import com.soldanor.freefireth.FFMainActivity;
import com.unity3d.player.UnityPlayer;
import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.cache.MemoryCredentialCache;
import com.zalsabex.sdk.cache.SecureCredentialStore;
import com.zalsabex.sdk.cache.SharedPrefsSessionCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import auth.AccessTokenHolder;
import start.Device;
import start.WebEngine;
import start.SdkServer;

import static com.zalsabex.sdk.SdkTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account SDK's jobs as the game's C# runs them: SdkUnity and its siblings, replies read from UnitySendMessage. */
@RunWith(RobolectricTestRunner.class)
public class SdkUnityTest {
    /**
     * A seven-digit number from 5550000 to 5559999 while nanoTime is non-negative, e.g. nanoTime
     * ending in 1234 gives 5551234; it is the mobile number and part of tokens, and the server's
     * outboxes are read by it.
     */
    private final String number = String.valueOf(5550000 + System.nanoTime() % 10000);
    private SdkServer server;
    private Activity activity;
    private SdkUnity unity;

    @Before
    public void setUp() throws Exception {
        server = SdkServer.start();
        activity = Robolectric.buildActivity(FFMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Device.sign(activity, "0102030405");
        Device.startProviders(activity);
        // Messages left over from activity startup or an earlier test are dropped before the SDK
        // is made, so reply only finds answers this test caused.
        UnityPlayer.messages.clear();
        unity = new SdkUnity();
        unity.init("100067", "app-key", "", false);
        // These clears come after init, so whatever session or credentials init may have loaded
        // are gone before the test starts.
        Session.clear();
        MemoryCredentialCache.getInstance().clear();
        SecureCredentialStore.getInstance(activity).clear();
    }

    /** The message Unity's GarenaMSDK object is sent under method, once it arrives. */
    static String reply(String method) {
        // Polls with await until a message whose second element names the method turns up, then
        // removes it and returns its third element, so each answer is consumed once and a second
        // reply for the same method waits for a new message.
        AtomicReference<String> found = new AtomicReference<>();
        await(() -> {
            synchronized (UnityPlayer.messages) {
                for (String[] message : UnityPlayer.messages) {
                    if (message[1].equals(method)) {
                        // The loop returns at once after the remove, so the iteration never goes
                        // on over the changed list; all of it runs under the list's own lock.
                        UnityPlayer.messages.remove(message);
                        found.set(message[2]);
                        return true;
                    }
                }
            }
            return false;
        });
        return found.get();
    }

    static JSONObject json(String method) throws Exception {
        // A payload that isn't a JSON object makes the constructor throw, which fails the test.
        return new JSONObject(reply(method));
    }

    private JSONObject guest() throws Exception {
        // Logs in on platform 4 and requires status 2 before handing back the reply, from which
        // callers take openID.
        unity.login(4, false);
        JSONObject login = json("OnLogin");
        assertEquals(2, login.getInt("status"));
        return login;
    }

    /** Logs in on the SDK's own platform through its authorize page, which WebEngine loads; the user sends its form. */
    private JSONObject ownPlatform() throws Exception {
        // The SDK starts its own page for result; the path check ties that screen to the authorize
        // endpoint before it is run.
        unity.login(1, false);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("/universal/oauth", started.intent.getData().getPath());
        Activity page = runStarted(started).get();
        // Appending user=u plus the number to the page address is what names the user; the login's
        // openID later reads platform1:u plus the number.
        script("location.href += '&user=u" + number + "'");
        handBack(started, page);
        return json("OnLogin");
    }

    /** The page on top runs the script, as its own script would. */
    private static void script(String script) {
        WebEngine.onTop().run(script);
    }

    /** Binds the test's mobile number to the logged-in account, as the game's account security screen does. */
    private void bindMobile() {
        // Request, verify, then create, in that order: the code comes from the server's otpOutbox
        // for this number, and each step must answer an empty payload before the next is called.
        unity.getBindAccountOTP(number, OTP.OTPRecipientType.Mobile, "ID", OTP.OTPFlowType.Bind);
        assertEquals("", reply("OnGetBindAccountOTP"));
        unity.verifyBindAccountOTP(server.otpOutbox.get(number), OTP.OTPRecipientType.Mobile, number);
        assertEquals("", reply("OnVerifyBindAccountOTP"));
        unity.createBindRequest("pw1234", OTP.OTPRecipientType.Mobile, number);
        assertEquals("", reply("OnCreateBindRequest"));
    }

    /** A registration form callback, as the game sets one: it keeps the replies it is handed. */
    private static final class RegFormReplies implements SdkUnity.IRegFormCallback {
        /**
         * Atomic holders and a copy-on-write list let await poll values from the test thread while
         * the SDK fills them in; guardian is a list so extra replies are counted.
         */
        final AtomicReference<String> requirement = new AtomicReference<>();
        final AtomicReference<String> completed = new AtomicReference<>();
        final List<String> guardian = new CopyOnWriteArrayList<>();
        public void onRegFormShown() { }
        public void onRegFormClosed(int action) { }
        public void onRegFormCompleted(String retData) { completed.set(retData); }
        public void onGetIdentificationFormRequirement(String r) { requirement.set(r); }
        public void onGetUserVerificationInfo(String verInfo) { }
        public void onBindGuardianEmail(String retData) { guardian.add(retData); }
    }

    /** Runs the SDK activity the game activity started for result, as the system does; its controller. */
    private ActivityController<? extends Activity> runStarted(ShadowActivity.IntentForResult started) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup();
    }

    private void handBack(ShadowActivity.IntentForResult started, Activity finished) {
        // Waits until the SDK activity finishes itself, so its result code and data are final
        // before they are delivered to the game activity as the system would.
        await(finished::isFinishing);
        shadowOf(activity).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @Test
    public void setupAndFacebookSettings() {
        // Two calls in a row; the assertion checks the environment the SDK ends up with.
        SdkUnity.setEnvirment(1);
        SdkUnity.setEnvirment(7);
        assertEquals(SdkConfig.Environment.PRODUCTION, SdkFacade.getEnvironment());
        unity.setDataDomeSdkKey("dd-key");
        unity.setDataDomeActivateLogger(true);
        assertEquals("dd-key", SdkConfig.getClientId());
        // The DataDome logger flag shows up as SdkConfig.isAutoLogin.
        assertTrue(SdkConfig.isAutoLogin());
        SdkUnity.setFacebookAutoLogAppEventsEnabled(false);
        assertFalse(SdkUnity.getFacebookAutoLogAppEventsEnabled());
        // Puts the Facebook SDK's process-wide flag back on so later tests don't inherit false.
        FacebookSdk.setAutoLogAppEventsEnabled(true);
    }

    @Test
    public void loginByPlatformIsRecordedAndLoggedOut() throws Exception {
        JSONObject login = guest();
        assertEquals(4, login.getInt("platform"));
        assertTrue(login.getString("openID").startsWith("guest:"));
        assertEquals(4, unity.getLoginRecord());
        unity.login(99, false); // a platform the SDK doesn't know, whatever is stored
        // The unknown platform is refused with UNSUPPORTED_API and leaves the recorded platform at
        // 4.
        assertEquals((int) PaymentResultType.UNSUPPORTED_API.getCode(), json("OnLogin").getInt("errCode"));
        assertEquals(4, unity.getLoginRecord());
        unity.logout();
        // The reset of the record is awaited rather than asserted at once, so a reset that lands
        // after logout returns still passes.
        await(() -> unity.getLoginRecord() == 0);
    }

    @Test
    public void facebookLoginAsksForThePermissionsAndSendsThePlatformId() throws Exception {
        unity.login(3, false);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The Facebook screen must receive exactly the SDK's default permission list.
        assertEquals(SdkConfig.getDefaultPermissions(), screen.intent.getStringArrayListExtra("permissions"));
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra("token", "fb-" + number));
        // The openID is the platform prefix plus the token handed back.
        assertEquals("facebook:fb-" + number, json("OnLogin").getString("openID"));
        assertEquals("56227", server.received.get("/oauth/token/facebook/exchange").get("platform_id"));
    }

    @Test
    public void googleLoginSignsInForTheClientIdAndACancelIsReported() throws Exception {
        unity.setGoogleClientID("web-client-" + number);
        unity.login(8, false);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("web-client-" + number, screen.intent.getStringExtra("server_client_id"));
        // A cancelled screen answers USER_CANCELLED; the second login then starts a fresh screen
        // and succeeds, so the cancel doesn't block later logins.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals((int) PaymentResultType.USER_CANCELLED.getCode(), json("OnLogin").getInt("errCode"));

        unity.login(8, false);
        screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra("id", "g1").putExtra("token", "gid-" + number));
        assertEquals("google:gid-" + number, json("OnLogin").getString("openID"));
    }

    /**
     * WebEngine is shadowed so the test can run script in the page the SDK loads.
     */
    @Test
    @Config(shadows = WebEngine.class)
    public void theSdksOwnPlatformLogsInThroughItsAuthorizePage() throws Exception {
        JSONObject login = ownPlatform();
        assertEquals(2, login.getInt("status"));
        assertEquals("platform1:u" + number, login.getString("openID"));
    }

    @Test
    public void vkLoginRunsThroughItsActivityAndTheRoutedResult() throws Exception {
        // VK login runs in its own SDK activity, which starts VK's screen in turn; the token goes
        // back to that activity, whose result handBack then routes to the game activity.
        unity.login(5, false);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity vk = runStarted(started).get();
        // VK's authorize screen answers with the user's token.
        shadowOf(vk).receiveResult(shadowOf(vk).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("token", "vk-7"));
        handBack(started, vk);
        JSONObject login = json("OnLogin");
        assertEquals(2, login.getInt("status"));
        assertEquals("vk:vk-7", login.getString("openID"));
    }

    @Test
    public void aResetGuestNeedsNoBackup() throws Exception {
        guest();
        // A fresh guest needs a backup; after the reset screen returns and result 0 is reported,
        // it no longer does.
        assertTrue(unity.needGuestBackup());
        unity.resetGuest();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4001, started.requestCode);
        handBack(started, runStarted(started).get());
        assertEquals(0, json("OnResetGuestResult").getInt("result"));
        assertFalse(unity.needGuestBackup());
    }

    @Test
    public void aThirdPartySessionIsBoundToTheGuestOnce() throws Exception {
        String openId = guest().getString("openID");
        // The session for platform 11 is fetched while the guest stays current, as the unchanged
        // openID shows.
        unity.getPlatformBindingSession(11);
        ShadowActivity.IntentForResult twitter = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(twitter.intent, Activity.RESULT_OK, new Intent().putExtra("token", "tw-" + number).putExtra("secret", "s"));
        assertEquals(11, json("OnGetPlatformBindingSession").getInt("platform"));
        assertEquals(openId, Session.getCurrent().getOpenId());

        // The first binding answers empty, the list then reads 4 then 11, and binding again is
        // refused with PLATFORM_ALREADY_LINKED.
        unity.performPlatformBinding();
        assertEquals("", reply("OnPerformPlatformBinding"));
        unity.getPlatformBindingInfo();
        assertEquals("[4,11]", json("OnGetPlatformBindingInfo").getJSONArray("platforms").toString());
        unity.performPlatformBinding();
        assertEquals((int) PaymentResultType.PLATFORM_ALREADY_LINKED.getCode(), json("OnPerformPlatformBinding").getInt("errorCode"));
        unity.clearThirdPartySession();
        assertEquals("", reply("OnClearThirdPartySession"));
    }

    @Test
    public void playGamesAnswerFromTheSignedInPlayerAndKeepItsSession() throws Exception {
        // Before sign-in the player id call answers an error rather than an id.
        unity.getCurrentPGSPlayerId();
        assertEquals("not signed in to Play Games", json("OnGetCurrentPGSPlayerId").getString("error"));
        unity.signInPGS();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra("player_id", "p-" + number));
        assertEquals("", reply("OnSignedInPGS"));
        unity.getAuthStatusInPGS();
        assertEquals("true", reply("OnRecvAuthStatusInPGS"));
        unity.getCurrentPGSPlayerId();
        assertEquals("p-" + number, json("OnGetCurrentPGSPlayerId").getString("playerId"));
        // An empty client id is refused before any auth code is asked for; once one is set, a
        // non-empty code comes back.
        unity.setGoogleClientID("");
        unity.requestAuthCodePGS("email", false);
        assertEquals("no server client id", json("OnRequestAuthCodePGS").getString("error"));
        unity.setGoogleClientID("web-client");
        unity.requestAuthCodePGS("email", false);
        assertFalse(json("OnRequestAuthCodePGS").getString("authCode").isEmpty());

        String openId = guest().getString("openID");
        // The guest's session is written here; after a login on platform 11 replaces the current
        // session, reading back still gives the guest's openID and platform 4.
        unity.writeSessionToPGS();
        assertEquals("0", reply("OnWriteSessionToPGS"));
        // another account's session is current when the player's session is recalled
        unity.login(11, false);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("token", "tw-" + number).putExtra("secret", "s"));
        assertEquals(11, json("OnLogin").getInt("platform"));
        unity.readSessionFromPGS();
        JSONObject recalled = json("OnReadSessionFromPGS");
        assertEquals(openId, recalled.getString("openID"));
        assertEquals(4, recalled.getInt("platform"));
    }

    @Test
    public void aMobileNumberIsBoundWithTheSmsOtp() throws Exception {
        guest();
        // The region given here, SG, is what the bound info reports later.
        unity.getOTP(number, "SG");
        assertEquals("", reply("OnGetOTP"));
        // A code of six digits plus a letter is answered with ERROR_IN_PARAMS; the real code is
        // then read from the server's smsOutbox for this number.
        unity.verifyOTP(number, "000000x");
        assertEquals((int) PaymentResultType.ERROR_IN_PARAMS.getCode(), json("OnVerifyOTP").getInt("errorCode"));
        unity.bindOrUpdatePhoneNum(number, server.smsOutbox.get(number));
        assertEquals("", reply("OnBindOrUpdatePhoneNum"));
        unity.retrieveBoundPhoneNumInfo();
        JSONObject bound = json("OnRetrieveBoundPhoneNumInfo");
        assertEquals(number, bound.getString("mobileNo"));
        assertEquals("SG", bound.getString("region"));
    }

    @Test
    public void aBoundMobileShowsInTheBindInfo() throws Exception {
        guest();
        bindMobile();
        unity.getBindInfo();
        // The bind info names the number that bindMobile bound.
        assertEquals(number, json("OnGetBindInfo").getString("mobile"));
    }

    @Test
    public void aSwapLogsInToTheAccountTheMobileIsBoundTo() throws Exception {
        // The bound account's openID is kept, then every session and credential cache is cleared
        // so the next guest login starts without its credentials.
        String bound = guest().getString("openID");
        bindMobile();
        Session.clear();
        MemoryCredentialCache.getInstance().clear();
        SecureCredentialStore.getInstance(activity).clear();
        guest();

        // The verify reply spells its key openId, while the swap completion uses openID; both must
        // name the bound account.
        unity.getSwapAccountOTP(number, OTP.OTPRecipientType.Mobile, "ID");
        assertEquals("", reply("OnGetSwapAccountOTP"));
        unity.verifySwapByOTP(number, OTP.OTPRecipientType.Mobile, server.otpOutbox.get(number));
        assertEquals(bound, json("OnVerifySwapByOTP").getString("openId"));
        unity.completeSwap();
        assertEquals(bound, json("OnSwapCompleted").getString("openID"));
    }

    @Test
    public void registrationAnswersTheUserAndTheGameRequirement() throws Exception {
        guest();
        unity.getUserVerificationInfo("ID");
        JSONObject info = json("OnGetUserVerificationInfo");
        // A fresh guest answers flag 0 and Unverified.
        assertEquals(0, info.getInt("flag"));
        assertEquals(SdkUnity.VerificationStatus.Unverified.getValue(), info.getInt("verificationStatus"));

        RegFormReplies replies = new RegFormReplies();
        unity.setRegFormCallback(replies);
        // The requirement comes through the form callback, not UnitySendMessage, so it is awaited
        // on the holder rather than read with reply.
        unity.getIdentificationFormRequirement("KR");
        await(() -> replies.requirement.get() != null);
        JSONObject kr = new JSONObject(replies.requirement.get());
        assertTrue(kr.getBoolean("required"));
        assertTrue(kr.getBoolean("skippable"));
        assertEquals("KR", kr.getString("policyRegion"));
    }

    @Test
    @Config(shadows = WebEngine.class)
    public void theRegistrationFormVerifiesTheAgeTypedIn() throws Exception {
        guest();
        RegFormReplies replies = new RegFormReplies();
        unity.setRegFormCallback(replies);
        unity.openRegistrationForm("ID", "ID", false);
        // The form opens as a page; the script can only run once one is on top.
        await(() -> WebEngine.onTop() != null);
        // age=21 is added to the page address, then onExit closes the form as its own script
        // would, and the completion reports VerifiedSuccess with ageGroup ADULT.
        script("location.href += '&age=21'");
        script("msdkRegistrationForm.onExit(true, false, '')");
        await(() -> replies.completed.get() != null);
        JSONObject form = new JSONObject(replies.completed.get());
        assertEquals(SdkUnity.VerificationStatus.VerifiedSuccess.getValue(), form.getInt("verificationStatus"));
        assertEquals("ADULT", form.getString("ageGroup"));
    }

    @Test
    public void registrationFailuresReportTheirOwnErrorAndAFlowStartedTwiceRunsOnce() throws Exception {
        guest();
        RegFormReplies replies = new RegFormReplies();
        unity.setRegFormCallback(replies);
        // The game requires no registration in SG; the second tap comes while the first flow runs.
        unity.bindGuardianEmail("SG", "SG");
        unity.bindGuardianEmail("SG", "SG");
        await(() -> !replies.guardian.isEmpty());
        // This reply names its key ErrorCode, capitalised, unlike the errorCode in the other
        // replies.
        assertEquals((int) PaymentResultType.UNSUPPORTED_API.getCode(), new JSONObject(replies.guardian.get(0)).getInt("ErrorCode"));

        // A session whose token the server no longer takes: the user's requirement fails on the token.
        SharedPrefsSessionCache.getInstance().save(AccessTokenHolder.fromJson(4,
                new JSONObject().put("open_id", "guest:stale").put("access_token", "revoked").put("refresh_token", "revoked")));
        // With no current session, tryRestoreSession loads the saved one with its revoked tokens
        // and reports true.
        Session.setCurrent(null);
        assertTrue(SdkFacade.tryRestoreSession(activity));
        unity.openRegistrationForm("ID", "ID", false);
        await(() -> replies.completed.get() != null);
        assertEquals((int) PaymentResultType.GOP_ERROR_TOKEN.getCode(), new JSONObject(replies.completed.get()).getInt("errorCode"));
        // Checked at the end, after the later flow has finished, so a late second guardian reply
        // from the repeated call would still show.
        assertEquals(1, replies.guardian.size());
    }

    @Test
    public void googleIdentificationReportsTheFakedAgeRange() throws Exception {
        guest();
        SdkUserIdentification identification = new SdkUserIdentification();
        // The second and third arguments come back as ageLower and ageUpper.
        identification.setGoogleFakeAgeRangeResult(0, 21, -1);
        identification.requestGoogleUserIdentification("br");
        JSONObject age = json("OnRequestGoogleUserIdentification").getJSONObject("thirdPartyAgeGroup");
        assertEquals(21, age.getInt("ageLower"));
        assertEquals(-1, age.getInt("ageUpper"));
        identification.clearGoogleFakeAgeRangeResult();
    }

    @Test
    public void theDeviceIdReachesUnity() {
        unity.getGOPDeviceID();
        // Any non-empty device id passes.
        assertFalse(reply("OnGetGOPDeviceID").isEmpty());
    }

    @Test
    @Config(shadows = WebEngine.class)
    public void sharesAnswerWhatThePlatformAppOrVkDid() throws Exception {
        // ownPlatform logs in first; with the package installed, the link share answers status 0
        // and names that package.
        ownPlatform();
        shadowOf(activity.getPackageManager()).installPackage(newPackage("com.ixtefen.gas"));
        Share.SendLinkToSession(1, "https://game.example", "caption", "name", "link", "text", "");
        JSONObject session = json("SendLinkToSessionCallback");
        assertEquals(0, session.getInt("status"));
        assertEquals("com.ixtefen.gas", session.getString("message"));

        shadowOf(activity.getPackageManager()).installPackage(newPackage("com.facebook.katana"));
        // With the Facebook app installed, the share reports that package and the source
        // facebook.share.fallback.
        Share.SendLinkToFacebook("https://game.example", "caption", "text", "", "");
        JSONObject facebook = json("SendLinkToFacebookCallback");
        assertEquals(0, facebook.getInt("flag"));
        assertEquals("com.facebook.katana", facebook.getString("message"));
        assertEquals("facebook.share.fallback", facebook.getString("source"));

        // The VK share answers ERROR with a message containing authorization failed.
        Share.ShareToVKontakte("title", "https://game.example", "", 80);
        JSONObject vk = json("ShareToVkCallback");
        assertEquals((int) PaymentResultType.ERROR.getCode(), vk.getInt("status"));
        assertTrue(vk.getString("message").contains("authorization failed"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture is decoded and encoded again as on a device
    public void sharesHandTheAppThePictureOrVideoAsAFileItMayRead() throws Exception {
        shadowOf(activity.getPackageManager()).installPackage(newPackage("com.facebook.katana"));
        // A 6 by 4 PNG goes to a temp file; the share hands on JPEG, and decoding the stream back
        // to width 6 shows the picture came through.
        File png = File.createTempFile("shot", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Share.ShareToFacebook("https://game.example", "caption", "Title", "text", png.getPath(), 90, "");
        assertEquals(0, json("ShareToFacebookCallback").getInt("flag"));
        Intent picture = shadowOf(activity).getNextStartedActivity();
        // Type, text and subject are joined so one assertion checks all three.
        assertEquals("image/jpeg https://game.example Title", picture.getType() + " " + picture.getStringExtra(Intent.EXTRA_TEXT)
                + " " + picture.getStringExtra(Intent.EXTRA_SUBJECT));
        // The picture is read through the content URI the app received, not from a path.
        byte[] jpeg = read(picture.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals(6, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        Share.SendRequestInvitationToFacebook("Invite", "Come play");
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals("Come play Invite", invite.getStringExtra(Intent.EXTRA_TEXT) + " " + invite.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(activity.getPackageManager()).installPackage(newPackage("com.ss.android.ugc.trill"));
        // A short file in the cache directory; the shared stream must give back exactly its bytes.
        File mp4 = new File(activity.getCacheDir(), "clip.mp4");
        Files.write(mp4.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        Share.ShareVideoToTikTok(mp4.getPath());
        assertEquals("com.ss.android.ugc.trill", json("ShareVideoToTikTokCallback").getString("message"));
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/mp4", video.getType());
        assertTrue(Arrays.equals(Files.readAllBytes(mp4.toPath()), read(video.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))));
    }

    private byte[] read(Uri uri) throws Exception {
        // Opens the URI through the activity's ContentResolver, as the receiving app would, and
        // reads it to the end.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private static PackageInfo newPackage(String name) {
        // Only packageName is set, which is all installPackage needs for the app to count as
        // installed.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }

    @Test
    public void socialProfilesAreListedAndAnUnlistedOneCannotOpen() throws Exception {
        guest();
        SocialMediaProfile profiles = new SocialMediaProfile();
        profiles.getProfileInfo(true);
        JSONObject info = json("OnGetProfileInfo");
        // The list is compared as JSON text, so order matters; openProfile for 3 then answers
        // errorCode 2999.
        assertEquals("[3,5,11]", info.getJSONArray("availablePlatformsToLink").toString());
        profiles.openProfile(3);
        assertEquals(2999, json("OnOpenProfile").getInt("errorCode"));
    }
}
