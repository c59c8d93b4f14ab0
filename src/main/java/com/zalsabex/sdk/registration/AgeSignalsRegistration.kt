/*
 * Runs an age check for a region and reports the outcome to a plugin callback as a JsonResult.
 * Only US and BR are accepted. US goes straight to the age signals request and wraps the resulting
 * AgeGroup in a ThirdPartyVerification. BR first fetches region requirements in the background and
 * continues only if the Google switch is on. It then saves the age group, or code 4 if the age
 * request failed, fetches the user policy, and reports both together on the UI thread. A cached
 * AgeGroup set through the companion applies to every later check, because AgeSignalsClient then
 * uses its fake manager.
 */
package com.zalsabex.sdk.registration

import android.app.Activity
import android.os.Build
import com.zalsabex.sdk.SdkFacade.PluginCallback
import bolts.Task
import com.zalsabex.sdk.exts.continueOnUiThread
import com.zalsabex.sdk.exts.isNotFaultedOrCancelled
import com.zalsabex.sdk.helper.SdkLogger
import com.zalsabex.sdk.registration.model.AgeGroup
import com.zalsabex.sdk.registration.model.ThirdPartyVerification
import com.zalsabex.sdk.registration.model.UserVerificationInfo
import com.ixtefen.pay.android.PaymentResultType
import results.JsonResult
import verification.AgeGroupUpdater
import verification.RegionRouter
import api.GameRequirementResponse
import api.PolicyData

class AgeSignalsRegistration {
    private fun isRegionSupported(region: String): Boolean {
        // The region is lower-cased before the lookup, so "US" and "Br" pass while "uk" fails.
        return region.lowercase() in listOf("us", "br")
    }

    fun startAgeSignalsCheck(activity: Activity, region: String, callback: PluginCallback<JsonResult<*>>) {
        // Only US and BR supported.
        if (!isRegionSupported(region)) {
            callback.onPluginResult(
                JsonResult.failure<Any>(
                    PaymentResultType.UNSUPPORTED_API,
                    "region is not supported"
                )
            )
            return
        }

        if (region.equals("br", ignoreCase = true)) { // BR: check region info then age signals
            // The region fetch runs inside a background task, so onRegionChecked gets its outcome
            // whether it is a value or an error.
            Task.callInBackground { fetchRegionInfo(region) }.continueOnUiThread {
                onRegionChecked(activity, region, callback, it)
            }

        } else { // US: check age signals
            // The US path skips the region fetch, the save and the policy load, so its result
            // holds only the third-party age group.
            checkGoogleAgeSignals(activity, PluginCallback { result ->
                forwardAgeSignalsResult(callback, result)
            })
        }
    }

    private fun onRegionChecked(
        activity: Activity,
        region: String,
        callback: PluginCallback<JsonResult<*>>,
        result: Task<*>
    ) {
        // A faulted or cancelled region fetch is reported as a server error carrying the task's
        // error. A null response or a switch that is not on is reported as unsupported.
        if (result.isNotFaultedOrCancelled) {
            val regionInfo = result.result as GameRequirementResponse?
            if (regionInfo?.isGoogleSwitchOn == true) {
                checkAgeSignalsForRegion(activity, region, callback)
            } else {
                callback.onPluginResult(
                    JsonResult.failure<Any>(
                        PaymentResultType.UNSUPPORTED_API,
                        "google switch is off"
                    )
                )
            }
        } else {
            callback.onPluginResult(JsonResult.fromException<Any>(PaymentResultType.GOP_ERROR_SERVER, result.error))
        }
    }

    private fun fetchRegionInfo(region: String): GameRequirementResponse {
        // The region is sent upper-cased, so "br" is fetched as "BR".
        return RegionRouter.fetchInfo(region.uppercase())
    }

    private fun checkAgeSignalsForRegion(activity: Activity, region: String, callback: PluginCallback<JsonResult<*>>) {
        checkGoogleAgeSignals(activity, PluginCallback { result ->
            onRegionAgeSignals(region, callback, result)
        })
    }


