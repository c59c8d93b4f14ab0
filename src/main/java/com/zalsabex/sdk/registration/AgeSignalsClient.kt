/*
 * Obtains an age group for the current user from the Play Age Signals API and reports it to a
 * plugin callback as a JsonResult. When a cached AgeGroup is passed in, the constructor builds a
 * fake manager preloaded with a shared-access result and an age result derived from that group, so
 * the same request path replays the cached values instead of calling Play. checkAccessStatus is
 * the only public entry point: it asks for access first and calls requestAgeSignals only when
 * access is shared. Every failure of either request goes through reportFailure. The age result is
 * turned back into an AgeGroup status code by mapStatus.
 */
package com.zalsabex.sdk.registration

import android.app.Activity
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.SdkFacade.PluginCallback
import com.zalsabex.sdk.helper.SdkLogger
import com.zalsabex.sdk.registration.model.AgeGroup
import com.ixtefen.pay.android.PaymentResultType
import com.google.android.play.agesignals.AgeSignalsAccessRequest
import com.google.android.play.agesignals.AgeSignalsAccessResult
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.model.AgeSignalsErrorCode
import com.google.android.play.agesignals.model.AgeSignalsStatus
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager
import results.JsonResult

class AgeSignalsClient(private val activity: Activity, cachedResult: AgeGroup?) {
    private val client: AgeSignalsManager
    init {
        if (cachedResult != null) { // use fake client
            val fake = FakeAgeSignalsManager()
            // Access is preset to SHARED, so with the fake manager checkAccessStatus goes on to
            // requestAgeSignals and returns the preset age result.
            fake.setNextAgeSignalsAccessResult(AgeSignalsAccessResult.builder().setAgeSignalsStatus(AgeSignalsStatus.SHARED).build())
            // The helpers round-trip most codes. Cached code 2 gives source 2 and change status 2,
            // which mapStatus turns back into 2. Code 4 gives a null source, which maps back to 4.
            // Code 5 gives source 1, which mapStatus returns as 0.
            fake.setNextAgeSignalsResult(AgeSignalsResult.builder().setAgeRangeSource(
                toAgeRangeSource(cachedResult.code)).setSignificantChangeStatus(toSignificantChangeStatus(cachedResult.code)).setAgeLower(
                cachedResult.minAge
            ).setAgeUpper(cachedResult.maxAge).build())
            client = fake
        } else { // get real client
            val context = SdkFacade.getAppContext()
            // The real manager is built from the application context, while the activity is used
            // only in the access request.
            client = AgeSignalsManagerFactory.create(context)
        }
    }

    /**
     * Shared failure handler for both the access request and the age request, so both report
     * errors with the same result types.
     */
    private fun reportFailure(callback: PluginCallback<JsonResult<*>>, e: Exception) {
        if (e is AgeSignalsException) {
            var errorCode = PaymentResultType.UNSUPPORTED_API
            // Only AgeSignalsException failures whose error code is -3 are reported as NETWORK_EXCEPTION. Every other
            // failure becomes UNSUPPORTED_API.
            if (e.errorCode == AgeSignalsErrorCode.NETWORK_ERROR) {
                errorCode = PaymentResultType.NETWORK_EXCEPTION
            }
            callback.onPluginResult(JsonResult.fromException<Any>(errorCode, e))
        } else {
            callback.onPluginResult(JsonResult.fromException<Any>(PaymentResultType.UNSUPPORTED_API, e))
        }
    }

    fun checkAccessStatus(callback: PluginCallback<JsonResult<*>>) {
        // Two-step flow: the age range is requested only after access comes back as SHARED. Each
        // other status ends the flow with a failure result, and no age request is made.
        client.requestAgeSignalsAccess(AgeSignalsAccessRequest.builder().setActivity(activity).build()).addOnSuccessListener { ageSignalsResponse: AgeSignalsAccessResult ->
            when (ageSignalsResponse.ageSignalsStatus()) {
                AgeSignalsStatus.SHARED -> requestAgeSignals(callback) // ok
                AgeSignalsStatus.NOT_SHARED -> callback.onPluginResult(
                    JsonResult.failure<Any>(PaymentResultType.USER_DENIED_REQUEST,
                        "User or parent declined age signal sharing")
                )
                AgeSignalsStatus.VERIFICATION_REQUIRED -> callback.onPluginResult(
                    JsonResult.failure<Any>(PaymentResultType.CANNOT_GET_RESULT,
                        "Age verification or supervision must be resolved in the Play Store")
                )

                else -> callback.onPluginResult(
                    JsonResult.failure<Any>(PaymentResultType.UNSUPPORTED_API,
                        "Unknown age signals access status")
                )
            }
        }.addOnFailureListener { e -> reportFailure(callback, e) }
    }

    private fun requestAgeSignals(callback: PluginCallback<JsonResult<*>>) {
        // The lower and upper ages are passed through as they come, possibly null, and the status
        // code is recomputed from the source and change values.
        client.checkAgeSignals(AgeSignalsRequest.builder().build())
            .addOnSuccessListener { ageSignalsResponse: AgeSignalsResult ->
                val status = mapStatus(ageSignalsResponse.ageRangeSource(), ageSignalsResponse.significantChangeStatus())
                callback.onPluginResult(JsonResult.success(AgeGroup(
                    status, ageSignalsResponse.ageLower(), ageSignalsResponse.ageUpper())))
            }
            .addOnFailureListener { e -> reportFailure(callback, e) }
    }

    // Maps the cached status code to the first value of the fake age signals result.
    private fun toAgeRangeSource(status: Int) : Int? {
        // Codes 1, 2 and 3 all share source 2 and are told apart only by the change status from
        // toSignificantChangeStatus. Code 4 and any unknown code give null.
        return when (status) {
            0 -> 4
            1 -> 2
            2 -> 2
            3 -> 2
            5 -> 1
            else -> null
        }
    }

    // Maps the cached status code to the second value of the fake age signals result.
    private fun toSignificantChangeStatus(status: Int) : Int? {
        return when (status) {
            // Only codes 2 and 3 carry a change status. For code 1 the null makes mapStatus fall
            // into its else branch and return 1.
            2 -> 2
            3 -> 3
            else -> null
        }
    }

    // Maps the age range source and significant change status to the status code of AgeGroup.
    private fun mapStatus(ageRangeSource: Int?, significantChangeStatus: Int?): Int {
        SdkLogger.debug("mappingStatusFromOriginal: ageRangeSource=$ageRangeSource, significantChangeStatus=$significantChangeStatus")
        // Sources 1, 3 and 4 all collapse to 0. A null or unknown source yields 4, the same code
        // AgeSignalsRegistration stores when the age request fails.
        return when (ageRangeSource) {
            1 -> 0

            2
                -> {
                // Within source 2, change statuses 2 and 3 are kept as codes 2 and 3, and null or
                // any other value gives 1.
                when (significantChangeStatus) {
                    2 -> 2
                    3 -> 3
                    else -> 1
                }
            }
            3 -> 0
            4 -> 0

            else -> 4
        }
    }
}
