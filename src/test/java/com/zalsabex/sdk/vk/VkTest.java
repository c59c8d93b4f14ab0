/*
 * Tests VK login, wall sharing and logout without SdkTesting.start; only SdkFacade.initialize
 * runs, on an AppCompatActivity. VkLoginHelper starts an authorize activity for result, and the
 * test answers it with receiveResult, either with a token and user id or as cancelled. Shares then
 * post to VK.wallPosts until VkSdkManager.logout.
 */
package com.zalsabex.sdk.vk;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtefen.pay.android.PaymentResultType;
import com.vk.api.sdk.VK;
import com.vk.id.AccessToken;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.plugin.PluginData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

import results.JsonResult;

import static com.zalsabex.sdk.SdkTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VkTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The AppCompat theme is set before setup because an AppCompatActivity refuses to create
        // its views under a theme that is not AppCompat.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        activity = controller.setup().get();
        SdkFacade.initialize(activity);
    }

    private PluginData share(String text) {
        AtomicReference<Object> shared = new AtomicReference<>();
        // Shares a post titled with the text and a fixed link, waits for any answer and casts it
        // to PluginData.
        SdkFacade.shareToVk(activity, new VkShareContent.Builder().setTitle(text).setLink("https://game.example").build(), shared::set);
        await(() -> shared.get() != null);
        return (PluginData) shared.get();
    }

    @Test
    public void loginThroughVkIdThenShareToTheWallThenLogout() {
        AtomicReference<JsonResult<?>> login = new AtomicReference<>();
        VkLoginHelper helper = new VkLoginHelper(activity);
        helper.setCallback(login::set);
        helper.login();
        // VK's authorize screen answers with the user's token.
        ShadowActivity.IntentForResult authorize = shadowOf(activity).getNextStartedActivityForResult();
        // The result extras carry token vk-1 and user id 42, which the login must pass on as the
        // AccessToken's user id.
        shadowOf(activity).receiveResult(authorize.intent, Activity.RESULT_OK, new Intent().putExtra("token", "vk-1").putExtra("user_id", 42L));
        await(() -> login.get() != null);
        assertEquals(42L, ((AccessToken) login.get().getValue()).getUserID());

        PluginData posted = share("hello");
        assertEquals((int) PaymentResultType.SUCCESS.getCode(), posted.status);
        // The status message holds the post's position counted from 1, hence the minus one when
        // indexing wallPosts. The post text starts with the title, a space and the link.
        assertTrue(VK.wallPosts().get(Integer.parseInt(posted.message) - 1).startsWith("hello https://game.example"));

        VkSdkManager.logout();
        // After logout the same share answers ERROR.
        assertEquals((int) PaymentResultType.ERROR.getCode(), share("again").status);
    }

    @Test
    public void aCancelledAuthorizationIsReportedAsCancelled() {
        AtomicReference<JsonResult<?>> login = new AtomicReference<>();
        VkLoginHelper helper = new VkLoginHelper(activity);
        helper.setCallback(login::set);
        helper.login();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        await(() -> login.get() != null);
        assertEquals(PaymentResultType.USER_CANCELLED, login.get().getType());
    }
}
