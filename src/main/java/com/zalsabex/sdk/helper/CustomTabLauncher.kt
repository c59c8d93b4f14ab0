/*
 * Opens a URL in a Custom Tabs browser and tells one listener whether the tab opened, failed to
 * open, was dismissed or redirected back into the app. launchUrl resolves a browser package and
 * moves the state to OPENED or CLOSED. For a ResultActivity, setListener hooks its incoming
 * intents and lifecycle to move the state on to REDIRECTED or, through CLOSING, back to CLOSED.
 * The state sits in the companion object, so all launchers share it.
 */
package com.zalsabex.sdk.helper

import activity.ResultActivity
import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import callback.IntentCallback
import com.zalsabex.sdk.SdkFacade
import com.ixtefen.pay.android.PaymentResultType

class CustomTabLauncher(private val activity: Activity) {
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.LOCAL_VARIABLE)
    private annotation class ScopedAnnotation

    /**
     * onOpened has an empty default; the other callbacks must be implemented.
     */
    interface CustomTabListener {
        fun onOpened() {}
        fun onRedirect(url: String)
        fun onCanceled()
        fun onError(type: PaymentResultType?)
    }

    /**
     * Passing null drops the default restrictions and uses a plain builder. Both handled failures
     * go to onError and leave the state CLOSED; onOpened follows only a launch that did not throw.
     */
    fun launchUrl(
        url: String,
        tabBuilder: CustomTabsIntent.Builder? = createTabBuilder()
    ) {
        val tabPackage = getPreferredPackage(activity)
        if (tabPackage == null) {
            listener?.onError(PaymentResultType.UNSUPPORTED_API)
            launchState = CLOSED
            return
        }
        try {
            val inputBuilder = tabBuilder ?: CustomTabsIntent.Builder()
            val tab = inputBuilder.build()
            // Pinning the package opens the tab in the resolved browser rather than in any VIEW
            // handler.
            tab.intent.setPackage(tabPackage)
            tab.launchUrl(activity, Uri.parse(url))
            launchState = OPENED
        } catch (e: ActivityNotFoundException) {
            listener?.onError(PaymentResultType.CANNOT_START_ACTIVITY)
            launchState = CLOSED
        }
        if (launchState == OPENED) {
            listener?.onOpened()
        }
    }

    fun launchUrl(url: String) {
        launchUrl(url, createTabBuilder())
    }

    /**
     * Call this before launchUrl so launch errors reach the listener; for a ResultActivity each
     * call registers another intent callback and lifecycle observer.
     */
    fun setListener(listener: CustomTabListener) {
        this.listener = listener
        if (activity is ResultActivity) {
            setResultCallback(activity)
        }
    }

    private fun createResultCallback(): IntentCallback {
        return object : IntentCallback {
            override fun onIntent(intent: Intent) {
                handleResultIntent(intent)
            }
        }
    }

    /**
     * Only a VIEW intent with a URI counts as a redirect; marking REDIRECTED keeps the next resume
     * from being reported as a cancel.
     */
    private fun handleResultIntent(intent: Intent) {
        val action = intent.action
        val data = intent.data
        if (Intent.ACTION_VIEW == action && data != null) {
            launchState = REDIRECTED
            listener?.onRedirect(data.toString())
        }
    }

    private fun createTabBuilder(): CustomTabsIntent.Builder {
        return CustomTabsIntent.Builder()
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setBookmarksButtonEnabled(false)
            .setDownloadButtonEnabled(false)
            .setBackgroundInteractionEnabled(false)
    }

    private fun setResultCallback(resultActivity: ResultActivity) {
        val callback = createResultCallback()
        resultActivity.addIntentCallback(callback)
        subscribeCallbacks(resultActivity, callback)
    }

    /**
     * Without an Application context nothing is registered, so dismissals are never reported.
     */
    private fun subscribeCallbacks(resultActivity: ResultActivity, callback: IntentCallback) {
        val application = SdkFacade.getAppContext() as? Application ?: return
        val lifeCallbacks = object : LifecycleCallbacksBase() {
            // The tab covering the ResultActivity pauses it, turning OPENED into CLOSING.
            override fun onActivityPaused(activity: Activity) {
                if (activity == resultActivity && launchState == OPENED) {
                    launchState = CLOSING
                }
            }

            // Resuming from CLOSING means the tab was dismissed with no redirect in between, since
            // a redirect would have set REDIRECTED.
            override fun onActivityResumed(activity: Activity) {
                if (activity == resultActivity && launchState == CLOSING) {
                    listener?.onCanceled()
                    launchState = CLOSED
                }
            }

            // Drops both registrations once the ResultActivity is destroyed, so neither outlives
            // it.
            override fun onActivityDestroyed(activity: Activity) {
                if (activity != resultActivity) {
                    return
                }
                application.unregisterActivityLifecycleCallbacks(this)
                resultActivity.removeIntentCallback(callback)
            }
        }
        application.registerActivityLifecycleCallbacks(lifeCallbacks)
    }

    companion object {
        /**
         * Only equality is checked, so the numeric values carry no order.
         */
        private const val CLOSED: Int = 2
        private const val OPENED: Int = 0
        private const val CLOSING: Int = 1
        private const val REDIRECTED: Int = 3

        /// Class internal tab launch state
        private var launchState: Int = CLOSED

        /**
         * Resolve the Custom Tabs compatible browser package on the device.
         *
         * @return The package name or null if we couldn't determine the correct package.
         */
        private fun getPreferredPackage(context: Context): String? {
            // If the library finds no package, installed browsers are scanned; null means both
            // lookups failed.
            val preferredPackage = CustomTabsClient.getPackageName(context, null)
            if (preferredPackage == null) {
                val unspecifiedPackage = findCustomTabsPackage(context)
                if (unspecifiedPackage != null) {
                    return unspecifiedPackage
                }
            }
            return preferredPackage
        }

        /**
         * Same lookup as launchUrl's UNSUPPORTED_API check.
         */
        fun isSupported(context: Context): Boolean {
            return getPreferredPackage(context) != null
        }

        /**
         * Picks the first browsable http VIEW handler, in package-manager order, whose package
         * also resolves the Custom Tabs service action; any exception yields null.
         */
        private fun findCustomTabsPackage(context: Context): String? {
            var defPackage: String? = null
            try {
                val packageManager = context.packageManager
                val activityIntent: Intent = Intent().setAction(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.fromParts("http", "", null))
                val resolvedActivities = packageManager.queryIntentActivities(activityIntent, 0)
                for (resolveInfo in resolvedActivities) {
                    val serviceIntent = Intent()
                    serviceIntent.setAction("android.support.customtabs.action.CustomTabsService")
                    serviceIntent.setPackage(resolveInfo.activityInfo.packageName)
                    if (packageManager.resolveService(serviceIntent, 0) != null) {
                        defPackage = resolveInfo.activityInfo?.packageName
                        break
                    }
                }
            } catch (exception: Exception) {
                return null
            }
            return defPackage
        }
    }

    /**
     * While null, every event is dropped.
     */
    private var listener: CustomTabListener? = null
}
