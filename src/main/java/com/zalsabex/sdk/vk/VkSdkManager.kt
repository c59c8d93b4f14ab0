/*
 * Holds process-wide VK setup. init configures VkApiBridge and VKID at most once and records
 * whether a logout was requested, and logout acts only after both have happened. initialized and
 * logoutRequested are volatile, so logout, which is not synchronized, sees the writes made inside
 * the synchronized init.
 */
package com.zalsabex.sdk.vk

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.helper.SdkLogger
import com.vk.id.VKID
import com.vk.id.internal.di.VKComponents
import com.vk.id.logout.VKIDLogoutParams
import vkapi.VkApiBridge

object VkSdkManager {

    @Volatile
    private var initialized = false

    /**
     * Created on first use; reading clientId from it may throw, and init catches that.
     */
    private val components by lazy { VKComponents() }

    /**
     * Get clientId
     */
    @JvmStatic
    fun getClientId(): String = components.clientId

    @Volatile
    private var logoutRequested = false

    /**
     * Returns true once VKID is ready. The logout flag is raised before the early return, so it is
     * set even when VKID is already initialized. Failing cases return false without setting
     * initialized, so a later call tries again.
     */
    @JvmStatic
    @Synchronized
    fun init(context: Context?, requestLogout: Boolean): Boolean {
        // Handle logout request regardless of initialization state
        if (requestLogout) {
            // The flag stays set once raised. Nothing here clears it, not even logout.
            logoutRequested = true
        }

        if (initialized) {
            return true
        }

        if (context == null) {
            SdkLogger.error("VKID init failed: context is null")
            return false
        }

        // Check if clientId is available without throwing
        try {
            val clientId = components.clientId
            if (clientId.isEmpty()) {
                SdkLogger.error("VKID init failed: VKIDClientID is empty")
                return false
            }
        } catch (e: Exception) {
            SdkLogger.logException(e)
            return false
        }
        return try {
            VkApiBridge.initialize(context)
            val config = VkInitConfig()
            VKID.init(
                context,
                config.authCodeFlow,
                config.redirectUri,
                config.useWebView,
                config.skipConsent,
                config.subscriptionLimit
            )
            initialized = true
            true
        } catch (e: Exception) {
            SdkLogger.logException(e)
            false
        }
    }


    /**
     * Logs out of VK when VKID is initialized and logout was requested
     */
    @JvmStatic
    fun logout() {
        // Does nothing until init has succeeded and some init call passed requestLogout as true.
        // Otherwise it sets up the bridge with the application context and clears the stored
        // token. It then runs VKID logout on the process-wide lifecycle owner.
        if (!initialized || !logoutRequested) return

        VkApiBridge.initialize(SdkFacade.getAppContext())
        VkApiBridge.logout()
        components.clearToken()
        val lifecycleOwner = ProcessLifecycleOwner.get()
        VKID.instance.logout(
            VkLogoutCallback(),
            lifecycleOwner,
            VKIDLogoutParams.Builder().build()
        )
    }
}
