/*
 * Tests linking a social profile through a web login. SnsFacade.link starts
 * SocialMediaProfileAuthActivity, which starts Browser on the login page. The test builds each
 * started activity itself, drives the page through the WebEngine shadow, and hands the redirect
 * back to the auth activity with newIntent, which completes the link callback. The guest session
 * opened in setUp is needed throughout.
 */
package com.zalsabex.sdk.sns;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtefen.pay.android.PaymentResultType;
import com.zalsabex.sdk.SdkTesting;
import com.zalsabex.sdk.SdkFacade;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import results.JsonResult;
import snsprofile.ProfileEntry;
import snsprofile.ProfileListing;
import start.Browser;
import start.WebEngine;

import static com.zalsabex.sdk.SdkTesting.await;
import static com.zalsabex.sdk.registration.RegistrationTest.guest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialProfileTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = SdkTesting.start();
        guest(activity);
    }

    /**
     * The callback stores the result and await idles the looper until it arrives, so each
     * SnsFacade call reads as a blocking one.
     */
    private static JsonResult<?> call(Consumer<SdkFacade.PluginCallback<JsonResult<?>>> flow) {
        AtomicReference<JsonResult<?>> result = new AtomicReference<>();
        flow.accept(result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    @Config(shadows = WebEngine.class)
    public void linkThroughTheWebLoginThenListOpenAndUnlink() throws Exception {
        // Browser.install provides the activity that opens the login page; without it a link fails
        // with UNSUPPORTED_API, as the second test shows.
        Browser.install(activity);
        ProfileListing before = (ProfileListing) call(cb -> SnsFacade.getProfileInfo(activity, true, cb)).getValue();
        assertEquals(List.of(3, 5, 11), before.getAvailablePlatforms());

        AtomicReference<JsonResult<?>> linked = new AtomicReference<>();
        SnsFacade.link(activity, 5, linked::set);
        // peek leaves the started intent in place so getNextStartedActivity can take it.
        // Robolectric does not launch started activities, so each one is built from its intent.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityController<SocialMediaProfileAuthActivity> auth =
                Robolectric.buildActivity(SocialMediaProfileAuthActivity.class, shadowOf(activity).getNextStartedActivity()).setup();

        // The browser shows the login page; the user sends its form, and the page redirects back with a code.
        Browser browser = Robolectric.buildActivity(Browser.class, shadowOf(auth.get()).getNextStartedActivity()).setup().get();
        // The WebView is the first child of the content view. The script appends a user parameter
        // to the page address, and Browser finishes once the resulting redirect is handled.
        WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        ((WebEngine) Shadow.extract(page)).run("location.href += '&user=bob'");
        await(browser::isFinishing);
        // The intent Browser started is the redirect, delivered to the auth activity as a new
        // intent.
        auth.newIntent(shadowOf(browser).getNextStartedActivity());
        await(() -> linked.get() != null);
        ProfileEntry profile = (ProfileEntry) linked.get().getValue();
        assertEquals(5, profile.getPlatform());
        assertTrue(auth.get().isFinishing());

        ProfileListing after = (ProfileListing) call(cb -> SnsFacade.getProfileInfo(activity, false, cb)).getValue();
        // Platform 5 is linked now, so only 3 and 11 remain available.
        assertEquals(List.of(3, 11), after.getAvailablePlatforms());
        assertEquals(Boolean.TRUE, call(cb -> SnsFacade.openProfile(activity, after.getProfiles().get(0), cb)).getValue());
        // Unlink answers with the platform it removed; a second unlink of 5 is refused with
        // ERROR_IN_PARAMS.
        assertEquals(5, call(cb -> SnsFacade.unlink(activity, 5, cb)).getValue());
        assertEquals(PaymentResultType.ERROR_IN_PARAMS, call(cb -> SnsFacade.unlink(activity, 5, cb)).getType());
    }

    @Test
    public void aLinkWithoutABrowserOrWithADeniedLoginFails() {
        // Before Browser.install, the auth activity answers UNSUPPORTED_API by itself, with no
        // redirect.
        assertEquals(PaymentResultType.UNSUPPORTED_API, linkAnswer(null).getType());
        Browser.install(activity);
        assertEquals(PaymentResultType.ERROR_USER_BANNED, linkAnswer("zalsabexsdk://auth/sns?error=access_denied").getType());
    }

    private JsonResult<?> linkAnswer(String redirect) {
        AtomicReference<JsonResult<?>> linked = new AtomicReference<>();
        SnsFacade.link(activity, 11, linked::set);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityController<SocialMediaProfileAuthActivity> auth =
                Robolectric.buildActivity(SocialMediaProfileAuthActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // A null redirect sends no intent, leaving the auth activity to answer on its own.
        if (redirect != null) auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        await(() -> linked.get() != null);
        return linked.get();
    }
}
