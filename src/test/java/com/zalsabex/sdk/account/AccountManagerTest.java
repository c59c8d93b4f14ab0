/*
 * Checks that a username and password linked to a guest account sign back in to that same account,
 * matched by openId, and stop working once the link is removed.
 */
package com.zalsabex.sdk.account;

import android.app.Activity;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.SdkTesting;
import com.zalsabex.sdk.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import results.JsonResult;

import static com.zalsabex.sdk.SdkTesting.await;
import static com.zalsabex.sdk.registration.RegistrationTest.guest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    /**
     * Makes a callback flow blocking: the callback stores the result and await idles the looper
     * until it is non-null, so a flow that never answers fails after five seconds.
     */
    private static JsonResult<?> call(Consumer<SdkFacade.PluginCallback<JsonResult<?>>> flow) {
        AtomicReference<JsonResult<?>> result = new AtomicReference<>();
        flow.accept(result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void aLinkedUsernameAndPasswordLogBackInToTheAccountUntilUnlinked() throws Exception {
        Activity activity = SdkTesting.start();
        String openId = guest(activity).getOpenId();
        // The nanoTime suffix makes each run link a fresh username.
        String user = "player" + System.nanoTime();

        assertEquals("Success", call(cb -> SdkFacade.linkAccount(activity, "1", user, cb)).getValue());
        assertEquals("Success", call(cb -> SdkFacade.changePassword(activity, "1", "secret", cb)).getValue());
        // Dropping the guest session makes the later sign-ins depend on the credentials alone.
        Session.clear();
        assertTrue(call(cb -> SdkFacade.signInWithPassword(activity, user, "wrong", cb)).isFailure());
        Session session = (Session) call(cb -> SdkFacade.signInWithPassword(activity, user, "secret", cb)).getValue();
        assertEquals(openId, session.getOpenId());
        assertEquals(openId, Session.getCurrent().getOpenId());
        assertEquals("Success", call(cb -> SdkFacade.unlinkAccount(activity, cb)).getValue());
        // The same correct credentials now fail because the link is gone.
        assertTrue(call(cb -> SdkFacade.signInWithPassword(activity, user, "secret", cb)).isFailure());
    }
}
