/*
 * Hosts a web authorization that links a social platform and reports the resulting profile to a
 * plugin callback. start posts to the UI thread and launches this activity through ResultLauncher
 * with a platform extra. handleResult later converts the returned ActivityResult into a
 * JsonResult. In onCreate the platform is read from saved state or the intent, and WebAuthFlow is
 * started only on a fresh creation. Its callback goes through deliverResult, which packs either a
 * Parcelable profile under data with RESULT_OK or a serializable LoginError under error with
 * RESULT_CANCELED. A platform of -1 marks a missing value and ends the flow with ERROR_IN_PARAMS.
 */
package com.zalsabex.sdk.sns

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import activity.ResultActivity
import bolts.Task
import results.JsonResult
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.exts.runOnUiThread
import snsprofile.ProfileEntry
import com.ixtefen.pay.android.PaymentResultType
import launchers.ResultLauncher
import java.io.Serializable

internal class SocialMediaProfileAuthActivity : ResultActivity() {
    /**
     * Carries a failure across the Intent boundary as a Serializable extra; the message defaults
     * to empty.
     */
    class LoginError(val errorCode: PaymentResultType, val message: String = "") :
        Serializable

    /**
     * Built only after a valid platform is read, so it stays null when onCreate returns early.
     */
    private var authFlow: WebAuthFlow? = null
    /**
     * Both the early failure in onCreate and deliverResult hand their ActivityResult to this
     * launcher.
     */
    private val resultLauncher = ResultLauncher(this)
    private val resultCallback = WebAuthFlow.ResultCallback { result -> deliverResult(result) }

    /**
     * Kept in a field so onSaveInstanceState can persist it; -1 means no platform was given.
     */
    private var platform: Int = -1

    companion object {
        private fun launchActivity(
            activity: Activity, platform: Int, callback: SdkFacade.PluginCallback<JsonResult<*>>
        ) {
            val intent = Intent(activity, SocialMediaProfileAuthActivity::class.java)
            intent.putExtra("platform", platform)
            ResultLauncher.start(activity, intent) { result ->
                handleResult(callback, result)
            }
        }

        fun start(activity: Activity, platform: Int, callback: SdkFacade.PluginCallback<JsonResult<*>>) {
            // Launching is posted to the Bolts UI thread executor, so start may be called from any
            // thread.
            Task.UI_THREAD_EXECUTOR.execute {
                launchActivity(activity, platform, callback)
            }
        }

        private fun handleResult(callback: SdkFacade.PluginCallback<JsonResult<*>>, result: ActivityResult) {
            val data = result.data
            // Without an Intent neither extra can be read, so this is reported as LOGIN_FAILED
            // whatever the resultCode is.
            if (data == null) {
                callback.runOnUiThread {
                    JsonResult.failure<Any>(
                        PaymentResultType.LOGIN_FAILED, "result not found"
                    )
                }
                return
            }

            when (result.resultCode) {
                Activity.RESULT_OK -> {
                    // API 33 and later use the typed getParcelableExtra; older versions use the
                    // deprecated form with a safe cast, so an extra of another type yields null.
                    val profile: ProfileEntry?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        profile = data.getParcelableExtra(
                            "data", ProfileEntry::class.java
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        profile = data.getParcelableExtra<Parcelable>("data")
                                as? ProfileEntry?
                    }

                    // A missing profile becomes LOGIN_FAILED rather than a success holding null.
                    val outcome =
                        if (profile != null) {
                            JsonResult.success(profile)
                        } else {
                            null
                        } ?: JsonResult.failure<Any>(
                            PaymentResultType.LOGIN_FAILED, "profile result not found"
                        )
                    callback.runOnUiThread { outcome }
                }

                Activity.RESULT_CANCELED -> {
                    // A missing or unreadable error extra falls back to USER_CANCELLED, so a plain
                    // cancel still reports a failure.
                    val error: LoginError = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        data.getSerializableExtra("error", LoginError::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        data.getSerializableExtra("error") as? LoginError
                    } ?: LoginError(PaymentResultType.USER_CANCELLED)
                    callback.runOnUiThread { JsonResult.failure<Any>(error.errorCode, error.message) }
                }

                else -> {
                    // Ignore unknown resultCode values by doing nothing.
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This local shadows the field; the field is assigned only after the value passes the -1
        // check.
        var platform: Int = -1
        if (savedInstanceState != null) {
            // After recreation the platform comes from saved state, not from the intent.
            platform = savedInstanceState.getInt("platform", -1)
        } else {
            platform = intent.getIntExtra("platform", -1)
        }

        if (platform == -1) {
            // Fails at once with ERROR_IN_PARAMS when no platform was passed, and the auth flow is
            // never built.
            resultLauncher.deliver(
                ActivityResult(
                    Activity.RESULT_CANCELED,
                    Intent().putExtra("error", LoginError(PaymentResultType.ERROR_IN_PARAMS))
                )
            )
            return
        }
        this.platform = platform

        authFlow = WebAuthFlow(this, resultCallback)

        // On recreation the flow is rebuilt but not started again, so the authorization URL opens
        // once per launch.
        if (savedInstanceState == null) {
            authFlow?.start(platform)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("platform", platform)
    }

    private fun deliverResult(result: JsonResult<*>) {
        val intent = Intent()

        // The success value is cast to Parcelable to travel as the data extra, which handleResult
        // reads back as a ProfileEntry.
        if (result.isSuccess) {
            intent.putExtra(
                "data", result.value as Parcelable
            )
        } else if (result.isFailure) {
            intent.putExtra(
                "error",
                LoginError(result.type, result.exception.message ?: ""),
            )
        }

        // Any result that is not a success, including one that is neither a success nor a failure,
        // is sent as RESULT_CANCELED.
        val resultCode = if (result.isSuccess) Activity.RESULT_OK else Activity.RESULT_CANCELED
        val activityResult = ActivityResult(resultCode, intent)
        resultLauncher.deliver(activityResult)
    }
}