    private fun checkGoogleAgeSignals(activity: Activity, callback: PluginCallback<JsonResult<*>>) {
        // Age Signals.API is only supported with Android 6.0/M (API level 23) or higher.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onPluginResult(
                JsonResult.failure<Any>(
                    PaymentResultType.UNSUPPORTED_API,
                    "Can not use age signal APIs below Android 6")
            )
            return
        }

        // A new client is built on every check and reads the shared cachedResult at that moment.
        AgeSignalsClient(activity, cachedResult).checkAccessStatus(PluginCallback { result ->
            handleAgeSignalsResult(callback, result)
        })
    }


    private fun forwardAgeSignalsResult(callback: PluginCallback<JsonResult<*>>, result: JsonResult<*>) {
        // Only a success is re-wrapped. On failure, the original result type and exception are
        // carried over unchanged.
        val newResult = if (result.isSuccess) {
            val ageGroup = result.value as AgeGroup
            JsonResult.success(ThirdPartyVerification(thirdPartyAgeGroup = ageGroup))
        } else {
            JsonResult.fromException(result.type, result.exception)
        }
        callback.onPluginResult(newResult)
    }

    private fun onRegionAgeSignals(region: String, callback: PluginCallback<JsonResult<*>>, result: JsonResult<*>) {
        var ageGroup: AgeGroup
        if (result.isSuccess) {
            ageGroup = result.value as AgeGroup
        } else  {
            // A failed age request does not end the BR flow: code 4 with no bounds is stored, and
            // the policy is still loaded.
            ageGroup = AgeGroup(4, null, null)
        }

        // Saving runs on a background thread, and the policy fetch runs on the background executor
        // only after the save finishes. A failed save is passed on as an error, so
        // notifyPolicyResult reports it.
        val valueTask: Task<*> =
            Task.callInBackground { saveAgeSignals(region, ageGroup) }
                .continueWithTask({ loadRegionPolicy(region, it) }, Task.BACKGROUND_EXECUTOR)

        valueTask.continueOnUiThread { loadResult ->
            notifyPolicyResult(callback, ageGroup, loadResult)
        }
    }

    private fun saveAgeSignals(region: String, ageGroup: AgeGroup) {
        AgeGroupUpdater.updateAgeGroup(region, ageGroup.minAge, ageGroup.maxAge, ageGroup.code)
    }

    private fun loadRegionPolicy(region: String, assignResult: Task<*>): Task<*> {
        if (assignResult.isNotFaultedOrCancelled) {
            // fetchUserInfo runs synchronously on the background executor, and its value is
            // wrapped in an already completed task.
            return Task.forResult(RegionRouter.fetchUserInfo(region))
        }
        return Task.forError<Any>(assignResult.error)
    }

    private fun notifyPolicyResult(callback: PluginCallback<JsonResult<*>>, ageGroup: AgeGroup, policyResult: Task<*>) {
        // Success needs both a completed chain and a non-null policy. Otherwise a server error is
        // reported with the chain's error.
        val policy = policyResult.result as PolicyData?
        if (policyResult.isNotFaultedOrCancelled
            && policy != null
        ) {
            val userInfo = UserVerificationInfo(policy)
            callback.onPluginResult(
                JsonResult.success(ThirdPartyVerification(userInfo, ageGroup)))
        } else {
            callback.onPluginResult(JsonResult.fromException<Any>(PaymentResultType.GOP_ERROR_SERVER,
                policyResult.error))
        }
    }

    /**
     * Both the US and BR paths pass through here. The result is only logged, then forwarded
     * unchanged.
     */
    private fun handleAgeSignalsResult(callback: PluginCallback<JsonResult<*>>, result: JsonResult<*>) {
        if (result.isSuccess) {
            val ageGroup = result.value as AgeGroup?
            val min = ageGroup?.minAge
            val max = ageGroup?.maxAge
            SdkLogger.debug("Check Google Age Signals success - $min $max")
        } else {
            val errorCode = result.type
            val msg = result.exception.localizedMessage
            SdkLogger.debug("Check Google Age Signals failed - $errorCode $msg")
        }

        callback.onPluginResult(result)
    }

    companion object {
        /**
         * Shared by all instances: once set, every later AgeSignalsClient uses the fake manager
         * until this is set back to null.
         */
        private var cachedResult: AgeGroup? = null
        @JvmStatic
        fun setResult(value: AgeGroup?) {
            cachedResult = value
        }
    }
}
