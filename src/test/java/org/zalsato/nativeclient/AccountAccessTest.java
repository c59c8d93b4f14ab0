/*
 * Tests AccountAccess's account menu end to end. FFMainActivity starts it, the NativeAccountMenu
 * shadow records each result string and lets the test submit forms, sign out and reopen the menu,
 * and AccountsServer answers the requests and reveals the codes it sends. Results accumulate in
 * one list, so each submit waits for the entry at the list's size before the call. Every result
 * begins with a numeric code, followed by the message or details.
 */
package org.zalsato.nativeclient;

import android.app.Activity;

import com.soldanor.freefireth.FFMainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import start.AccountsServer;
import start.NativeAccountMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric applies shadows only to instrumented classes, so the package is listed for
 * NativeAccountMenu to take effect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.zalsato.nativeclient", shadows = NativeAccountMenu.class)
public class AccountAccessTest {
    /**
     * "correct horse" is thirteen characters, inside the 10–128 range the form enforces; "too
     * short", used below, has nine.
     */
    private static final String PASSWORD = "correct horse";
    private AccountsServer server;
    private Activity game;

    @Before
    public void openMenu() throws Exception {
        server = AccountsServer.start();
        ReflectionHelpers.setStaticField(AccountAccess.class, "initialized", false); // each test runs a new application
        NativeAccountMenu.results.clear();
        game = Robolectric.buildActivity(FFMainActivity.class).setup().get(); // prepares AccountAccess, which opens the menu
        assertEquals("31", result(0));
    }

    /** The result at this index, once it arrives. */
    private static String result(int index) throws InterruptedException {
        // Polls every 20 ms for up to 500 rounds, about ten seconds; if the entry never arrives,
        // the get fails.
        for (int i = 0; i < 500 && NativeAccountMenu.results.size() <= index; i++) Thread.sleep(20);
        return NativeAccountMenu.results.get(index);
    }

    /** Submits one menu form and answers the result it brings. */
    private static String submit(int action, int mode, int language, String email, String password, String confirmation,
                                 String code) throws InterruptedException {
        int index = NativeAccountMenu.results.size();
        NativeAccountMenu.submit(action, mode, language, email, password, confirmation, code);
        return result(index);
    }

    @Test
    public void registersReadsLinkSignsOutLogsInAndRestores() throws Exception {
        // This local shadows the server field, which the calls below reach as this.server.
        String server = System.getProperty("ffge.accounts.server") + "/native/v2019118533/";
        assertEquals("1 Code sent. Check your inbox and spam; it expires in 10 minutes.",
                submit(2, 0, 0, " ana@example.com ", PASSWORD, PASSWORD, ""));
        String registered = submit(3, 0, 0, "ANA@example.com", PASSWORD, PASSWORD, this.server.codeSentTo("ana@example.com"));
        assertTrue(registered, registered.matches("20 ana " + server + "nk_[A-Za-z0-9_-]{43}/"));
        String config = new String(Files.readAllBytes(new File(game.getExternalFilesDir(null), "localConfig.json").toPath()));
        // "20 ana " is seven characters, so substring(7) is the server URL the config file must
        // hold.
        assertEquals(registered.substring(7), new JSONObject(config).getString("serverUrl"));

        assertEquals("11 Linked with email: ana@example.com ana@example.com", submit(1, 0, 0, "", "", "", ""));
        assertTrue(NativeAccountMenu.signOut());
        // The entries so far are 0 on opening, 1 code sent, 2 registered and 3 linked, so signing
        // out brings entry 4.
        assertEquals("31", result(4));
        String loggedIn = submit(4, 2, 8, "ana@example.com", PASSWORD, "", "");
        assertTrue(loggedIn, loggedIn.startsWith("20 ana " + server));
        NativeAccountMenu.open();
        // Reopening reports the login's details at entry 6, with 30 in place of its first two
        // characters.
        assertEquals("30" + loggedIn.substring(2), result(6));
    }

    @Test
    public void formsAreCheckedBeforeAnyRequest() throws Exception {
        assertEquals("-1 Enter a valid email.", submit(2, 0, 0, "ana(at)example.com", PASSWORD, PASSWORD, ""));
        assertEquals("-1 Use 10–128 characters and repeat the same game password.",
                submit(2, 0, 0, "bo@example.com", "too short", "too short", ""));
        assertEquals("-1 Usa 10–128 caracteres y repite la misma contraseña del juego.",
                submit(2, 0, 8, "bo@example.com", PASSWORD, PASSWORD + "!", ""));
        // This is refused because no code was requested for this address.
        assertEquals("-1 Request a code for this email and enter its 6 digits.",
                submit(3, 0, 0, "bo@example.com", PASSWORD, PASSWORD, "123456"));
        // Recovery needs no password, and an unknown address is answered alike.
        assertEquals("1 If the email is linked, you will receive a code. Check spam too; it expires in 10 minutes.",
                submit(2, 4, 0, "bo@example.com", "", "", ""));
        // A five-digit code is refused too, here in mode 4 after a code was requested.
        assertEquals("-1 Request a code for this email and enter its 6 digits.",
                submit(3, 4, 0, "bo@example.com", PASSWORD, PASSWORD, "12345"));
    }

    @Test
    public void serverRefusalsBecomeTheirMessages() throws Exception {
        assertEquals("-1 Check the email and game password.", submit(4, 2, 0, "cy@example.com", PASSWORD, "", ""));
        submit(2, 0, 0, "cy@example.com", PASSWORD, PASSWORD, "");
        // Picks a code that differs from the one sent, whatever that is.
        String wrong = server.codeSentTo("cy@example.com").equals("000000") ? "000001" : "000000";
        assertEquals("-1 Check the details or request another code; it may have expired.",
                submit(3, 0, 0, "cy@example.com", PASSWORD, PASSWORD, wrong));
        // A second code request for the same address right after the first is refused.
        assertEquals("-1 Wait a minute before trying again.", submit(2, 0, 0, "cy@example.com", PASSWORD, PASSWORD, ""));
    }

    @Test
    public void aSessionTheServerNoLongerKnowsIsSignedOut() throws Exception {
        PrivateIdentity store = new PrivateIdentity(game);
        // This saves a signed-in session whose account and key the server doesn't hold. Opening
        // the menu must sign it out, giving entry 1 after the opening entry 0, yet keep the key in
        // storage.
        store.save(SessionMemory.signedIn(new JSONObject().put("account_id", 7)
                .put("native_key", "nk_" + "A".repeat(43)), "gone"));
        NativeAccountMenu.open();
        assertEquals("31", result(1));
        assertFalse(SessionMemory.candidate(store.load()));
        assertEquals("A".repeat(43), store.load().getString("native_key").substring(3));
    }
}
