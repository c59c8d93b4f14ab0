/*
 * Exposes the social-profile calls as static entry points. Listing and unlinking hand their API
 * call to AsyncHelper together with the callback. Linking starts the auth activity, which answers
 * the callback itself. Opening a profile answers at once, on the caller's thread.
 */
package com.zalsabex.sdk.sns

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.helper.AsyncHelper
import results.JsonResult
import snsprofile.ProfileEntry

/** The account's social-media profiles: list them, link one through the web login, unlink one, open one. */
object SnsFacade {
    /** Answers a ProfileListing; force asks the server to refresh it. */
    @JvmStatic
    fun getProfileInfo(activity: Activity, force: Boolean, callback: SdkFacade.PluginCallback<JsonResult<*>>) =
        AsyncHelper.runAsync(activity, callback) { SocialMediaProfileApi.getSocialProfileInfo(force) }

    /** Answers the linked ProfileEntry. */
    @JvmStatic
    fun link(activity: Activity, platform: Int, callback: SdkFacade.PluginCallback<JsonResult<*>>) =
        SocialMediaProfileAuthActivity.start(activity, platform, callback)

    /** Answers the unlinked platform. */
    @JvmStatic
    fun unlink(activity: Activity, platform: Int, callback: SdkFacade.PluginCallback<JsonResult<*>>) =
        AsyncHelper.runAsync(activity, callback) { SocialMediaProfileApi.deleteProfile(platform) }

    /** Opens the profile in the app its deep link names, else its web page; answers whether one opened. */
    @JvmStatic
    fun openProfile(activity: Activity, entry: ProfileEntry, callback: SdkFacade.PluginCallback<JsonResult<*>>) {
        // Tries the deep link first and the web URL second, skipping empty ones; any stops at the
        // first start that succeeds. For example, an empty deep link with a set web URL tries only
        // the web page, and two empty values answer false without starting anything.
        val opened = listOf(entry.deeplink, entry.webUrl).filter { it.isNotEmpty() }.any { url ->
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
        }
        // Always a success result: a profile that could not be opened is reported as false, not as
        // an error.
        callback.onPluginResult(JsonResult.success(opened))
    }
}
